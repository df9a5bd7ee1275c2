/*
 * Checks that CaseInsensitiveStringMap finds a key in any case and keeps the case it was put with,
 * that a put differing only in case replaces the value, and that removing from a clone leaves the
 * original unchanged.
 */
package com.ralreza.util;

import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;

public class CaseInsensitiveStringMapTest {

    @Test
    public void matchesKeysInAnyCaseAndKeepsTheirOriginalCase() {
        final CaseInsensitiveStringMap<Integer> map = new CaseInsensitiveStringMap<>();
        map.put("Content-Type", 1);

        Assert.assertEquals(Integer.valueOf(1), map.get("content-type"));
        Assert.assertTrue(map.containsKey("CONTENT-TYPE"));
        Assert.assertEquals(Collections.singleton("Content-Type"), map.keySet());

        // A key differing only in case replaces the value and adds no second entry.
        map.put("CONTENT-type", 2);
        Assert.assertEquals(1, map.size());
        Assert.assertEquals(Integer.valueOf(2), map.get("Content-Type"));

        final CaseInsensitiveStringMap<Integer> clone = map.clone();
        Assert.assertEquals(Integer.valueOf(2), clone.remove("content-TYPE"));
        Assert.assertTrue(clone.isEmpty());
        Assert.assertEquals(1, map.size());
    }
}
