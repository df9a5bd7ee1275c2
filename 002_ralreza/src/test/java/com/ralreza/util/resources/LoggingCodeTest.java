/*
 * Loads LoggingRB through its ResourceBundleWrapper base name and checks that values come split
 * from their logging codes, that keys match in any case, and that CommonRB keys are answered both
 * by the primary bundle and by CommonResourceBundleWrapper in the requested locale.
 */
package com.ralreza.util.resources;

import com.ralreza.resources.CommonRB;
import com.ralreza.resources.CommonRBResourceEnum;
import com.ralreza.server.logging.resources.LoggingRB;
import com.ralreza.server.logging.resources.LoggingRBResourceEnum;

import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Assert;
import org.junit.Test;

public class LoggingCodeTest {

    @Test
    public void separatesLoggingCodesAndFallsBackToCommonRB() {
        // The cast holds because getBundle returns the LoggingRB class itself for this base name.
        final LoggingRB bundle = (LoggingRB) ResourceBundle.getBundle(ResourceBundleWrapper.LOGGING.getBaseName(), Locale.ENGLISH);

        // A lower-case key still finds the value, which comes back split into code IA001 and the
        // text alone.
        final ResourceValueInfo info = bundle.getResourceValueInfo("ip_acl_invalid_ip");
        Assert.assertEquals("IA001", info.getLoggingCode());
        Assert.assertEquals("Invalid IP address: {0}", info.getObject());
        // A value without a code gives a null code.
        Assert.assertNull(bundle.getResourceValueInfo("TASK_CSV_MODE").getLoggingCode());
        Assert.assertEquals("Invalid IP address: 1.2.3", ResourceBundleWrapper.LOGGING.getString("IP_ACL_INVALID_IP", "1.2.3"));

        // Common keys are answered by every primary bundle, in the bundle's locale.
        Assert.assertEquals("Error importing file", ResourceBundleWrapper.LOGGING.getString("wa_import_error"));
        Assert.assertEquals("Error importing file", bundle.getString(CommonRBResourceEnum.WA_IMPORT_ERROR));
        // enumKeySet holds both LoggingRB's own keys and CommonRB keys.
        Assert.assertTrue(bundle.enumKeySet().contains(LoggingRBResourceEnum.TASK_CSV_MODE));
        Assert.assertTrue(bundle.enumKeySet().contains(CommonRBResourceEnum.WA_IMPORT_ERROR));

        final String japanese = CommonResourceBundleWrapper.INSTANCE.getString(Locale.JAPANESE, "WA_IMPORT_ERROR");
        // Japanese has its own text, which Locale.JAPAN also gets, while French gets the English
        // text.
        Assert.assertNotEquals("Error importing file", japanese);
        Assert.assertEquals(japanese, CommonRB.getInstance(Locale.JAPAN).getString(CommonRBResourceEnum.WA_IMPORT_ERROR));
        Assert.assertEquals("Error importing file", CommonRB.getInstance(Locale.FRENCH).getString("WA_IMPORT_ERROR"));
    }
}
