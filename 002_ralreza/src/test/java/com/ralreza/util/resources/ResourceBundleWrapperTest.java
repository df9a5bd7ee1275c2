/*
 * Checks one known key per resource bundle wrapper against its expected text. Each
 * ResourceBundleWrapper case goes through the shared helper, which first compares the exact key's
 * value and then requires the all-upper-case and all-lower-case forms of the key to return that
 * same value. The common-resources case instead passes Locale.ENGLISH explicitly and checks only
 * the exact key, not its case variants.
 */
package com.ralreza.util.resources;

import java.util.Locale;

import junitparams.JUnitParamsRunner;

import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * A few simple tests for each {@link ResourceBundleWrapper} to ensure that they're publicly accessible,
 * and are returning values that look sort of legitimate.
 */
@RunWith(JUnitParamsRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public final class ResourceBundleWrapperTest {

    @Test
    public final void testCommonKnownKeyValuePair() {
        String key = "WA_IMPORT_ERROR";
        String expectedValue = "Error importing file";
        // Unlike the other cases this does not go through the helper, so case-insensitive lookup
        // is not checked for the common wrapper here.
        String value = CommonResourceBundleWrapper.INSTANCE.getString(Locale.ENGLISH, key);

        Assert.assertEquals("Resource value did not match for key \"" + key + "\"", expectedValue, value);
    }

    @Test
    public final void testCliKnownKeyValuePair() {
        String key = "access";
        String expectedValue = "access";
        testResourceBundleWrapperForKnownResource(ResourceBundleWrapper.CLI, key, expectedValue);
    }

    @Test
    public final void testListenerKnownKeyValuePair() {
        // Dotted keys with digits still work as case tests: upper-casing gives
        // "FTPSERVER.STATUS.110", so only the letters change.
        String key = "FtpServer.status.110";
        String expectedValue = "Restart marker reply";
        testResourceBundleWrapperForKnownResource(ResourceBundleWrapper.LISTENER, key, expectedValue);
    }

    @Test
    public final void testLoggingKnownKeyValuePair() {
        String key = "TASK_CSV_MODE";
        String expectedValue = "Mode";
        testResourceBundleWrapperForKnownResource(ResourceBundleWrapper.LOGGING, key, expectedValue);
    }

    @Test
    public final void testManagementKnownKeyValuePair() {
        String key = "com.ralreza.server.jmx.ApplianceData.DefaultGateway.desc";
        String expectedValue = "Default Gateway";
        testResourceBundleWrapperForKnownResource(ResourceBundleWrapper.MANAGEMENT, key, expectedValue);
    }

    @Test
    public final void testWebAdminKnownKeyValuePair() {
        String key = "access.denied";
        String expectedValue = "Access Denied";
        testResourceBundleWrapperForKnownResource(ResourceBundleWrapper.WEBADMIN, key, expectedValue);
    }

    /**
     * The order of the asserts tells failures apart: if the first fails, the stored text is wrong;
     * if a later one fails, the lookup depends on the case of the key.
     */
    private final void testResourceBundleWrapperForKnownResource(ResourceBundleWrapper resourceBundleWrapper,
                                                                 String key,
                                                                 String expectedValue) {
        String value = resourceBundleWrapper.getString(key);

        Assert.assertEquals("Resource value did not match for key \"" + key + "\"", expectedValue, value);

        // String.toUpperCase() with no argument uses the JVM default locale, so for example
        // "access.denied" becomes "ACCESS.DENIED".
        String upperCaseKey = key.toUpperCase();
        String valueFromUpperCaseKey = resourceBundleWrapper.getString(upperCaseKey);

        Assert.assertEquals("Resource value did not match for upper case key \"" + upperCaseKey + "\""
                            + " (original key: \"" + key + "\")",
                            valueFromUpperCaseKey, value);

        // For a key that is already all lower case, such as "access", this lookup repeats the
        // exact-key lookup.
        String lowerCaseKey = key.toLowerCase();
        String valueFromLowerCaseKey = resourceBundleWrapper.getString(lowerCaseKey);

        Assert.assertEquals("Resource value did not match for lower case key \"" + lowerCaseKey + "\""
                            + " (original key: \"" + key + "\")",
                            valueFromLowerCaseKey, value);
    }
}
