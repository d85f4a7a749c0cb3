package com.brabelia.common.util;

/**
 * Helpers for remote service references.
 */
public class RemoteUtil {

    /**
     * @return the reference as the given interface
     */
    public static Object narrow(Object reference, Class type) {
        // Class.cast throws ClassCastException for a reference of another type and lets null
        // through.
        return type.cast(reference);
    }
}
