/*
 * Checks the signing helpers in SignUtils. format turns a map into a query string, MD5Encode and
 * the file digests give lowercase hex, and checkMd5 compares a file's MD5 with an expected digest,
 * given either a path or a File.
 */
package com.teltenor.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SignUtilsTest {
    @Test
    public void formatSortsKeysAndEncodesValuesThenMd5() {
        Map<String, String> params = new HashMap<>();
        // The expected string below puts keys in sorted order (amount, gameId, roleId) and
        // percent-encodes values as UTF-8, with a space as %20 rather than +, * as %2A and + as
        // %2B.
        params.put("roleId", "a b*c");
        params.put("amount", "6");
        params.put("gameId", "元宝+1");
        assertEquals("amount=6&gameId=%E5%85%83%E5%AE%9D%2B1&roleId=a%20b%2Ac", SignUtils.format(params));
        // This is the well-known MD5 of abc; the file test below writes the same bytes, so its
        // digests match this one.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SignUtils.MD5Encode("abc"));
    }

    @Test
    public void fileDigestsAndMd5Check() throws Exception {
        File file = File.createTempFile("sign", ".bin");
        Files.write(file.toPath(), "abc".getBytes());
        // The file holds abc, so both the MD5 and the SHA-1 are the well-known digests of that
        // string.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SignUtils.getMd5ByFile(file));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SignUtils.getSHA1ByFile(file));
        assertTrue(SignUtils.checkMd5(file.getPath(), "900150983cd24fb0d6963f7d28e17f72"));
        assertFalse(SignUtils.checkMd5(file, "00000000000000000000000000000000"));
        // An empty expected digest throws instead of returning false, while a missing file gives
        // null from getMd5ByFile rather than throwing.
        assertThrows(RuntimeException.class, () -> SignUtils.checkMd5(file, ""));
        assertNull(SignUtils.getMd5ByFile(new File(file.getPath() + ".missing")));
    }
}
