package com.brabelia.core.proxy;

/**
 * Gives the security context of the current call; the host hands it in.
 */
public interface SecurityContextFactory {

    /**
     * The only method, so a lambda can serve as the factory.
     */
    SecurityContext create();
}
