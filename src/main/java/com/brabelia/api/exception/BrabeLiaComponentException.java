package com.brabelia.api.exception;

/**
 * An error in one of the product's components, possibly wrapping the exception that caused it.
 */
public class BrabeLiaComponentException extends BrabeLiaException {

    public BrabeLiaComponentException(String message) {
        super(message);
    }

    public BrabeLiaComponentException(String code, String message) {
        super(code, message);
    }

    /**
     * BrabeLiaException has no cause constructor, so the cause is set here; initCause may be
     * called only once per exception.
     */
    public BrabeLiaComponentException(Throwable e, String message) {
        super(message);
        initCause(e);
    }

    /**
     * @return the wrapped exception, or null
     */
    public Throwable getException() {
        return getCause();
    }
}
