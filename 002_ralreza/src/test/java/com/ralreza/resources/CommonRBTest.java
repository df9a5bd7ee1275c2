/*
 * Parameterized check that CommonRB.getInstance returns a bundle for each listed locale and that
 * its class is the base CommonRB for English and the locale-suffixed subclass otherwise.
 */
package com.ralreza.resources;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import junitparams.JUnitParamsRunner;
import junitparams.Parameters;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JUnitParamsRunner.class)
public class CommonRBTest
{
    public List<Locale> parametersForGetInstance()
    {
        return Arrays.asList(
            Locale.ENGLISH,
            Locale.JAPANESE
        );
    }
    
    @Test
    @Parameters
    public void getInstance(Locale locale)
    {
        CommonRB rb = CommonRB.getInstance(locale);
        String simpleName = rb.getClass().getSimpleName();
        Assert.assertNotNull(rb);
        // For Locale.JAPANESE the language tag is "ja", so the expected class name is CommonRB_ja.
        String suffix = locale.equals(Locale.ENGLISH) ? "" : "_" + locale.toLanguageTag();
        Assert.assertEquals("CommonRB" + suffix, simpleName);
    }
    
}
