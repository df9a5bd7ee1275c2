package com.ralreza.license;

/**
 * Told by the license manager after a license has been imported and installed.
 */
public interface LicenseImportListener {
    void licenseImported(License license);
}
