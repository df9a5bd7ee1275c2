package com.ralreza.util;

import java.util.Properties;

/**
 * The properties the resource bundles load their files into.
 */
public class FastProperties extends Properties {
    public FastProperties() {
        super();
    }

    public FastProperties(final Properties defaults) {
        super(defaults);
    }
}
