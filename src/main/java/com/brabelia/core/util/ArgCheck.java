/*
 * Throws IllegalArgumentException when an argument is null, so a precondition check takes one
 * line.
 */
package com.brabelia.core.util;

/**
 * Checks of method arguments.
 */
public class ArgCheck {

    public static void isNotNull(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("The argument must not be null"); //$NON-NLS-1$
        }
    }
}
