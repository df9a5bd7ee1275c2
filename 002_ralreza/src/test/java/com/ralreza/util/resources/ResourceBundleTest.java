package com.ralreza.util.resources;

import com.ralreza.resources.CommonRB;
import com.ralreza.util.Localization;
import com.ralreza.util.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import junitparams.JUnitParamsRunner;
import junitparams.Parameters;

import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Unit tests related to {@link java.util.ResourceBundle} instances. We use parameterized testing
 * here because we don't want our unit tests to get swollen and overly verbose when we explicitly need to enumerate out
 * data for each resource bundle (as we'd normally need to do if we'd avoided using parameterized tests).
 */
@RunWith(JUnitParamsRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public final class ResourceBundleTest {

    public static final List<Object[]> getResourceBundleParameters() {

        // Build the list of base names.  We're using a LinkedHashSet in order to ensure
        // the order is preserved, with the common resource bundle base name appended
        // after the primary resource bundle base names.

        List<Tuple.Tuple2<String, Locale>> paramList = new ArrayList<>();
        Set<String> baseNameList = new LinkedHashSet<>(getPrimaryResourceBundleBaseNameSet());
        // The common name goes last. If a primary wrapper already uses it, the set keeps a single
        // entry.
        baseNameList.add(getCommonResourceBundleBaseName());

        // Generate tuples for the base name and locale parameters

        for (String baseName : baseNameList) {
            // Produces every base name paired with every locale. For example, 3 names and 4
            // locales give 12 rows.
            for (Locale locale : getLocaleSet()) {
                paramList.add(Tuple.create(baseName, locale));
            }
        }

        return Tuple.toListOfArrays(paramList);
    }

    /**
     * Leaves out the common bundle, which is not expected to be an FsPrimaryResourceBundle.
     */
    public static final List<Object[]> getFsPrimaryResourceBundleParameters() {

        List<Tuple.Tuple2<String, Locale>> paramList = new ArrayList<>();

        for (String baseName : getPrimaryResourceBundleBaseNameSet()) {
            for (Locale locale : getLocaleSet()) {
                paramList.add(Tuple.create(baseName, locale));
            }
        }

        return Tuple.toListOfArrays(paramList);
    }

    private static final Set<Locale> getLocaleSet() {

        Set<Locale> localeList = new LinkedHashSet<>();
        // ROOT is listed first. If it is also an implemented locale, the set keeps it once.
        localeList.add(Locale.ROOT);
        localeList.addAll(Localization.getInstance().getImplementedLocales());
        return localeList;
    }

    private static final Set<String> getPrimaryResourceBundleBaseNameSet() {

        Set<String> baseNameList = new LinkedHashSet<>();

        for (ResourceBundleWrapper rbw : ResourceBundleWrapper.values()) {
            baseNameList.add(rbw.getBaseName());
        }

        return baseNameList;
    }

    private static final String getCommonResourceBundleBaseName() {
        return CommonRB.getInstance(Locale.ENGLISH).getBaseName();
    }

    // ----------------------------------------------------------------------------------------------------------------
    // The unit tests here are all parameterized (since they may be tested for every single resource bundle that's
    // used). Each unit test here has the following parameters:
    //
    //     * String baseName
    //     * Locale
    // ----------------------------------------------------------------------------------------------------------------

    @Test
    @Parameters(method = "getResourceBundleParameters")
    public final void testCaseSensitivity(String baseName, Locale locale) {

        ResourceBundle resourceBundle = ResourceBundle.getBundle(baseName, locale);

        // getKeys() includes parent keys. Every one of them must resolve to the same value in
        // upper and lower case.
        for (String key : Collections.list(resourceBundle.getKeys())) {

            String value = resourceBundle.getString(key);

            String upperCaseKey = key.toUpperCase();
            String valueFromUpperCaseKey = resourceBundle.getString(upperCaseKey);

            Assert.assertEquals("Resource value did not match for upper case key \"" + upperCaseKey + "\""
                                + " (original key: \"" + key + "\")",
                                valueFromUpperCaseKey, value);

            String lowerCaseKey = key.toLowerCase();
            String valueFromLowerCaseKey = resourceBundle.getString(lowerCaseKey);

            Assert.assertEquals("Resource value did not match for lower case key \"" + lowerCaseKey + "\""
                                + " (original key: \"" + key + "\")",
                                valueFromLowerCaseKey, value);
        }
    }

    @Test
    @Parameters(method = "getFsPrimaryResourceBundleParameters")
    public final void testCommonRBFallback(String baseName, Locale locale) {

        ResourceBundle resourceBundle = ResourceBundle.getBundle(baseName, locale);

        Assert.assertTrue(resourceBundle.getClass().getName() + ") is not an instance of "
                          + FsPrimaryResourceBundle.class.getName(),
                          resourceBundle instanceof FsPrimaryResourceBundle);

        CommonRB commonRB = CommonRB.getInstance(locale);

        // Copy the key enumerations into sets so they can be compared

        Set<String> commonRBKeys = new LinkedHashSet<>(Collections.<String>list(commonRB.getKeys()));
        // Set comparison here is case-sensitive. A CommonRB key counts as present only if the
        // bundle reports it in exactly the same case.
        Set<String> resourceBundleKeys = new LinkedHashSet<>(Collections.<String>list(resourceBundle.getKeys()));

        // Remove the target resource bundle's keys from the CommonRB key set

        commonRBKeys.removeAll(resourceBundleKeys);

        // If any CommonRB keys remain, then the target resource bundle is missing some of the CommonRB keys.

        Assert.assertEquals(Collections.emptySet(), commonRBKeys);
    }
}
