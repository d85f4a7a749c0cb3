package com.brabelia.platform.service.api.exception;

import com.brabelia.api.exception.BrabeLiaComponentException;

/**
 * An error raised by a platform service or its proxy.
 */
public class ServiceException extends BrabeLiaComponentException {

    /**
     * Base of the platform's service errors. Catching it also catches the state errors.
     */
    public ServiceException(String message) {
        super(message);
    }
}
