package com.brabelia.platform.service.api.exception;

/**
 * The service has not been initialized yet.
 */
public class ServiceNotInitializedException extends ServiceStateException {

    /**
     * A state error, so catching ServiceStateException also catches this.
     */
    public ServiceNotInitializedException(String message) {
        super(message);
    }
}
