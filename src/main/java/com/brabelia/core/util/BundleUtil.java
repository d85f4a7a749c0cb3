package com.brabelia.core.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;

/**
 * A plugin's message bundle (its i18n.properties) and its log.
 */
public class BundleUtil {

    private final ResourceBundle bundle;

    private final Logger logger;

    /**
     * @param pluginPackage the package that holds the plugin class and its i18n.properties
     */
    public BundleUtil(String pluginPackage) {
        // Loads <package>.i18n, i.e. i18n.properties in that package; a missing bundle throws
        // MissingResourceException.
        this.bundle = ResourceBundle.getBundle(pluginPackage + ".i18n"); //$NON-NLS-1$
        this.logger = Logger.getLogger(pluginPackage);
    }

    public String getString(String key) {
        // A missing key throws MissingResourceException.
        return this.bundle.getString(key);
    }

    public String getString(String key, Object param) {
        // The param fills {0}; single quotes in the message quote text for MessageFormat.
        return MessageFormat.format(getString(key), param);
    }

    public void log(int severity, String msg) {
        log(severity, null, msg);
    }

    /**
     * @param severity an IStatus severity: INFO, WARNING or ERROR
     */
    public void log(int severity, Throwable e, String msg) {
        // ERROR and any higher severity map to SEVERE, WARNING to WARNING, and everything else to
        // INFO.
        Level level = severity >= IStatus.ERROR ? Level.SEVERE : severity == IStatus.WARNING ? Level.WARNING : Level.INFO;
        this.logger.log(level, msg, e);
    }
}
