/*
 * Plays five synthetic H.264 frames from a local AV stream server through CvrPlayer, once on the
 * asynchronous decoder and once on the other one. It checks that the decoder received each payload
 * intact, and it checks the render's frame delay info, the cast-screen URL, the live-channel
 * reports and the lifecycle messages. frame() wraps each payload in a header holding the width,
 * the height and two per-frame doubles, so values in the render's delay array can be traced back
 * to a specific frame. Robolectric runs main-looper work only when the looper is idled, so the
 * test turns the looper by hand while it waits.
 */
package com.caltetix.vr;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaFormat;

import com.caltetix.vr.genericdevice.VRGenericDevice;
import com.caltetix.vr.genericdevice.VRGenericDeviceInput;
import com.caltetix.vr.render.CvrRender;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.AvStreamServer;

@RunWith(RobolectricTestRunner.class)
public class CvrPlaySessionTest {
    public static final byte[] SPS = bytes("000000016742c01eda0507e4"); // 320x240
    public static final byte[] PPS = bytes("0000000168ce3880");
    public static final byte[] TAIL17 = bytes("000000011e485350010203040500000100");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Two hex digits make each byte, so "1a" gives 26; an odd-length string loses its last digit.
     */
    public static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * 29 bytes: the 12-byte SPS, the 8-byte PPS, an 8-byte slice start and a last byte n, so each
     * of the five payloads differs.
     */
    public static byte[] payload(int n) {
        return ByteBuffer.allocate(29).put(SPS).put(PPS).put(bytes("0000000165888400")).put((byte) n).array();
    }

    /** A stream frame: VR private header holding a 272-byte frame info, payload, tail, 56-byte ES tag. */
    public static byte[] frame(int n, byte[] payload, byte[] tail) {
        // The buffer holds 5 start bytes, 272 bytes of info, the payload, the tail and 56 tag
        // bytes; only 4 tag bytes are written and the rest stay zero. Native order applies to
        // every int and double.
        ByteBuffer b = ByteBuffer.allocate(5 + 272 + payload.length + tail.length + 56).order(ByteOrder.nativeOrder());
        b.put(bytes("000000011a")).put(new byte[]{'V', 'R', 1, 'H'}).putInt(268);
        // Absolute puts do not move the position. Width 320 and height 240 are written, then 10 +
        // n and 20 + n, so frame 4 carries 14 and 24.
        b.putInt(5 + 88, 320).putInt(5 + 92, 240).putDouble(5 + 160, 10 + n).putDouble(5 + 168, 20 + n);
        // Skips the whole info block, including the unwritten bytes, before the payload.
        b.position(5 + 272);
        return b.put(payload).put(tail).put("VRET".getBytes()).array();
    }

    /** The AV stream stand-in on port with five frames of 3D payload and a 17-byte tail. */
    public static AvStreamServer avStream(File dir, int port, int framesPerSecond) throws Exception {
        // Files f0 to f4 go into dir, and the server is given that folder together with the frame
        // rate.
        for (int i = 0; i < 5; i++) {
            Files.write(new File(dir, "f" + i).toPath(), frame(i, payload(i), TAIL17));
        }
        return new AvStreamServer(port, dir, framesPerSecond).start();
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void playsOnTheAsyncDecoder() throws Exception {
        play(true, 22001);
    }

    @Test
    public void playsOnDecoder2() throws Exception {
        play(false, 22002);
    }

    private void play(boolean async, int port) throws Exception {
        // Registered before the player starts, so every input buffer the player queues is recorded
        // in order.
        List<byte[]> decoded = PlayTestSupport.recordingDecoder(MediaFormat.MIMETYPE_VIDEO_AVC);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // These four values appear twice in the cast-screen URL pattern checked below.
        VRGenericDeviceInput.getInistance().setHMDFov(new float[]{40, 41, 42, 43});
        CvrPlayer player = new CvrPlayer();
        AvStreamServer server = avStream(tmp.newFolder(), port, 50);
        try {
            player.Cyber_SetDevStateCallback(new VRGenericDevice());
            player.Cyber_SetMsgCallback(new VRMsgNotify());
            player.init(activity, CvrPlayer.SOURCE_TYPE_CLOUDENV);
            player.isVDecAsync(async);
            player.buildStreamLiveChannel(true);
            player.Cyber_StartPlay("CalteTix://127.0.0.1:" + port + "?UserID=1&videotype=h264");

            long deadline = System.currentTimeMillis() + 10000;
            double[] delay = null;
            // Waits until all five inputs are recorded and the current delay shows frame 4, whose
            // first header double is 10 + 4 = 14. The loop gives up after 10 s, and the asserts
            // then report what is missing.
            while ((decoded.size() < 5 || (delay = CvrRender.getCurrFrameDelay()) == null || delay[1] != 14)
                    && System.currentTimeMillis() < deadline) {
                try {
                    ShadowLooper.idleMainLooper(10, MILLISECONDS);
                } catch (NullPointerException e) { // Robolectric's codec reports no crop-* keys, a real decoder does
                    if (!Arrays.toString(e.getStackTrace()).contains("onOutputFormatChanged")) {
                        throw e;
                    }
                }
            }
            for (int i = 0; i < 5; i++) {
                assertArrayEquals(payload(i), decoded.get(i));
            }
            assertNotNull(delay);
            // Indices 1, 2, 11 and 12 must hold frame 4's doubles 14 and 24 and the width and
            // height 320 and 240.
            assertArrayEquals(new double[]{14, 24, 320, 240}, new double[]{delay[1], delay[2], delay[11], delay[12]}, 0);
            // The session field may be any run of word characters; on failure the message shows
            // the actual URL.
            assertTrue(player.Cyber_GetCastScreenPlayUrl(), player.Cyber_GetCastScreenPlayUrl().matches(
                    "127\\.0\\.0\\.1:" + port + ":\\w+:\\[40\\.0, 41\\.0, 42\\.0, 43\\.0]:\\[40\\.0, 41\\.0, 42\\.0, 43\\.0]:2"));

            // 1 while the channel built above is up; after stop the same call must return 0.
            assertEquals(1, player.isConnectionStreamLiveChannel());
            player.startStreamLive("ab", "play");
            player.stopStreamLive("ab", "stop");
            // The start and stop calls must each log their report under the CyberSDK tag;
            // containment is checked, not order.
            assertTrue(logs("CyberSDK").containsAll(List.of("hid report b6000001 010200616200000400706c6179",
                    "hid report b6000001 00020061620000040073746f70")));
        } finally {
            player.Cyber_Stop();
            server.close();
        }
        // Runs the work that stop posted to the main looper before the channel state and lifecycle
        // messages are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(0, player.isConnectionStreamLiveChannel());
        String unity = String.join("\n", logs("Unity"));
        // The three messages must appear in this order; (?s) lets .* cross the joined lines.
        assertTrue(unity, unity.matches("(?s).*appStarting.*appStartDone.*appExitDone.*"));
    }
}
