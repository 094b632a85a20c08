/*
 * Checks the typed getters and setters over the static _data map of CFBaseGameSdk. The map is
 * cleared first because static state outlives a single test.
 */
package com.teltenor.game.sdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CFBaseGameSdkTest {
    @Test
    public void typedDataReads() {
        CFBaseGameSdk._data.clear();
        assertEquals("", CFBaseGameSdk.getStringData("level"));
        assertEquals(0, CFBaseGameSdk.getI32Data("level"));
        // A missing key reads as an empty string, 0 and true. After setBooleanData false the
        // string is also empty but the boolean is false, so the boolean read tells an absent key
        // from a stored false.
        assertTrue(CFBaseGameSdk.getBooleanData("level"));

        CFBaseGameSdk.setI32Data("level", 12);
        assertEquals("12", CFBaseGameSdk.getStringData("level"));
        CFBaseGameSdk.setStringData("level", "13");
        assertEquals(13, CFBaseGameSdk.getI32Data("level"));
        CFBaseGameSdk.setBooleanData("level", false);
        assertEquals("", CFBaseGameSdk.getStringData("level"));
        assertFalse(CFBaseGameSdk.getBooleanData("level"));
        CFBaseGameSdk.setStringData("level", "high");
        // A value that is not a number makes getI32Data throw rather than fall back to 0.
        assertThrows(NumberFormatException.class, () -> CFBaseGameSdk.getI32Data("level"));
    }
}
