package com.ralreza.license;

/**
 * FULL is a normal license; DR is for a disaster recovery server.
 */
public enum LicenseType {
    FULL,
    DR
}
