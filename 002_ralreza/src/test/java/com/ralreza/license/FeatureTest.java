/*
 * Checks that Feature constants are found by their lower-case license names, how each formats its
 * value for display, and which are marketable or displayable.
 */
package com.ralreza.license;

import org.junit.Assert;
import org.junit.Test;

public class FeatureTest {

    @Test
    public void looksUpByLicenseNameAndShowsDisplayStrings() {
        Assert.assertEquals(Feature.TIVOLI, Feature.getByName("webseal"));
        Assert.assertEquals(Feature.PORTAL_API, Feature.getByName("dev-portal"));
        // The constant's own name is not its license name, so "TIVOLI" finds nothing.
        Assert.assertNull(Feature.getByName("TIVOLI"));

        // A feature without a value shows only its name, whatever argument is passed.
        Assert.assertEquals("SSL", Feature.SSL.getDisplayString("ignored"));
        Assert.assertEquals("Max connections: 500", Feature.MAX_CONNECTIONS.getDisplayString("500"));
        // Only the exact lower case word is localized.
        Assert.assertEquals("Max connections: Unlimited", Feature.MAX_CONNECTIONS.getDisplayString("Unlimited"));
        // Language codes in the value come out as language names joined by a comma and a space.
        Assert.assertEquals("Localization: English, Japanese", Feature.LOCALIZATION.getDisplayString("en, ja"));
        Assert.assertTrue(Feature.XML.isMarketable());
        Assert.assertFalse(Feature.SFTP.isMarketable());
        Assert.assertTrue(Feature.SFTP.isDisplayable());
        Assert.assertFalse(Feature.LC_AVAILABLE.isDisplayable());
    }
}
