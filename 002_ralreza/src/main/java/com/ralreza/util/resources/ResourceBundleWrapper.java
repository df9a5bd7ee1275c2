/*
 * Names the five primary bundles by their classes and reads their strings by key in
 * Localization.DEFAULT_LOCALE, filling the text as a MessageFormat pattern when arguments are
 * given.
 */
package com.ralreza.util.resources;

import com.ralreza.server.cli.resources.CliRB;
import com.ralreza.server.listener.resources.ListenerRB;
import com.ralreza.server.logging.resources.LoggingRB;
import com.ralreza.server.management.resources.ManagementRB;
import com.ralreza.server.webadmin.resources.WebAdminRB;
import com.ralreza.util.Localization;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The primary resource bundles, read in Localization.DEFAULT_LOCALE.
 */
public enum ResourceBundleWrapper {
    LOGGING(LoggingRB.class),
    CLI(CliRB.class),
    LISTENER(ListenerRB.class),
    MANAGEMENT(ManagementRB.class),
    WEBADMIN(WebAdminRB.class);

    private final String _baseName;

    ResourceBundleWrapper(final Class<? extends FsPrimaryResourceBundle<?>> bundleClass) {
        // The class's full name serves as the base name for ResourceBundle.getBundle, which can
        // load that bundle class itself.
        _baseName = bundleClass.getName();
    }

    public String getBaseName() {
        return _baseName;
    }

    /**
     * With arguments, the value is a MessageFormat pattern filled with them.
     */
    public String getString(final String key, final Object... arguments) {
        // A key the bundle cannot answer makes ResourceBundle.getString throw
        // MissingResourceException.
        final String value = ResourceBundle.getBundle(_baseName, Localization.DEFAULT_LOCALE).getString(key);
        // Without arguments the text is returned unformatted; with "1.2.3", "Invalid IP address:
        // {0}" gives "Invalid IP address: 1.2.3".
        return arguments.length == 0 ? value : MessageFormat.format(value, arguments);
    }
}
