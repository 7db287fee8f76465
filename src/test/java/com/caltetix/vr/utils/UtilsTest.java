/*
 * Robolectric tests for the app's utility classes, run on a simulated Android runtime. They check
 * TextBitmap's bitmap life cycle and that a toast requested from a plain worker thread shows up
 * once the main looper is drained. They also check FileUtils copying between files and streams,
 * with its false results on bad input, and that NonBlockHandler runs posted work one item at a
 * time in posting order. Each test builds its own objects, so no state is shared between tests
 * apart from the Robolectric application.
 */
package com.caltetix.vr.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so the copy test's files
     * never leak between runs.
     */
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
        // The pixel is painted red first: after produceTextBitmap its alpha must be 0, which shows
        // the old content was cleared rather than drawn over.
        bitmap.setPixel(10, 10, Color.RED);
        textBitmap.produceTextBitmap("Cloud VR is ready to play");
        assertEquals(Color.WHITE, textBitmap.getPaint().getColor());
        assertEquals(0, Color.alpha(bitmap.getPixel(10, 10)));
        // The local bitmap variable still points at the old bitmap, so this checks that reInit
        // recycles it and that getBitmap then returns a new one 300 pixels wide.
        textBitmap.reInit(300, 50);
        assertTrue(bitmap.isRecycled());
        assertEquals(300, textBitmap.getBitmap().getWidth());
        // getBitmap still returns an object after uninit (no NullPointerException on the next
        // line), and that bitmap must be recycled.
        textBitmap.uninit();
        assertTrue(textBitmap.getBitmap().isRecycled());
    }

    @Test
    public void toastFromAWorkerThread() throws Exception {
        // The worker has no Looper of its own; join makes sure the toast request was made before
        // the main looper is drained.
        Thread worker = new Thread(() -> ToastUtils.worKThreadToast(RuntimeEnvironment.getApplication(), "connected", Toast.LENGTH_SHORT));
        worker.start();
        worker.join();
        // Runs the work still queued on the main looper, so a toast posted there from the worker
        // is shown before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("connected"));
    }

    @Test
    public void copies() throws Exception {
        byte[] data = new byte[5000];
        // The fixed seed gives the same 5000 bytes on every run, so a failure can be reproduced.
        new Random(7).nextBytes(data);
        File src = tmp.newFile("src.bin");
        Files.write(src.toPath(), data);
        // des does not exist yet, so copy has to create it.
        File des = new File(tmp.getRoot(), "des.bin");
        assertTrue(FileUtils.copy(src, des));
        assertArrayEquals(data, Files.readAllBytes(des.toPath()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(FileUtils.copy(new ByteArrayInputStream(data), out));
        assertArrayEquals(data, out.toByteArray());

        // Bad input gives false rather than an exception: a missing source file, a null source
        // with a File target, and a null output stream.
        assertFalse(FileUtils.copy(new File(tmp.getRoot(), "missing"), des));
        assertFalse(FileUtils.copy(null, des));
        assertFalse(FileUtils.copy(new ByteArrayInputStream(data), null));
    }

    @Test
    public void nonBlockHandlerRunsPostsOneAtATimeInOrder() throws Exception {
        // The HandlerThread gives a looper that dispatches on its own thread, separate from the
        // test thread that posts and waits.
        HandlerThread thread = new HandlerThread("posts");
        thread.start();
        NonBlockHandler handler = new NonBlockHandler(thread.getLooper());
        // ran is written on the looper thread and read here, hence the synchronized list; running
        // counts how many posts are executing at that moment.
        List<Integer> ran = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger running = new AtomicInteger();
        List<Integer> expected = new ArrayList<>();
        for (int round = 0; round < 20; round++) {
            // The looper waits until the round's posts are queued, then dispatches them back to back.
            CountDownLatch posted = new CountDownLatch(1);
            new Handler(thread.getLooper()).post(() -> {
                // The checked InterruptedException is wrapped because a Runnable lambda cannot
                // throw it.
                try {
                    posted.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            });
            for (int i = 0; i < 20; i++) {
                // n is the post's index across all rounds: round 3, post 5 gives n = 65, so
                // expected ends as 0 to 399.
                int n = expected.size();
                expected.add(n);
                handler.post(() -> {
                    // A post that starts while another is still running records -n instead of n.
                    // The 1 ms sleep widens the window in which such an overlap could happen.
                    ran.add(running.incrementAndGet() == 1 ? n : -n);
                    SystemClock.sleep(1);
                    running.decrementAndGet();
                });
            }
            posted.countDown();
            // Waits at most 2 s for the round to finish before queuing the next; on timeout ran
            // stays short and the final assertion fails.
            long deadline = System.currentTimeMillis() + 2000;
            while (ran.size() < expected.size() && System.currentTimeMillis() < deadline) {
                Thread.sleep(1);
            }
        }
        thread.quit();
        // Equal lists mean every post ran, in posting order, and none ran alongside another.
        assertEquals(expected, ran);
    }
}
