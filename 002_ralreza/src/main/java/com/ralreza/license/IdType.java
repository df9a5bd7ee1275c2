package com.ralreza.license;

/**
 * What the license id identifies.
 */
public enum IdType {
    NONE,
    MAC
}
