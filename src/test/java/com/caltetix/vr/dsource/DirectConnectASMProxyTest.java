package com.caltetix.vr.dsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaFormat;
import android.os.SystemClock;

import com.caltetix.vr.CvrPlaySessionTest;
import com.caltetix.vr.CvrPlayer;
import com.caltetix.vr.PlayTestSupport;
import com.caltetix.vr.VRMsgNotify;
import com.caltetix.vr.render.CvrNotify;
import com.caltetix.vr.render.CvrRender;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;


import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import standin.AsmServer;
import standin.AvStreamServer;

@RunWith(RobolectricTestRunner.class)
public class DirectConnectASMProxyTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CvrNotify.SetMsgNotifyListenner(new VRMsgNotify());
    }

    @After
    public void tearDown() {
        CvrNotify.SetMsgNotifyListenner(null);
    }

    /** What reached Unity, waiting up to ms for at least size messages. */
    static List<String> unity(int size, long ms) {
        long deadline = System.currentTimeMillis() + ms;
        // Polls every 20 ms until there are size messages or the deadline passes, then asserts at
        // least size; more may be returned.
        while (ShadowLog.getLogsForTag("Unity").size() < size && System.currentTimeMillis() < deadline) {
            SystemClock.sleep(20);
        }
        List<String> got = ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.toList());
        assertTrue("got " + got, got.size() >= size);
        return got;
    }

    @Test
    public void session() throws Exception {
        PlayTestSupport.recordingDecoder(MediaFormat.MIMETYPE_VIDEO_AVC);
        AvStreamServer av = CvrPlaySessionTest.avStream(tmp.newFolder(), 27101, 50);
        // The ASM port is 13501 + desktopId: 13900 gives 27401.
        AsmServer asm = new AsmServer(27401).start();
        CvrPlayer player = new CvrPlayer();
        long deadline = System.currentTimeMillis() + 10000;
        try {
            player.Cyber_SetMsgCallback(new VRMsgNotify());
            player.init(activity, CvrPlayer.SOURCE_TYPE_CLOUDENV);
            // Synchronous video decoding for this session.
            player.isVDecAsync(false);
            player.Cyber_StartPlay("ASM?IP=127.0.0.1&desktopId=13900&UserID=u1&videotype=h264");
            // Runs the main looper until the server has seen ReqConnec and ReqStartGame and
            // CvrRender reports a frame delay.
            while ((asm.requests.size() < 2 || CvrRender.getCurrFrameDelay() == null) && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            }
        } finally {
            player.Cyber_Stop();
            // Close goes out on a worker while the stop returns.
            while (asm.requests.size() < 3 && System.currentTimeMillis() < deadline) {
                SystemClock.sleep(20);
            }
            asm.close();
            av.close();
        }
        String params = "UserID=u1&videotype=h264&Bitrate=60000";
        // Bitrate=60000 is added when the URL gives none; IP and desktopId are not passed on, and
        // Close carries no parameters.
        assertEquals(List.of("ReqConnec " + params, "ReqStartGame " + params, "Close "), asm.requests);
        // The source started once ConnecReady came; the game start was asked at the first frame.
        String unity = String.join("\n", unity(3, 1000));
        assertTrue(unity, unity.matches("(?s).*appStarting.*appStartDone.*appExitDone.*"));

        // The next session on this player has no ASM URL: it plays the URL it is given.
        AvStreamServer direct = CvrPlaySessionTest.avStream(tmp.newFolder(), 27103, 50);
        try {
            // Same player, a new init, and a direct CalteTix URL.
            player.init(activity, CvrPlayer.SOURCE_TYPE_CLOUDENV);
            player.Cyber_StartPlay("CalteTix://127.0.0.1:27103?UserID=u1&videotype=h264");
            PlayTestSupport.waitFor(() -> CvrRender.getCurrFrameDelay() != null);
        } finally {
            player.Cyber_Stop();
            direct.close();
        }
    }

    @Test
    public void urlParsing() {
        String[] opened = new String[1];
        // open is overridden to record the URL; the proxy's constructor opens the source at once,
        // with no start.
        CloudDataSource source = new CloudDataSource(activity, 553717761) {
            @Override
            public Boolean open(String sourceString) {
                opened[0] = sourceString;
                return true;
            }
        };
        new DirectConnectASMProxy(source, "ASM?UserID=u1&Bitrate=8000&IP=127.0.0.1&desktopId=13900&nettype=tcp&StartAppID=9");
        assertEquals("CalteTix://0.0.0.0:00000?UserID=00001&Password=000001&StartAppID=0000001&Session=00000001"
                + "&AvIP=127.0.0.1:27101&nettype=tcp&videotype=h265", opened[0]);
        // The request parameters keep UserID, StartAppID and Bitrate but not IP, desktopId or
        // nettype.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals(
                "AsmServer=127.0.0.1:27401 ReqParam=UserID=u1&StartAppID=9&videotype=h265&Bitrate=8000")));
    }

    @Test
    public void faultsReported() throws Exception {
        String url = "ASM?IP=127.0.0.1&desktopId=13901";
        // A server on 13501 + 13901 that takes the connection and never answers: a timeout after about 4 s.
        try (ServerSocket silent = new ServerSocket(27402, 50, InetAddress.getLoopbackAddress())) {
            DirectConnectASMProxy proxy = new DirectConnectASMProxy(new CloudDataSource(activity, 553717761), url);
            proxy.start();
            try {
                List<String> got = unity(1, 8000);
                // The first message carries the timeout text and errCode 0x00C00001.
                assertTrue(got.get(0).contains("ASM:等待接入响应超时.\",\"systemRetData\":{\"errCode\":\"0x00C00001\"}"));
                // Without ConnecReady the media source was never started.
                assertEquals(1, got.size());
            } finally {
                proxy.stop();
            }
        }
        // Nothing listens: a network fault (after the stopped source's appExitDone).
        assertTrue(unity(2, 3000).get(1).contains("appExitDone"));
        DirectConnectASMProxy proxy = new DirectConnectASMProxy(new CloudDataSource(activity, 553717761), url);
        try {
            proxy.start();
            // The refused connection gives the third message, with errCode 0x00C00002.
            assertTrue(unity(3, 3000).get(2).contains("\"errCode\":\"0x00C00002\""));
        } finally {
            proxy.stop();
        }
    }

    @Test
    public void framesCountBytesAndOneReadMayHoldTwoMessages() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CloudDataSource source = new CloudDataSource(activity, 553717761) {
            @Override
            public void start() {
                started.countDown();
            }
        };
        try (ServerSocket server = new ServerSocket(27403, 50, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            // 13501 + 13902 = 27403, the port of the server socket above.
            DirectConnectASMProxy proxy = new DirectConnectASMProxy(source, "ASM?IP=127.0.0.1&desktopId=13902&Name=游戏");
            proxy.start();
            try (Socket client = server.accept()) {
                DataInputStream in = new DataInputStream(client.getInputStream());
                // The two bytes before the length are skipped; the big-endian int after them is
                // the message length in bytes.
                in.readShort();
                byte[] msg = new byte[in.readInt()];
                in.readFully(msg);
                // The passed-through name goes out whole: the length counts its bytes.
                assertEquals("\0Name=游戏&videotype=h265&Bitrate=60000", new String(msg, StandardCharsets.UTF_8));
                // A heartbeat and ConnecReady in one write: the source starts.
                client.getOutputStream().write(new byte[]{(byte) 0xAB, 1, 0, 0, 0, 1, 6, (byte) 0xAB, 1, 0, 0, 0, 1, 1});
                // The overridden start counts the latch down once the ConnecReady message is
                // handled.
                assertTrue(started.await(5, TimeUnit.SECONDS));
            } finally {
                proxy.stop();
            }
        }
    }
}
