package com.brabelia.common.comm.exception;

import com.brabelia.api.exception.BrabeLiaException;

/**
 * An error that the application itself reported, as opposed to one in the communication with it.
 */
public class ApplicationException extends BrabeLiaException {

    /**
     * Message only; getCode returns null.
     */
    public ApplicationException(String message) {
        super(message);
    }
}
