package com.brabelia.platform.service.api.exception;

/**
 * The service, or its proxy, is not in a state that allows the call.
 */
public class ServiceStateException extends ServiceException {

    /**
     * ServiceProxy.checkConnection throws this before connect().
     */
    public ServiceStateException(String message) {
        super(message);
    }
}
