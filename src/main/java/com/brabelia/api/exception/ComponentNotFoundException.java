package com.brabelia.api.exception;

/**
 * No instance of a required component could be found.
 */
public class ComponentNotFoundException extends BrabeLiaComponentException {

    /**
     * The only constructor takes a code, so one is always passed.
     */
    public ComponentNotFoundException(String code, String message) {
        super(code, message);
    }
}
