/*
 * Drives LicenseManagerImpl on a temporary folder: each test writes a License to XML bytes with
 * XmlLicenseWriter, imports them and checks what the manager reports. The tests cover importing,
 * checking and removing a license, refusing an expired license or one for another version, and
 * refusing input that is not a license while keeping the installed one. A second manager on the
 * same folder reads back the installed license, so the license is kept in that folder's
 * license.xml.
 */
package com.ralreza.license;

import com.ralreza.util.Version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseManagerTest {
    /**
     * One day in milliseconds, 86,400,000, used to set expiry dates a day before or after now.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    /**
     * Returns the XML bytes of a full XWall license with HTTP, the given connection limit and
     * English and Japanese localization, the form importLicense takes.
     */
    private static byte[] write(final Date expiration, final String version, final String connections) throws LicenseException {
        final License license = new License();
        license.setExpirationDate(expiration);
        license.setVersion(version);
        license.setProduct(Product.XWALL);
        license.setLicenseType(LicenseType.FULL);
        final EnumMap<Feature, String> features = new EnumMap<>(Feature.class);
        // An empty value still licenses HTTP; getFeatureValue then gives "" for it, while a
        // feature that is not listed gives null.
        features.put(Feature.HTTP, "");
        features.put(Feature.MAX_CONNECTIONS, connections);
        features.put(Feature.LOCALIZATION, "en,ja");
        license.setFeatures(features);
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        new XmlLicenseWriter().write(license, stream);
        return stream.toByteArray();
    }

    /**
     * Major.minor of the running system, so a license written with it passes the version check.
     */
    private static String currentVersion() {
        final Version version = Version.getSystemVersion();
        return version.getMajor() + "." + version.getMinor();
    }

    @Test
    public void importsChecksAndRemovesALicense() throws Exception {
        final LicenseManager manager = new LicenseManagerImpl(_folder.getRoot());
        final List<License> imported = new ArrayList<>();
        // Collects the licenses passed to the import listener, so the test can check that one
        // import produced exactly one.
        manager.addLicenseImportListener(imported::add);

        manager.importLicense(write(new Date(System.currentTimeMillis() + DAY), currentVersion(), "unlimited"));

        manager.checkLicense();
        Assert.assertEquals(1, imported.size());
        Assert.assertEquals(new File(_folder.getRoot(), "license.xml"), manager.getLicenseFile());
        Assert.assertTrue(manager.getLicenseFile().isFile());
        Assert.assertEquals(Product.XWALL, manager.getProduct());
        Assert.assertEquals("XWall", manager.getProductName());
        Assert.assertEquals(currentVersion(), manager.getVersion());
        Assert.assertTrue(manager.supportsFeature(Feature.HTTP));
        Assert.assertFalse(manager.supportsFeature(Feature.SSL));
        Assert.assertFalse(manager.isCommandCenterMode());
        Assert.assertEquals("", manager.getFeatureValue(Feature.HTTP));
        Assert.assertNull(manager.getFeatureValue(Feature.SSL));
        // The connection value "unlimited" reads as Integer.MAX_VALUE.
        Assert.assertEquals(Integer.MAX_VALUE, manager.getNumberOfConnections());
        Assert.assertEquals(new LinkedHashSet<>(Arrays.asList(Locale.ENGLISH, Locale.JAPANESE)), manager.getLocales());
        // A new manager on the same folder finds the installed license.
        Assert.assertEquals(manager.getLicense(), new LicenseManagerImpl(_folder.getRoot()).getLicense());

        Assert.assertTrue(manager.removeLicense());
        Assert.assertNull(manager.getLicense());
        Assert.assertFalse(manager.getLicenseFile().exists());
        // With the license removed, checking fails.
        Assert.assertThrows(LicenseException.class, manager::checkLicense);
    }

    @Test
    public void checkLicenseRefusesAnExpiredLicenseOrAnotherVersion() throws Exception {
        final LicenseManager manager = new LicenseManagerImpl(_folder.getRoot());
        // The expired license stays installed: checkLicense refuses it, but its connection count
        // of 10 is still read.
        manager.importLicense(write(new Date(System.currentTimeMillis() - DAY), currentVersion(), "10"));
        Assert.assertThrows(LicenseExpiredException.class, manager::checkLicense);
        Assert.assertEquals(10, manager.getNumberOfConnections());

        final Version running = Version.getSystemVersion();
        // A license for the next major version, such as 4.0 while 3.x runs, is refused with the
        // same exception as an expired one.
        manager.importLicense(write(new Date(System.currentTimeMillis() + DAY), (running.getMajor() + 1) + ".0", "10"));
        Assert.assertThrows(LicenseExpiredException.class, manager::checkLicense);
        Assert.assertThrows(LicenseExpiredException.class, () -> LicenseManagerImpl.checkVersion(running, "not a version"));
        // A third part such as ".7" does not stop a version from matching the running major.minor.
        LicenseManagerImpl.checkVersion(running, currentVersion() + ".7");
    }

    @Test
    public void importRefusesWhatIsNoLicenseAndKeepsTheInstalledOne() throws Exception {
        final LicenseManager manager = new LicenseManagerImpl(_folder.getRoot());
        final byte[] installed = write(new Date(System.currentTimeMillis() + DAY), currentVersion(), "5");
        manager.importLicense(installed);

        // XML that holds no license content is refused, and so is null.
        Assert.assertThrows(LicenseException.class,
                () -> manager.importLicense("<license version=\"1.0\"/>".getBytes(StandardCharsets.UTF_8)));
        Assert.assertThrows(LicenseException.class, () -> manager.importLicense(null));

        // After both refusals the first license is still in force with 5 connections, and its file
        // holds exactly the bytes that were imported.
        Assert.assertEquals(5, manager.getNumberOfConnections());
        Assert.assertArrayEquals(installed, Files.readAllBytes(manager.getLicenseFile().toPath()));
    }
}
