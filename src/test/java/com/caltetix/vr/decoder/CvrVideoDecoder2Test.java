package com.caltetix.vr.decoder;

import static com.caltetix.vr.CvrPlaySessionTest.TAIL17;
import static com.caltetix.vr.CvrPlaySessionTest.bytes;
import static com.caltetix.vr.CvrPlaySessionTest.frame;
import static com.caltetix.vr.CvrPlaySessionTest.payload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.caltetix.vr.dsource.CloudDataSource;
import com.cloud.cyber.vr.CvrPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedList;

@RunWith(RobolectricTestRunner.class)
public class CvrVideoDecoder2Test {
    private final LinkedList<byte[]> frames = new LinkedList<>();
    private final byte[] buf = new byte[1 << 16];
    private final byte[] info = new byte[512];

    private int[] next(byte[] frame, boolean removeTail, CvrVideoDecoder2 decoder) {
        frames.add(frame);
        return decoder.getVideoData(removeTail, buf, info);
    }

    private static byte[] withInfoLength(int len) {
        byte[] f = frame(0, payload(0), new byte[0]);
        f[9] = (byte) len;
        f[10] = (byte) (len >> 8);
        f[11] = (byte) (len >> 16);
        f[12] = (byte) (len >> 24);
        return f;
    }

    @Test
    public void takesOffPrivateHeaderAndSpecialTailsAndDropsBadHeaders() {
        CvrVideoDecoder2 decoder = new CvrVideoDecoder2(new CloudDataSource(new CvrPlayer() {
            @Override
            public int GetVideoFrameEx(byte[] b) {
                byte[] f = frames.poll();
                System.arraycopy(f, 0, b, 0, f.length);
                return f.length;
            }
        }));
        byte[] p = payload(3);
        byte[] tail18 = bytes("000000011e48535001020304050600000100");
        byte[] f = frame(3, p, TAIL17);
        assertArrayEquals(new int[]{p.length, 272}, next(f, true, decoder));
        assertArrayEquals(p, Arrays.copyOf(buf, p.length));
        assertArrayEquals(Arrays.copyOfRange(f, 5, 5 + 272), Arrays.copyOf(info, 272));
        assertArrayEquals(new int[]{p.length, 272}, next(frame(3, p, tail18), true, decoder));
        assertArrayEquals(new int[]{p.length + 17, 272}, next(f, false, decoder));
        // 2D frame: no private header
        assertArrayEquals(new int[]{p.length, 0}, next(Arrays.copyOf(p, p.length + 56), true, decoder));
        // frame info longer than 512, longer than the frame, negative; no start code
        assertNull(next(withInfoLength(509), true, decoder));
        assertNull(next(withInfoLength(400), true, decoder));
        assertNull(next(withInfoLength(-8), true, decoder));
        assertNull(next(Arrays.copyOfRange(f, 1, f.length), true, decoder));
        decoder.release();
    }
}
