package com.ralreza.util.resources;

import java.util.Properties;
import java.util.SortedSet;

/**
 * A resource bundle whose keys match regardless of case and whose values may carry a logging code.
 */
public interface FsResourceBundle {
    String getBaseName();

    Properties toProperties();

    ResourceValueInfo getResourceValueInfo(String key);

    SortedSet<String> keySetSubSet(String fromKey, String toKey);
}
