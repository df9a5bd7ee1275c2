/*
 * Exercises license reading and feature checks: a License is written to XML and read back equal,
 * the license.xml fixture must fail to read, a fixture's signature id must be read, and a shared
 * LicenseManager must report support for a list of features. JUnit runs the test methods in name
 * order.
 */
package com.ralreza.license;

import com.ralreza.util.FileUtil;
import com.ralreza.util.JUnitUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;

import junitparams.JUnitParamsRunner;
import junitparams.Parameters;

import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

@RunWith(JUnitParamsRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public final class LicenseTest {
    private static final LicenseManager LICENSE_MANAGER;

    static {
        // Kept ahead of the factory call; the manager built here is created once and shared by
        // every run of testFeatureAvailable.
        JUnitUtils.setXmlServerDir();
        LICENSE_MANAGER = LicenseManagerFactory.getLicenseManagerInstance();
    }

    @Test
    public final void testWriterAndReader() throws Exception, LicenseException {
        final License licenseToWrite = new License();
        licenseToWrite.setCpus(1);
        // The time of day is not lost from the comparison, because License.equals compares
        // expiration dates only as yyyy-MM-dd text.
        licenseToWrite.setExpirationDate(new Date());

        final EnumMap<Feature, String> features = new EnumMap<>(Feature.class);
        // An empty value still counts as present, so the reader must give back "" for XML_SECURITY
        // for the maps to compare equal.
        features.put(Feature.XML_SECURITY, "");
        licenseToWrite.setFeatures(features);
        licenseToWrite.setId("127.0.0.2");
        licenseToWrite.setIdType(IdType.MAC);
        licenseToWrite.setIssuer("Example Vendor - issuer@vendor.example");
        licenseToWrite.setLicensee("Licensee");
        licenseToWrite.setPlatform(OperatingSystem.LINUX.getName());
        licenseToWrite.setProduct(Product.XWALL);
        licenseToWrite.setVersion("4.5");
        licenseToWrite.setSerialNumber("00000000");

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        final XmlLicenseWriter writer = new XmlLicenseWriter();
        writer.write(licenseToWrite, baos);

        final XmlLicenseReader reader = new XmlLicenseReader();
        final License readLicense = reader.read(new ByteArrayInputStream(baos.toByteArray()));

        Assert.assertNotNull(readLicense);

        // License.equals compares most fields but not licensee or signature id, so this assertion
        // does not check those two.
        Assert.assertEquals(licenseToWrite, readLicense);
    }

    @Test
    public final void testFeaturesInsideSignatureElement() throws IOException, LicenseException {
        // The first argument is only the text shown if no LicenseException is thrown; it is not
        // matched against the exception's message.
        Assert.assertThrows("Invalid content was found starting with element 'features'.", LicenseException.class, () -> {
            final License license = getLicense("license.xml");
            Assert.assertNull(license);
        });
    }

    public License getLicense(final String name) throws IOException, LicenseException {
        final String dir = JUnitUtils.getJUnitDir(LicenseTest.class);
        final File licenseFile = new File(dir, name);
        final byte[] licenseContents = FileUtil.readFile(licenseFile);
        final XmlLicenseReader reader = new XmlLicenseReader();

        return reader.read(new ByteArrayInputStream(licenseContents));
    }

    @Test
    public final void testXmlId() throws IOException, LicenseException {
        final License license = getLicense("test-license.xml");
        Assert.assertEquals("7c4f008324ac49e51bf33e947069764fd1db53d5", license.getSignatureId());
    }

    /**
     * Supplies the 11 parameters for testFeatureAvailable, one run per feature.
     */
    public List<Feature> getFeatures() {
        final List<Feature> features = new ArrayList<>();
        features.add(Feature.WSDL);
        features.add(Feature.XML);
        features.add(Feature.XML_SECURITY);
        features.add(Feature.SSL);
        features.add(Feature.FTP_PGP);
        features.add(Feature.HTTP);
        features.add(Feature.ARCHIVING);
        features.add(Feature.IDP);
        features.add(Feature.TRANSFORMATION);
        features.add(Feature.VALIDATION);
        features.add(Feature.WEBSPHERE_MQ);

        return features;
    }

    @Test
    @Parameters(method = "getFeatures")
    public final void testFeatureAvailable(final Feature feature) {
        // Passes only if the license the shared manager loaded covers the feature.
        Assert.assertTrue(LICENSE_MANAGER.supportsFeature(feature));
    }
}
