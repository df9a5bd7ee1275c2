package com.ralreza.license;

import com.ralreza.annotation.Obfuscation;
import com.ralreza.server.events.TimeChangeListener;

import java.io.File;
import java.util.Locale;
import java.util.Set;

/**
 * Responsible for keeping track of the service licenses. Can check the license, check features, and import or
 * remove a license.
 */
@Obfuscation(applyToMembers = false)
public interface LicenseManager extends TimeChangeListener {
    String DUMMY_SERIAL_NUMBER = "0000000000";

    void checkLicense() throws LicenseException;

    @Obfuscation
    boolean supportsFeature(final Feature feature);

    /**
     * Retrieve the value of a feature (a string). if the feature is uncovered by the license then return null. In the case of
     * certain features, this will return a numeric string.
     *
     * @param feature the feature to check license coverage for
     * @return the string value associated with this feature. If the feature is not covered then null is returned. If there is
     * no value for the feature, an empty string is returned.
     */
    String getFeatureValue(final Feature feature);

    /**
     * Counterpart of the MAX_CONNECTIONS feature, whose license text may be "unlimited" rather
     * than a number.
     */
    int getNumberOfConnections();

    /**
     * Accessor for localization locales
     *
     * @return the set of supported locales or an empty set for no locales
     */
    Set<Locale> getLocales();

    /**
     * Returns the license that the license manager is currently configured for.
     *
     * @return the license currently loaded. If the none is loaded this method with return null.
     */
    License getLicense();

    /**
     * Returns the xwall product of the current license.
     *
     * @return the Product this license is entitled for, or null if no license is loaded.
     */
    Product getProduct();

    String getVersion();

    /**
     * Takes the full license content as raw bytes. Any rejection is reported as a
     * LicenseException.
     */
    void importLicense(final byte[] stream) throws LicenseException;

    /**
     * Listeners registered here are the hook for reacting to a newly imported license.
     */
    void addLicenseImportListener(LicenseImportListener listener);

    boolean isCommandCenterMode();

    String getProductName();

    /**
     * Deletes the license file
     *
     * @return true on success
     */
    boolean removeLicense();

    File getLicenseFile();
}
