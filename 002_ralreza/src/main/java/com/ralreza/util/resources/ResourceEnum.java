package com.ralreza.util.resources;

/**
 * A key of a resource bundle, as an enum constant.
 */
public interface ResourceEnum {
    String getKey();
}
