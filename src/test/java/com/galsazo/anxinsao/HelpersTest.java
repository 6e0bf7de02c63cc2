/*
 * Checks helper classes directly, without going through a screen. The MD5 helper must give a fixed
 * digest for a known input. The request builder must put the token and a state of 1 under header
 * and the URL under data. The file helpers must create nested directories under the app's storage
 * directory, see and delete single files, and remove a directory tree that still holds a file.
 */
package com.galsazo.anxinsao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galsazo.anxinsao.base.FileUtil;
import com.galsazo.anxinsao.net.RequestJsonBuilder;
import com.galsazo.anxinsao.util.Md5Util;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

/** The helpers no screen calls yet: digest, request body and storage files. */
public class HelpersTest extends AppTest {

    @Test
    public void helpersWorkAsWritten() throws Exception {
        // The digest is expected as 32 lowercase hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5("abc"));

        JSONObject request = RequestJsonBuilder.buildRequest("token-1", "http://www.examplebank.com");
        assertEquals("token-1", request.getJSONObject("header").getString("token"));
        assertEquals(1, request.getJSONObject("header").getInt("state"));
        assertEquals("http://www.examplebank.com", request.getJSONObject("data").getString("url"));

        // The path is relative to STORAGE_DIR, and both levels are created in one call.
        assertTrue(FileUtil.createDirectory("helpers/inner"));
        assertTrue(new File(com.galsazo.anxinsao.base.AppConstants.STORAGE_DIR + "helpers/inner/a.txt").createNewFile());
        assertTrue(FileUtil.existsInStorage("helpers/inner/a.txt"));
        assertTrue(FileUtil.deleteFile("helpers/inner/a.txt"));
        // b.txt is left in place, so deleteDirectory has to remove a directory that is not empty.
        assertTrue(new File(com.galsazo.anxinsao.base.AppConstants.STORAGE_DIR + "helpers/inner/b.txt").createNewFile());
        FileUtil.deleteDirectory("helpers");
        assertFalse(FileUtil.existsInStorage("helpers"));
    }
}
