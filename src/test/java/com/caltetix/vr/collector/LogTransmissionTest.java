/*
 * Tests LogTransmission's uploads to a local upload server on port 27610: a full play session,
 * runtime-info batches at several upload levels, and runtime-status uploads tied to the server
 * session. The server keeps each upload as a path, a space and a JSON body, which record() parses.
 * The singleton is shared by all tests, so setUp points it at the server and tearDown resets its
 * URL, session and level and the static cast address.
 */
package com.caltetix.vr.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.MediaFormat;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;

import com.caltetix.vr.CvrPlaySessionTest;
import com.caltetix.vr.CvrPlayer;
import com.caltetix.vr.PlayTestSupport;
import com.caltetix.vr.VRMsgNotify;
import com.caltetix.vr.render.CvrNotify;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import standin.AvStreamServer;
import standin.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class LogTransmissionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The same singleton instance serves every test, which is why tearDown restores its state.
     */
    private final LogTransmission log = LogTransmission.getSingleLogTransmission();
    private UploadServer server;

    @Before
    public void setUp() throws Exception {
        server = new UploadServer(27610).start();
        log.setUrl("http://127.0.0.1:27610/stats");
    }

    @After
    public void tearDown() {
        server.close();
        log.setUrl(null);
        log.setServerSession(null);
        log.setUploadLevel(1);
        CvrPlayer.mCastScreenServerUrl = null;
    }

    /**
     * Polls every 20 ms for up to 5 s, then asserts that the size was reached and shows the
     * uploads on failure.
     */
    static void await(List<String> list, int size) {
        long deadline = System.currentTimeMillis() + 5000;
        while (list.size() < size && System.currentTimeMillis() < deadline) {
            SystemClock.sleep(20);
        }
        assertTrue("uploads " + list, list.size() >= size);
    }

    /**
     * Drops the path up to the first space: "/stats/x {\"a\":1}" gives the object {"a":1}.
     */
    static JSONObject record(String upload) throws Exception {
        return new JSONObject(upload.substring(upload.indexOf(' ') + 1));
    }

    /**
     * Every sample has FulshTime 3, CompletTime 12 and TerminalTime 20, so the level-1 values
     * become 9 and 17.
     */
    private static CvrRuntimeDelay sample(double buffering) {
        CvrRuntimeDelay delay = new CvrRuntimeDelay();
        delay.Buffering = buffering;
        delay.FulshTime = 3;
        delay.CompletTime = 12;
        delay.TerminalTime = 20;
        return delay;
    }

    @Test
    public void session() throws Exception {
        PlayTestSupport.recordingDecoder(MediaFormat.MIMETYPE_VIDEO_AVC);
        // 2 frames per second gives the 500 ms gap the display-fault check looks for.
        AvStreamServer av = CvrPlaySessionTest.avStream(tmp.newFolder(), 27611, 2); // 500 ms between frames
        CvrPlayer player = new CvrPlayer();
        JSONObject data;
        String session;
        try {
            player.Cyber_SetMsgCallback(new VRMsgNotify());
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // Robolectric's first wifi look-up takes long enough for the loopback SDK to report its address in the
            // middle of status 1, which then clears the session; a device's is quick.
            ((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            player.init(activity, CvrPlayer.SOURCE_TYPE_CLOUDENV);
            player.isVDecAsync(false);
            player.setAppName("app1");
            // Upload level 1 with the server's URL, which is why the first runtime info looked for
            // has level "info".
            player.logTransmissionEnable(1, "http://127.0.0.1:27610/stats");
            player.Cyber_StartPlay("CalteTix://127.0.0.1:27611?UserID=1&videotype=h264");
            data = record(awaitUpload("\"level\":\"info\"")).getJSONArray("data").getJSONObject(0);
            // The third colon-separated field of host:port:session, the same value the uploads
            // must carry.
            session = CvrPlayer.mCastScreenServerUrl.split(":")[2];
            // The renderer reports each gap over 200 ms as a display fault: status 10, the frames' times. The first
            // frame may be shown late, so the stream's 500 ms gap is looked for (less some scheduling).
            JSONObject stall = record(awaitUpload("/stats/UploadDisplayAbnormal ",
                    r -> r.optLong("EndTime") - r.optLong("StartTime") >= 400));
            assertEquals(10, stall.getInt("Status"));
            assertEquals(session, stall.getString("Session"));
        } finally {
            player.Cyber_Stop();
            av.close();
        }
        // Status 4 follows the stop; the search covers every upload received, so the earlier
        // status 1 is still found afterwards.
        awaitUpload("/stats/UploadRuntimeStatus {\"Status\":4,");
        JSONObject start = record(awaitUpload("/stats/UploadRuntimeStatus {\"Status\":1,"));
        assertEquals("app1", start.getJSONObject("StartData").getString("AppName"));
        assertEquals(Build.SERIAL, start.getJSONObject("StartData").getString("DeviceID"));
        assertEquals(session, data.getString("Session"));
        assertEquals("app1", data.getString("AppName"));
        // The second's samples come from the shown frames' info: Buffering 10 + n, DecodingTime 20 + n.
        double buffering = data.getDouble("Buffering");
        // Frames 0 to 4 carry Buffering 10 to 14, so a shown frame's value falls in that range and
        // DecodingTime is 10 more.
        assertTrue(data.toString(), buffering >= 10 && buffering <= 14);
        assertEquals(buffering + 10, data.getDouble("DecodingTime"), 0.001);
    }

    private String awaitUpload(String text) throws Exception {
        return awaitUpload(text, record -> true);
    }

    /** The first upload holding text whose record passes which, turning the main looper while waiting. */
    private String awaitUpload(String text, Predicate<JSONObject> which) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (String upload : server.uploads) {
                if (upload.contains(text) && which.test(record(upload))) {
                    return upload;
                }
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        throw new AssertionError(text + " not in " + server.uploads);
    }

    @Test
    public void runtimeInfoByLevel() throws Exception {
        // Samples are taken only while a session is set.
        log.setServerSession("s1");
        UploadFrameDelayTask task = new UploadFrameDelayTask();
        task.add(sample(10));
        task.add(sample(20));
        task.add(sample(30));
        // task is a thread; the finally block interrupts it and waits up to 3 s for it to end.
        task.start();
        try {
            // Level 1: the average, FulshTime taken off CompletTime and TerminalTime of every sample.
            await(server.uploads, 1);
            assertTrue(server.uploads.get(0).startsWith("/stats/runtimeInfo "));
            JSONObject info = record(server.uploads.get(0));
            JSONObject data = info.getJSONArray("data").getJSONObject(0);
            assertEquals("info", info.getString("level"));
            // Averages of 10, 20 and 30 give 20; CompletTime 12 − 3 = 9 and TerminalTime 20 − 3 =
            // 17.
            assertEquals("20.0000", data.getString("Buffering"));
            assertEquals("9.0000", data.getString("CompletTime"));
            assertEquals("17.0000", data.getString("TerminalTime"));
            assertEquals("s1", data.getString("Session"));
            assertFalse(data.has("FulshTime") || data.has("FrameTimestamp") || data.has("SendStartTime"));

            // Level 110: the newest sample as it is (one batch: without a session nothing is taken meanwhile).
            log.setServerSession(null);
            log.setUploadLevel(110);
            task.add(sample(40));
            task.add(sample(50));
            log.setServerSession("s1");
            JSONObject debug = record(awaitUpload("\"level\":\"debug\""));
            data = debug.getJSONArray("data").getJSONObject(0);
            assertEquals("debug", debug.getString("level"));
            // Only the newest sample, 50, is sent; FulshTime is kept and CompletTime is not
            // reduced.
            assertEquals("50.0000", data.getString("Buffering"));
            assertEquals("12.0000", data.getString("CompletTime"));
            assertEquals("3.0000", data.getString("FulshTime"));

            // Another level sends nothing for its samples; the second after that has none.
            log.setUploadLevel(7);
            task.add(sample(60));
            // Waits for exactly one more upload; it must be the runTimeStatus report and must not
            // contain the 60 sample.
            await(server.uploads, server.uploads.size() + 1);
            assertFalse(server.uploads.toString(), server.uploads.toString().contains("60.0000"));
            JSONObject status = record(server.uploads.get(server.uploads.size() - 1));
            assertEquals("runTimeStatus", status.getString("level"));
            assertEquals("s1", status.getJSONArray("data").getJSONObject(0).getString("Session"));
        } finally {
            task.interrupt();
            task.join(3000);
        }
    }

    @Test
    public void serverSessionFromCastAddress() throws Exception {
        // Status 4 needs a server session.
        log.uploadRuntimeStatus(4);
        // Status 1 takes server IP and session from the cast-screen address; a shorter one gives none.
        CvrPlayer.mCastScreenServerUrl = "127.0.0.1:27101";
        log.uploadRuntimeStatus(1);
        await(server.uploads, 1);
        assertNull(log.getServerSession());
        assertTrue(server.uploads.get(0).startsWith("/stats/UploadRuntimeStatus "));
        assertEquals(1, record(server.uploads.get(0)).getInt("Status"));

        // The full address sets the server IP to host:port and the session to its third field.
        new CvrNotify().cyberAddressNotify("127.0.0.1:27101:sess9");
        assertEquals("127.0.0.1:27101", log.getServerIP());
        assertEquals("sess9", log.getServerSession());
        log.uploadRuntimeStatus(1);
        await(server.uploads, 2);
        JSONObject start = record(server.uploads.get(1));
        assertEquals("sess9", start.getString("Session"));
        assertEquals("127.0.0.1:27101", start.getJSONObject("StartData").getString("ServerIP"));

        // Status 4 uploads and clears the session, so the second status 4 sends nothing; the 300
        // ms wait and the unchanged count of 3 check this.
        log.uploadRuntimeStatus(4);
        await(server.uploads, 3);
        assertEquals(4, record(server.uploads.get(2)).getInt("Status"));
        assertNull(log.getServerSession());
        log.uploadRuntimeStatus(4);
        SystemClock.sleep(300);
        assertEquals(3, server.uploads.size());
    }
}
