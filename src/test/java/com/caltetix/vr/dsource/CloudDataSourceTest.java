package com.caltetix.vr.dsource;

import static com.caltetix.vr.CvrPlaySessionTest.PPS;
import static com.caltetix.vr.CvrPlaySessionTest.SPS;
import static com.caltetix.vr.CvrPlaySessionTest.TAIL17;
import static com.caltetix.vr.CvrPlaySessionTest.bytes;
import static com.caltetix.vr.CvrPlaySessionTest.frame;
import static com.caltetix.vr.CvrPlaySessionTest.payload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.media.MediaFormat;

import com.caltetix.vr.render.CvrNotify;
import com.cloud.cyber.vr.CvrPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import standin.AvStreamServer;

@RunWith(RobolectricTestRunner.class)
public class CloudDataSourceTest {
    /**
     * H.265 parameter sets, each behind a four-byte start code, used both to build the test frame
     * and to check csd-0.
     */
    private static final byte[] VPS = bytes("0000000140010c01");
    private static final byte[] SPS265 = bytes("0000000142010101600000030090000003000003003ca00a080f14"); // 320x240
    private static final byte[] PPS265 = bytes("000000014401c172");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] concat(byte[]... parts) {
        // Sized to the sum of the part lengths, so the backing array is exactly the parts end to
        // end.
        ByteBuffer b = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        Arrays.stream(parts).forEach(b::put);
        return b.array();
    }

    private MediaFormat formatOf(String videoType, byte[] frame, int port) throws Exception {
        File dir = tmp.newFolder();
        Files.write(new File(dir, "f0").toPath(), frame);
        AvStreamServer server = new AvStreamServer(port, dir, 50).start();
        CloudDataSource source = new CloudDataSource(CvrPlayer.GetInstance(null, 0));
        try {
            // No format before anything was opened.
            assertNull(source.GetVideoFormat());
            source.open("CalteTix://127.0.0.1:" + port + "?UserID=1&videotype=" + videoType);
            source.start();
            long deadline = System.currentTimeMillis() + 5000;
            // Reads until the first frame arrives or 5 s pass; the format comes from that frame.
            while (source.GetVideoFrameExt(new byte[1 << 16]) == 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(5);
            }
            return source.GetVideoFormat();
        } finally {
            // Stops the source before closing the server, also when an assertion fails.
            source.stop();
            server.close();
        }
    }

    private static byte[] csd(MediaFormat format, String key) {
        // Copies the bytes from the buffer's position to its limit.
        ByteBuffer b = format.getByteBuffer(key);
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        return bytes;
    }

    @Test
    public void videoFormatFromParameterSets() throws Exception {
        // Each call uses its own port for its server.
        MediaFormat avc = formatOf("h264", frame(0, payload(0), new byte[0]), 22011);
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, avc.getString(MediaFormat.KEY_MIME));
        assertArrayEquals(SPS, csd(avc, "csd-0"));
        assertArrayEquals(PPS, csd(avc, "csd-1"));
        assertEquals(320, avc.getInteger(MediaFormat.KEY_WIDTH));

        byte[] hevcFrame = frame(0, concat(VPS, SPS265, PPS265, bytes("00000001260188")), new byte[0]);
        MediaFormat hevc = formatOf("h265", hevcFrame, 22012);
        assertEquals("video/hevc", hevc.getString(MediaFormat.KEY_MIME));
        // For H.265 all three parameter sets go together into csd-0, with their start codes, and
        // there is no csd-1.
        assertArrayEquals(concat(VPS, SPS265, PPS265), csd(hevc, "csd-0"));
        assertFalse(hevc.containsKey("csd-1"));
        assertEquals(240, hevc.getInteger(MediaFormat.KEY_HEIGHT));
    }

    @Test
    public void mediaBufferProxyFindsEsTagAndFrameInfo() {
        // A one-element array, so the stub reads whichever frame the test last put there.
        byte[][] next = new byte[1][];
        CloudDataSource source = new CloudDataSource(new CvrPlayer() {
            @Override
            public int GetVideoFrameEx(byte[] b) {
                System.arraycopy(next[0], 0, b, 0, next[0].length);
                return next[0].length;
            }
        });
        MediaBufferProxy proxy = new MediaBufferProxy(MediaBufferProxy.MediaBufferType.Video, source);
        next[0] = frame(2, payload(2), TAIL17);
        ByteBuffer.wrap(next[0]).order(java.nio.ByteOrder.nativeOrder()).putLong(5 + 256, 1); // separated eyes
        proxy.Pull();
        assertNotNull(proxy.getEsTag());
        MediaBufferProxy.VRFrameInfo info = proxy.getFrameInfo();
        assertEquals(272, info.getFrameInfoLength());
        assertEquals(320, info.getFrameWidth());
        assertEquals(240, info.getFrameHeight());
        assertEquals(12, info.getDecodeStartTime(), 0);
        assertEquals(1, info.getFrameEyeType());

        next[0] = Arrays.copyOfRange(next[0], 5, next[0].length - 4); // "VR?H" first, no "VRET"
        proxy.Pull();
        // Without VRET the ES tag is not found, yet the frame info still is.
        assertNull(proxy.getEsTag());
        assertEquals(320, proxy.getFrameInfo().getFrameWidth());
        next[0] = payload(0);
        proxy.Pull();
        // A bare payload yields no frame info.
        assertNull(proxy.getFrameInfo());

        // A tag found by its end: 56 bytes ending in its length and "VRET".
        byte[] tagged = new byte[100];
        // 1234 goes to offset 28, which is offset 24 of a tag starting at 4; 56 goes to offset 52,
        // the last int before VRET at 56 to 59.
        ByteBuffer b = ByteBuffer.wrap(tagged).order(java.nio.ByteOrder.nativeOrder()).putInt(4 + 24, 1234).putInt(52, 56);
        b.position(56);
        b.put("VRET".getBytes());
        // With a length of 60 the data ends right after VRET, so the 56-byte tag runs from 4 to 59
        // and the 40 bytes after 60 are ignored.
        MediaBufferProxy.VREsTag tag = MediaBufferProxy.findVREsTag(tagged, 60);
        assertNotNull(tag);
        assertEquals(1234, tag.getPkgSize());
    }

    @Test
    public void serverAddressOnASourceOfAnExistingPlayer() {
        CloudDataSource source = new CloudDataSource(new CvrPlayer());
        // The notification comes after the source exists, yet the source reads the address from
        // it.
        new CvrNotify().cyberAddressNotify("127.0.0.1:8003:s1");
        assertEquals("127.0.0.1", source.getServerAddress());
        assertEquals(2, source.getConnecDesktop());
    }

    @Test
    public void audioFrameLosesItsAdtsHeader() {
        byte[] adts = bytes("fff15080022ffc21001c");
        CloudDataSource source = new CloudDataSource(new CvrPlayer() {
            @Override
            public int GetAudioFrame(byte[] b) {
                System.arraycopy(adts, 0, b, 0, adts.length);
                return adts.length;
            }
        });
        byte[] out = new byte[16];
        // The 7-byte header is cut: of 10 bytes, 3 are returned, bytes 7 to 9.
        assertEquals(3, source.GetAudioFrame(out));
        assertArrayEquals(Arrays.copyOfRange(adts, 7, 10), Arrays.copyOf(out, 3));
    }
}
