package com.caltetix.vr.utils;

import static org.junit.Assert.assertArrayEquals;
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
import org.robolectric.annotation.GraphicsMode;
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

    private static int textPixels(Bitmap bitmap) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                if (Color.alpha(p) > 0 && Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) > 200) n++;
            }
        }
        return n;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textBitmap() {
        TextBitmap textBitmap = new TextBitmap();
        textBitmap.init(200, 100);
        textBitmap.produceTextBitmap("Cloud VR is ready to play");
        assertTrue(textPixels(textBitmap.getBitmap()) > 50);
        textBitmap.produceTextBitmap(" ");
        assertTrue(textPixels(textBitmap.getBitmap()) == 0);
        textBitmap.uninit();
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
