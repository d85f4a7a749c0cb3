package com.brabelia.api.exception.server;

import com.brabelia.api.exception.BrabeLiaException;

/**
 * The request ID names no request known to the service.
 */
public class InvalidRequestIDException extends BrabeLiaException {

    /**
     * No code is set here, so getCode returns null.
     */
    public InvalidRequestIDException(String message) {
        super(message);
    }
}
