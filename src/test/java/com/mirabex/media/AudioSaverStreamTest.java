/*
 * Checks that AudioSaverStream passes reads through while copying the bytes into a snapshot file
 * written by close, using Robolectric's shadow external storage.
 */
package com.mirabex.media;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AudioSaverStreamTest {

    /** The snapshot holds exactly the bytes read: reaching the end of the stream adds nothing. */
    @Test
    public void savesWhatWasReadAndNotTheEndOfStream() throws Exception {
        // Storage is reported as mounted before the saver is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8};
        AudioSaverStream saver = new AudioSaverStream(new ByteArrayInputStream(data), RuntimeEnvironment.getApplication());

        byte[] buffer = new byte[4];
        // Trace over bytes 1 to 8: three bytes, then the single byte 4, then four bytes 5 to 8.
        // After that, every call of each form gets -1.
        assertEquals(3, saver.read(buffer, 0, 3));
        assertEquals(4, saver.read());
        assertEquals(4, saver.read(buffer));
        assertEquals(-1, saver.read());
        assertEquals(-1, saver.read(buffer));
        assertEquals(-1, saver.read(buffer, 0, 3));
        saver.close();

        // The snapshot folder is per package, and exactly one file in it must hold all eight
        // bytes.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "stream-snapshot/"
                + RuntimeEnvironment.getApplication().getPackageName()).listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(data, Files.readAllBytes(saved[0].toPath()));
    }
}
