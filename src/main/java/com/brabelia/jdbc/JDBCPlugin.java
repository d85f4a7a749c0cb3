package com.brabelia.jdbc;

import com.brabelia.core.util.BundleUtil;

/**
 * The JDBC driver's messages and log.
 */
public class JDBCPlugin {

    /**
     * Built when the class loads; a missing com/brabelia/jdbc/i18n.properties makes that loading
     * fail.
     */
    public static final BundleUtil Util = new BundleUtil("com.brabelia.jdbc"); //$NON-NLS-1$
}
