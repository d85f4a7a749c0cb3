package com.brabelia.server;

import com.brabelia.core.util.BundleUtil;

/**
 * The server's messages and log.
 */
public class ServerPlugin {

    /**
     * Messages come by key with arguments, as in getString("ERR.018.005.0072", token).
     */
    public static final BundleUtil Util = new BundleUtil("com.brabelia.server"); //$NON-NLS-1$
}
