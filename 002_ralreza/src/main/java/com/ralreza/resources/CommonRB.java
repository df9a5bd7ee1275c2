package com.ralreza.resources;

import com.ralreza.util.resources.BaseEnumResourceBundle;
import com.ralreza.util.resources.ResourceValueInfo;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Messages shared by every primary resource bundle, which fall back to them. A locale has its own
 * subclass, such as CommonRB_ja.
 */
public class CommonRB extends BaseEnumResourceBundle<CommonRBResourceEnum> {

    public CommonRB() {
        super(false);
    }

    /**
     * The bundle of exactly this locale or its parents, never of the JVM's default locale.
     */
    public static CommonRB getInstance(final Locale locale) {
        return (CommonRB) ResourceBundle.getBundle(CommonRB.class.getName(), locale,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
    }

    public final String getString(final CommonRBResourceEnum key) {
        return getString(key.getKey());
    }

    public final String[] getStringArray(final CommonRBResourceEnum key) {
        return getStringArray(key.getKey());
    }

    public final Object getObject(final CommonRBResourceEnum key) {
        return getObject(key.getKey());
    }

    public final ResourceValueInfo getResourceValueInfo(final CommonRBResourceEnum key) {
        return getResourceValueInfo(key.getKey());
    }

    public final boolean containsKey(final CommonRBResourceEnum key) {
        return containsKey(key.getKey());
    }
}
