/*
 * Holds the license installed in a server folder, reading license.xml once at construction and
 * again on each import. The current license sits in a volatile field, where null means none. Each
 * reader takes one local copy of it, so a concurrent import or removal cannot change the license
 * during a single check. importLicense parses the bytes before writing the file, so bytes that do
 * not read as a license never replace the installed one. Listeners hear of each successful import.
 * checkLicense refuses in order a missing license, a passed expiration date, then a major or minor
 * version that differs from the running one.
 */
package com.ralreza.license;

import com.ralreza.util.Localization;
import com.ralreza.util.Version;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the license installed as {@value #LICENSE_FILE_NAME} in a server folder.
 */
public class LicenseManagerImpl implements LicenseManager {
    public static final String LICENSE_FILE_NAME = "license.xml";

    private final File _licenseFile;
    /**
     * Copy-on-write, so a listener can be added while an import is notifying the others.
     */
    private final List<LicenseImportListener> _listeners = new CopyOnWriteArrayList<>();
    private volatile License _license;

    /**
     * Reads the installed license, if any. A file that does not read as a license leaves the
     * manager without one, so checkLicense refuses it.
     */
    public LicenseManagerImpl(final File serverDir) {
        _licenseFile = new File(serverDir, LICENSE_FILE_NAME);
        if (_licenseFile.isFile()) {
            try {
                // Any read or parse failure leaves the manager without a license rather than
                // failing construction.
                _license = read(Files.readAllBytes(_licenseFile.toPath()));
            } catch (final IOException | LicenseException e) {
                _license = null;
            }
        }
    }

    private static License read(final byte[] bytes) throws LicenseException {
        return new XmlLicenseReader().read(new ByteArrayInputStream(bytes));
    }

    @Override
    public void checkLicense() throws LicenseException {
        final License license = _license;
        if (license == null) {
            throw new LicenseException("No license is installed");
        }
        // The date comparison is strict, so a license whose expiration equals the current instant
        // still passes.
        if (license.getExpirationDate().before(new Date())) {
            throw new LicenseExpiredException("The license expired on "
                    + License.getFormattedDate(license.getExpirationDate()));
        }
        checkVersion(Version.getSystemVersion(), license.getVersion());
    }

    /**
     * A license covers the running version only when it was issued for the same major and minor
     * version.
     */
    public static void checkVersion(final Version version, final String licenseVersion)
            throws LicenseExpiredException {
        final Version issuedFor;
        try {
            // An unparseable version is reported as LicenseExpiredException, like a version
            // mismatch, so callers handle both the same way.
            issuedFor = Version.parse(licenseVersion);
        } catch (final IllegalArgumentException e) {
            throw new LicenseExpiredException("The license has no valid version: " + licenseVersion);
        }
        // Only major and minor are compared, so versions that differ in any later part still pass,
        // while a different minor or major fails.
        if (issuedFor.getMajor() != version.getMajor() || issuedFor.getMinor() != version.getMinor()) {
            throw new LicenseExpiredException("The license for version " + licenseVersion
                    + " does not cover version " + version);
        }
    }

    @Override
    public boolean supportsFeature(final Feature feature) {
        final License license = _license;
        // The feature counts as supported when its key is present, whatever its value.
        return license != null && license.getFeatures().containsKey(feature);
    }

    @Override
    public String getFeatureValue(final Feature feature) {
        final License license = _license;
        return license == null ? null : license.getFeatures().get(feature);
    }

    /**
     * "unlimited" gives Integer.MAX_VALUE; no license, an uncovered feature or a value that is not
     * a number gives 0.
     */
    @Override
    public int getNumberOfConnections() {
        final String value = getFeatureValue(Feature.MAX_CONNECTIONS);
        // The unlimited marker is checked before parsing and must match exactly.
        if (LicenseConstants.UNLIMITED.equals(value)) {
            return Integer.MAX_VALUE;
        }
        try {
            // Surrounding spaces are trimmed, so " 25 " gives 25; a value such as "ten" gives 0,
            // and a negative number is returned as parsed.
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (final NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public Set<Locale> getLocales() {
        // The set keeps the order of the locales returned by Localization.
        return new LinkedHashSet<>(Localization.getLocalesFromLanguageTagsString(
                getFeatureValue(Feature.LOCALIZATION)).values());
    }

    @Override
    public License getLicense() {
        return _license;
    }

    @Override
    public Product getProduct() {
        final License license = _license;
        return license == null ? null : license.getProduct();
    }

    @Override
    public String getVersion() {
        final License license = _license;
        return license == null ? null : license.getVersion();
    }

    /**
     * The bytes must read as a license document; they are then written as the license file. On
     * any failure the installed license stays as it was.
     */
    @Override
    public void importLicense(final byte[] stream) throws LicenseException {
        if (stream == null) {
            throw new LicenseException("No license was given");
        }
        // Parsing comes first, so invalid bytes throw here before the file is touched.
        final License license = read(stream);
        try {
            // getAbsoluteFile gives a parent folder even for a relative path, and missing folders
            // are created.
            Files.createDirectories(_licenseFile.getAbsoluteFile().getParentFile().toPath());
            Files.write(_licenseFile.toPath(), stream);
        } catch (final IOException e) {
            throw new LicenseException("Cannot write " + _licenseFile + ": " + e.getMessage(), e);
        }
        // The in-memory license changes only after the file was written.
        _license = license;
        // Listeners run on the importing thread in the order added; one that throws stops those
        // after it, though the license is already installed.
        for (final LicenseImportListener listener : _listeners) {
            listener.licenseImported(license);
        }
    }

    @Override
    public void addLicenseImportListener(final LicenseImportListener listener) {
        _listeners.add(listener);
    }

    @Override
    public boolean isCommandCenterMode() {
        return supportsFeature(Feature.COMMAND_CENTER);
    }

    @Override
    public String getProductName() {
        final Product product = getProduct();
        return product == null ? null : product.getName();
    }

    @Override
    public boolean removeLicense() {
        // delete returns false when there is no file or it cannot be removed, and the loaded
        // license then stays in place.
        final boolean removed = _licenseFile.delete();
        if (removed) {
            _license = null;
        }
        return removed;
    }

    @Override
    public File getLicenseFile() {
        return _licenseFile;
    }
}
