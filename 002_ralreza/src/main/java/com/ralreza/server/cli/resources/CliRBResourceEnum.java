/*
 * Lists the keys of the command line message bundle; each constant carries the literal key that
 * getKey returns.
 */
package com.ralreza.server.cli.resources;

import com.ralreza.util.resources.ResourceEnum;

/**
 * The keys of {@link CliRB}.
 */
public enum CliRBResourceEnum implements ResourceEnum {
    ACCESS("access");

    private final String _key;

    CliRBResourceEnum(final String key) {
        _key = key;
    }

    @Override
    public String getKey() {
        return _key;
    }
}
