package com.ralreza.util;

import com.ralreza.license.LicenseManagerFactory;

import java.io.File;
import java.net.URISyntaxException;

/**
 * Where the tests find their data on the test class path.
 */
public final class JUnitUtils {

    private JUnitUtils() {
    }

    /**
     * Points the license manager at the server folder of the test data, xmlserver.
     */
    public static void setXmlServerDir() {
        System.setProperty(LicenseManagerFactory.SERVER_DIR_PROPERTY, getDir(JUnitUtils.class.getResource("/xmlserver")));
    }

    /**
     * The folder of the test data beside the given test class, in its package.
     */
    public static String getJUnitDir(final Class<?> testClass) {
        return getDir(testClass.getResource(""));
    }

    private static String getDir(final java.net.URL url) {
        try {
            return new File(url.toURI()).getAbsolutePath();
        } catch (final URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
