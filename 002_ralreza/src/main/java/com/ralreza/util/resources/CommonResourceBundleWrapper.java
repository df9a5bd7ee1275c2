package com.ralreza.util.resources;

import com.ralreza.resources.CommonRB;

import java.util.Locale;

/**
 * The common resource bundle, in the caller's locale.
 */
public enum CommonResourceBundleWrapper {
    INSTANCE;

    public String getString(final Locale locale, final String key) {
        return CommonRB.getInstance(locale).getString(key);
    }
}
