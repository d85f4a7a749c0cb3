package com.brabelia.common.aop;

/**
 * Whether the driver makes its objects through run-time generated subclasses.
 */
public class AOP {

    public static final String USE_PROXY_PROPERTY = "brabelia.aop.useproxy"; //$NON-NLS-1$

    public static boolean useproxy() {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case, and it
        // reads the property at each call.
        return Boolean.getBoolean(USE_PROXY_PROPERTY);
    }
}
