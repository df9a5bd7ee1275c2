package com.ralreza.license;

import java.io.File;

/**
 * Gives the license manager of the server folder named by the system property
 * {@value #SERVER_DIR_PROPERTY}, or of the working folder when it is not set.
 */
public final class LicenseManagerFactory {
    public static final String SERVER_DIR_PROPERTY = "ralreza.server.dir";

    private static LicenseManager _licenseManager;

    private LicenseManagerFactory() {
    }

    public static synchronized LicenseManager getLicenseManagerInstance() {
        if (_licenseManager == null) {
            _licenseManager = new LicenseManagerImpl(new File(System.getProperty(SERVER_DIR_PROPERTY, ".")));
        }
        return _licenseManager;
    }
}
