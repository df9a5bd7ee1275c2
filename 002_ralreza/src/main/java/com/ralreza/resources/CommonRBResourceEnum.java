package com.ralreza.resources;

import com.ralreza.util.resources.ResourceEnum;

/**
 * The keys of {@link CommonRB}.
 */
public enum CommonRBResourceEnum implements ResourceEnum {
    WA_IMPORT_ERROR;

    @Override
    public String getKey() {
        return name();
    }
}
