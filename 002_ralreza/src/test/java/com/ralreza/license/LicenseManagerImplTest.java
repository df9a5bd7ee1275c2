/*
 * Expects LicenseManagerImpl.checkVersion to throw LicenseExpiredException when the running system
 * version is paired with license version "8.9", and again with "9.1".
 */
package com.ralreza.license;

import com.ralreza.util.Version;

import junitparams.JUnitParamsRunner;
import junitparams.Parameters;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Test suite for {@link LicenseManagerImpl}
 */
@RunWith(JUnitParamsRunner.class)
public class LicenseManagerImplTest {
    @Test(expected = LicenseExpiredException.class)
    @Parameters({"8.9","9.1"})
    public void testCheckVersion(final String licenseVersion) throws LicenseExpiredException {
        final Version version = Version.getSystemVersion();

        LicenseManagerImpl.checkVersion(version, licenseVersion);
    }
}
