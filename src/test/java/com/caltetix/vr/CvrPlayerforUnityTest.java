package com.caltetix.vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.AvStreamServer;

@RunWith(RobolectricTestRunner.class)
public class CvrPlayerforUnityTest {
    static final byte[] SPS_PPS = {0, 0, 0, 1, 103, 100, 0, 32, -84, 43, 64, 32, 2, 13, -128, -120, 0, 0, 31, 64, 0, 14, -90, 4, 122, 85,
            0, 0, 0, 1, 104, -18, 60, -80};

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Frames of the AV stream: the first holds SPS, PPS and an IDR slice, the others a slice each. */
    static List<byte[]> writeFrames(File dir, int count) throws Exception {
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            byte[] slice = {0, 0, 0, 1, (byte) (i == 0 ? 0x65 : 0x41), (byte) 0x88, (byte) i, 7, 7, 7};
            ByteBuffer frame = ByteBuffer.allocate((i == 0 ? SPS_PPS.length : 0) + slice.length);
            if (i == 0) frame.put(SPS_PPS);
            frames.add(frame.put(slice).array());
            Files.write(new File(dir, "frame" + i).toPath(), frames.get(i));
        }
        return frames;
    }

    /** Registers the host's H.264 decoder; it keeps what it is given. */
    static List<byte[]> recordingDecoder(String mime) {
        List<byte[]> input = Collections.synchronizedList(new ArrayList<>());
        ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> {
            byte[] b = new byte[in.remaining()];
            in.get(b);
            input.add(b);
            out.put(b);
        }));
        return input;
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void playsTestModelSourceFromTheAvStream() throws Exception {
        List<byte[]> frames = writeFrames(tmp.getRoot(), 3);
        List<byte[]> decoded = recordingDecoder("video/avc");
        AvStreamServer server = new AvStreamServer(23010, tmp.getRoot(), 50).start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CvrPlayerforUnity player = new CvrPlayerforUnity();
        try {
            player.init(activity, CvrPlayerforUnity.SOURCE_TYPE_TESTENV, "Pico", "Neo 2");
            player.Cyber_ControlerEnable(1);
            player.Cyber_StartPlay("127.0.0.1:" + server.getPort());
            waitFor(() -> decoded.size() >= 3);
            for (int i = 0; i < 3; i++) assertArrayEquals(frames.get(i), decoded.get(i));
            assertFalse(player.Cyber_DispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
            assertNull(player.Cyber_GetCastScreenPlayUrl());
        } finally {
            player.Cyber_Stop();
            server.close();
        }
    }
}
