package com.brabelia.metabase.repository;

import com.brabelia.core.util.BundleUtil;

/**
 * The metadata repository's messages and log.
 */
public class RepositoryPlugin {

    /**
     * Messages are looked up by key in the bundle named after this package.
     */
    public static final BundleUtil Util = new BundleUtil("com.brabelia.metabase.repository"); //$NON-NLS-1$
}
