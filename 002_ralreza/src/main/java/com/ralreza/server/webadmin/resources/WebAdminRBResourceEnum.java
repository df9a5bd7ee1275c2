/*
 * Lists web administration message keys; getKey returns the stored string, such as
 * "access.denied", not the constant name.
 */
package com.ralreza.server.webadmin.resources;

import com.ralreza.util.resources.ResourceEnum;

/**
 * The keys of {@link WebAdminRB}.
 */
public enum WebAdminRBResourceEnum implements ResourceEnum {
    ACCESS_DENIED("access.denied");

    private final String _key;

    WebAdminRBResourceEnum(final String key) {
        _key = key;
    }

    @Override
    public String getKey() {
        return _key;
    }
}
