package com.brabelia.platform.service.api.exception;

/**
 * The service has been closed.
 */
public class ServiceClosedException extends ServiceStateException {

    /**
     * A state error, so catching ServiceStateException also catches this.
     */
    public ServiceClosedException(String message) {
        super(message);
    }
}
