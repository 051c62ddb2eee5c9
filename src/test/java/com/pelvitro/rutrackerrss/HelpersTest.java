/*
 * Checks two static-style helpers of FragmentTorrentList outside any screen: the form encoding of
 * a section name and writing a log file.
 */
package com.pelvitro.rutrackerrss;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void convertToUTF8EncodesInCp1251() throws Exception {
        // Despite the method name, the expected value is the form encoding of the name's
        // windows-1251 bytes, with the space written as "+".
        assertEquals("%C7%E0%F0%F3%E1%E5%E6%ED%EE%E5+%EA%E8%ED%EE", FragmentTorrentList.convertToUTF8("Зарубежное кино"));
    }

    @Test
    public void createLogWritesTheLogFileOnExternalStorage() throws Exception {
        // The log is written only to mounted external storage, so the test mounts it and creates
        // the TrackerRSS folder itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(Environment.getExternalStorageDirectory(), "TrackerRSS");
        folder.mkdirs();
        // The first argument becomes the file name suffix, log_2.txt, and the second argument is
        // its whole content, read back as UTF-8.
        new FragmentTorrentList().createLog("2", "карта форума");
        assertEquals("карта форума", new String(Files.readAllBytes(new File(folder, "log_2.txt").toPath()), StandardCharsets.UTF_8));
    }
}
