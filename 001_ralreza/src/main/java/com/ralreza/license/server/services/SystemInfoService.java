package com.ralreza.license.server.services;

/**
 * The identifier of this server, for which its licenses are issued, and the release identifiers
 * derived from it.
 */
public interface SystemInfoService
{
    String getSystemIdentifier();

    String getLicenseIdentifier(String licenseId, String sentryUniqueId);
}
