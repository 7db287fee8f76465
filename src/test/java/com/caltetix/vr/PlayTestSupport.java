/*
 * Gives the play tests three shared helpers: H.264 frames to serve, a decoder registered with
 * ShadowMediaCodec that records each input, and a deadline wait that turns the main looper. Tests
 * register the decoder before starting a player, serve frames from a folder, then call waitFor
 * until the recorded list is long enough. The decoder's list is the link between what the player
 * queues and what the test asserts.
 */
package com.caltetix.vr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the play tests share: frames of the AV stream, the host's decoder, waiting with a deadline. */
public final class PlayTestSupport {
    /**
     * 34 bytes, prepended only to the first frame that frames() builds.
     */
    public static final byte[] SPS_PPS = {0, 0, 0, 1, 103, 100, 0, 32, -84, 43, 64, 32, 2, 13, -128, -120, 0, 0, 31, 64,
            0, 14, -90, 4, 122, 85, 0, 0, 0, 1, 104, -18, 60, -80};

    /** H.264 frames: the first holds SPS, PPS and an IDR slice, the others a slice each; written to dir if given. */
    public static List<byte[]> frames(File dir, byte[] parameterSets, int count) throws Exception {
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // The byte after the start code is 0x65 for frame 0 and 0x41 for the others; byte i
            // makes each frame distinct.
            byte[] slice = {0, 0, 0, 1, (byte) (i == 0 ? 0x65 : 0x41), (byte) 0x88, (byte) i, 7, 7, 7};
            // With SPS_PPS, frame 0 is 34 + 10 = 44 bytes and every other frame is 10.
            ByteBuffer frame = ByteBuffer.allocate((i == 0 ? parameterSets.length : 0) + slice.length);
            if (i == 0) frame.put(parameterSets);
            frames.add(frame.put(slice).array());
            if (dir != null) Files.write(new File(dir, "frame" + i).toPath(), frames.get(i));
        }
        return frames;
    }

    /** Registers the host's decoder for mime; it keeps each input it is given. */
    public static List<byte[]> recordingDecoder(String mime) {
        // Synchronized so that the codec's callback and the test's reads can share the list across
        // threads.
        List<byte[]> input = Collections.synchronizedList(new ArrayList<>());
        // Input and output capacities are both 1 << 21 bytes; the callback copies each input
        // unchanged to the output after recording it.
        ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> {
            byte[] b = new byte[in.remaining()];
            in.get(b);
            input.add(b);
            out.put(b);
        }));
        return input;
    }

    /** Turns the main looper until done holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // done is checked before each turn, so a condition that already holds returns at once; the
        // final assert fails the test if the deadline passed first.
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (NullPointerException e) { // Robolectric's codec reports no crop-* keys, a real decoder does
                if (!Arrays.toString(e.getStackTrace()).contains("onOutputFormatChanged")) throw e;
            }
            // Lets background threads make real progress between looper turns.
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
