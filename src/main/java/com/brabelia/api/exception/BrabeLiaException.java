package com.brabelia.api.exception;

/**
 * The root of the product's checked exceptions, with an optional error code.
 */
public class BrabeLiaException extends Exception {

    /**
     * Null when the message-only constructor was used.
     */
    private String code;

    public BrabeLiaException(String message) {
        super(message);
    }

    public BrabeLiaException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
