package com.ralreza.license;

import com.ralreza.util.FileUtil;

import java.io.File;
import java.util.Map;

/**
 * The library's example: installs a license file into a server folder through the license manager
 * and prints what it holds and what checkLicense says of it.
 * Arguments: the license file, then the server folder (default: the working folder).
 */
public final class LicenseExample {

    private LicenseExample() {
    }

    public static void main(final String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("Usage: LicenseExample <license file> [server folder]");
            return;
        }
        if (args.length > 1) {
            System.setProperty(LicenseManagerFactory.SERVER_DIR_PROPERTY, args[1]);
        }
        final LicenseManager licenseManager = LicenseManagerFactory.getLicenseManagerInstance();
        licenseManager.addLicenseImportListener(license ->
                System.out.println("Installed as " + licenseManager.getLicenseFile().getAbsolutePath()));
        licenseManager.importLicense(FileUtil.readFile(new File(args[0])));

        final License license = licenseManager.getLicense();
        System.out.println("Product: " + licenseManager.getProductName());
        System.out.println("Version: " + licenseManager.getVersion());
        System.out.println("Expires: " + License.getFormattedDate(license.getExpirationDate()));
        for (final Map.Entry<Feature, String> entry : license.getFeatures().entrySet()) {
            System.out.println("Feature: " + entry.getKey().getDisplayString(entry.getValue()));
        }
        System.out.println("Connections: " + licenseManager.getNumberOfConnections());
        System.out.println("Locales: " + licenseManager.getLocales());
        try {
            licenseManager.checkLicense();
            System.out.println("checkLicense: the license is valid");
        } catch (final LicenseException e) {
            System.out.println("checkLicense: " + e.getMessage());
        }
    }
}
