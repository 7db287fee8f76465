/*
 * Runs CvrPlayer's direct-connect source against an AvStreamServer and loopback sockets. A started
 * player must connect, decode the served frames in order, report connection state 1 while playing
 * and 0 after Cyber_Stop, and report status JSON through the message callback. A port with no
 * listener must instead give a networkException system status. openedUrl reads the URL the source
 * opened back from the "URL " log line, which shows how a short address is completed. The sixth
 * URL field chooses the decoder MIME type.
 */
package com.caltetix.vr.dsource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;

import com.caltetix.vr.CvrPlayer;
import com.caltetix.vr.PlayTestSupport;
import com.caltetix.vr.render.CVRMsgNotify;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AvStreamServer;

@RunWith(RobolectricTestRunner.class)
public class DirectConnectSourceTest {
    /**
     * Parameter sets handed to PlayTestSupport.frames in place of SPS_PPS, so the generated frame
     * suits the "video/hevc" recording decoder used below.
     */
    static final byte[] H265_PARAMETER_SETS = {0, 0, 0, 1, 64, 1, 12, 1, -1, -1, 33, 64, 0, 0, 3, 0, 0, 3, 0, 0, 3, 0, 0, 3, 0,
            120, -84, 9, 0, 0, 0, 1, 66, 1, 1, 33, 64, 0, 0, 3, 0, 0, 3, 0, 0, 3, 0, 0, 3, 0, 120, -96, 2, 0, -128, 32, 22, 90, -46,
            -112, -106, 75, -116, 4, 4, 0, 0, 3, 0, 4, 0, 0, 3, 0, -16, 32, 0, 0, 0, 1, 68, 1, -64, -9, -64, -52, -112};

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Copy-on-write lists, because the player's callbacks add entries while the test thread polls
     * them in waitFor.
     */
    final List<String> appStatus = new CopyOnWriteArrayList<>();
    final List<String> sysStatus = new CopyOnWriteArrayList<>();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Sets the message callback before init(activity, sourceType), so every app and system status
     * of the session lands in appStatus or sysStatus; dialogs are ignored.
     */
    CvrPlayer player(int sourceType) {
        CvrPlayer player = new CvrPlayer();
        player.Cyber_SetMsgCallback(new CVRMsgNotify() {
            public void appStatusCallback(String json) { appStatus.add(json); }
            public void systemStatusCallback(String json) { sysStatus.add(json); }
            public void simpleShowDialog(String title) { }
        });
        player.init(activity, sourceType);
        return player;
    }

    @Test
    public void playsTheStreamOnLoopbackAndReportsARefusedConnection() throws Exception {
        List<byte[]> frames = PlayTestSupport.frames(tmp.getRoot(), PlayTestSupport.SPS_PPS, 3);
        List<byte[]> decoded = PlayTestSupport.recordingDecoder("video/avc");
        // Serves the frame files that PlayTestSupport.frames wrote into the temporary root.
        AvStreamServer server = new AvStreamServer(23020, tmp.getRoot(), 50).start();
        CvrPlayer player = player(CvrPlayer.SOURCE_TYPE_TESTENV);
        try {
            player.Cyber_StartPlay("127.0.0.1:" + server.getPort() + ":1");
            PlayTestSupport.waitFor(() -> decoded.size() >= 3);
            // Each decoded frame must match its source byte for byte and in order, which shows
            // that no frame was split, merged or reordered.
            for (int i = 0; i < 3; i++) assertArrayEquals(frames.get(i), decoded.get(i));
            // appStartDone is the status that CvrNotify sends for SDK code 0x10000001, as
            // CvrNotifyTest checks.
            assertTrue(appStatus.get(0).contains("appStartDone"));
            assertEquals(1, player.getSourceConntionStatus());
        } finally {
            player.Cyber_Stop();
            server.close();
        }
        assertEquals(0, player.getSourceConntionStatus());

        // A second session on port 23021, where no server is started, so the connection is
        // refused.
        player = player(CvrPlayer.SOURCE_TYPE_CLOUD_BRANCH_ENV);
        player.Cyber_StartPlay("127.0.0.1:23021:1");
        PlayTestSupport.waitFor(() -> !sysStatus.isEmpty());
        player.Cyber_Stop();
        // The JSON itself is passed as the assertion message, so a failure shows what was actually
        // reported.
        assertTrue(sysStatus.get(0), sysStatus.get(0).contains("\"systemStatus\":\"networkException\""));
    }

    @Test
    public void noVideoFormatForAnotherStreamType() {
        DirectConnectSource source = new DirectConnectSource();
        source.open("127.0.0.1:23024:1:0:0:4"); // nothing listens there; the sixth field sets the type
        // The type field 4 gives no video format, while 3 plays as H.265 further down.
        assertNull(source.GetVideoFormat());
    }

    /** Starts a session on url and gives the URL that the direct source opened. */
    String openedUrl(String url) throws Exception {
        ShadowLog.clear();
        CvrPlayer player = player(CvrPlayer.SOURCE_TYPE_TESTENV);
        try {
            player.Cyber_StartPlay(url);
            // Waits until the direct source logs its opened URL; substring(4) then drops the "URL
            // " prefix. The finally block stops the player even if waitFor times out.
            PlayTestSupport.waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("URL ")));
            return ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("URL ")).findFirst().get().msg.substring(4);
        } finally {
            player.Cyber_Stop();
        }
    }

    @Test
    public void startPlayCompletesDirectUrls() throws Exception {
        // A real listener on 13201 with a backlog of 1. The 5 s accept timeout makes the test fail
        // rather than hang if the source never connects.
        try (ServerSocket defaultPort = new ServerSocket(13201, 1, InetAddress.getLoopbackAddress())) {
            defaultPort.setSoTimeout(5000);
            // A bare host is completed with port 13201 and the field 1.
            assertEquals("127.0.0.1:13201:1", openedUrl("127.0.0.1"));
            try (Socket connected = defaultPort.accept()) {
                assertTrue(connected.isConnected());
            }
        }
        // No server is started on 23022; only the logged URL is checked. A URL without a user ID
        // gets "&UserID=" plus Build.SERIAL, and one that already has OperateUserID is kept as
        // given.
        assertEquals("127.0.0.1:23022:1&UserID=" + Build.SERIAL, openedUrl("127.0.0.1:23022:1"));
        assertEquals("127.0.0.1:23022:1&OperateUserID=u7", openedUrl("127.0.0.1:23022:1&OperateUserID=u7"));

        // The sixth field sets the stream type: 3 plays the stream as H.265.
        File dir = tmp.newFolder();
        List<byte[]> frames = PlayTestSupport.frames(dir, H265_PARAMETER_SETS, 1);
        List<byte[]> decoded = PlayTestSupport.recordingDecoder("video/hevc");
        AvStreamServer server = new AvStreamServer(23023, dir, 50).start();
        CvrPlayer player = player(CvrPlayer.SOURCE_TYPE_TESTENV);
        try {
            player.Cyber_StartPlay("127.0.0.1:23023:1:0:0:3");
            PlayTestSupport.waitFor(() -> decoded.size() >= 1);
            assertArrayEquals(frames.get(0), decoded.get(0));
        } finally {
            player.Cyber_Stop();
            server.close();
        }
    }
}
