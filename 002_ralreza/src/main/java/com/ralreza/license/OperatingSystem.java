/*
 * Lists the supported operating systems, each with its lower case name.
 */
package com.ralreza.license;

public enum OperatingSystem {
    LINUX("linux");

    private final String _name;

    OperatingSystem(final String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }
}
