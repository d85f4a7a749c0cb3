package com.brabelia.core.proxy;

/**
 * Who makes the current call.
 */
public interface SecurityContext {

    /**
     * The only method, so a lambda can serve as a context.
     */
    String getUserName();
}
