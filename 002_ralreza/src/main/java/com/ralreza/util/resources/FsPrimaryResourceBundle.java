package com.ralreza.util.resources;

import com.ralreza.resources.CommonRBResourceEnum;

import java.util.Set;

/**
 * A bundle keyed by the enum T that also answers the keys of the CommonRB.
 */
public interface FsPrimaryResourceBundle<T extends ResourceEnum> extends FsResourceBundle {
    String getString(CommonRBResourceEnum key);

    String[] getStringArray(CommonRBResourceEnum key);

    Object getObject(CommonRBResourceEnum key);

    ResourceValueInfo getResourceValueInfo(CommonRBResourceEnum key);

    boolean containsKey(CommonRBResourceEnum key);

    Set<ResourceEnum> enumKeySet();
}
