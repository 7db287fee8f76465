package com.caltetix.vr.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Toast;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /*
     * Robolectric's default (legacy) graphics draw no glyphs, and its native graphics have no
     * Linux Arm library: what stays observable is the white paint and the bitmap wiped to
     * transparent before each text, so no earlier text shows through.
     */
    @Test
    public void textBitmap() {
        TextBitmap textBitmap = new TextBitmap();
        textBitmap.init(200, 100);
        Bitmap bitmap = textBitmap.getBitmap();
        bitmap.setPixel(10, 10, Color.RED);
        textBitmap.produceTextBitmap("Cloud VR is ready to play");
        assertEquals(Color.WHITE, textBitmap.getPaint().getColor());
        assertEquals(0, Color.alpha(bitmap.getPixel(10, 10)));
        textBitmap.reInit(300, 50);
        assertTrue(bitmap.isRecycled());
        assertEquals(300, textBitmap.getBitmap().getWidth());
        textBitmap.uninit();
        assertTrue(textBitmap.getBitmap().isRecycled());
    }

    @Test
    public void toastFromAWorkerThread() throws Exception {
        Thread worker = new Thread(() -> ToastUtils.worKThreadToast(RuntimeEnvironment.getApplication(), "connected", Toast.LENGTH_SHORT));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("connected"));
    }

    @Test
    public void copies() throws Exception {
        byte[] data = new byte[5000];
        new Random(7).nextBytes(data);
        File src = tmp.newFile("src.bin");
        Files.write(src.toPath(), data);
        File des = new File(tmp.getRoot(), "des.bin");
        assertTrue(FileUtils.copy(src, des));
        assertArrayEquals(data, Files.readAllBytes(des.toPath()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(FileUtils.copy(new ByteArrayInputStream(data), out));
        assertArrayEquals(data, out.toByteArray());

        assertFalse(FileUtils.copy(new File(tmp.getRoot(), "missing"), des));
        assertFalse(FileUtils.copy(null, des));
        assertFalse(FileUtils.copy(new ByteArrayInputStream(data), null));
    }
}
