package com.caltetix.vr.dsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;

import com.caltetix.vr.VRMsgNotify;
import com.caltetix.vr.render.CvrNotify;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DirectConnectASMProxyTest {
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
        while (ShadowLog.getLogsForTag("Unity").size() < size && System.currentTimeMillis() < deadline) {
            SystemClock.sleep(20);
        }
        List<String> got = ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.toList());
        assertTrue("got " + got, got.size() >= size);
        return got;
    }

    @Test
    public void urlParsing() {
        String[] opened = new String[1];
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
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals(
                "AsmServer=127.0.0.1:27401 ReqParam=UserID=u1&StartAppID=9&videotype=h265&Bitrate=8000")));
    }

    @Test
    public void faultsReported() throws Exception {
        String url = "ASM?IP=127.0.0.1&desktopId=13901";
        // Nothing listens on 13501 + 13901: a network fault.
        DirectConnectASMProxy proxy = new DirectConnectASMProxy(new CloudDataSource(activity, 553717761), url);
        proxy.start();
        assertTrue(unity(1, 3000).get(0).contains("\"errCode\":\"0x00C00002\""));
        proxy.stop();
        // A server that takes the connection and never answers: a timeout after about 4 s.
        try (ServerSocket silent = new ServerSocket(27402, 50, InetAddress.getLoopbackAddress())) {
            proxy = new DirectConnectASMProxy(new CloudDataSource(activity, 553717761), url);
            proxy.start();
            List<String> got = unity(2, 8000);
            assertTrue(got.get(1).contains("ASM:等待接入响应超时.\",\"systemRetData\":{\"errCode\":\"0x00C00001\"}"));
            // Without ConnecReady the media source was never started.
            assertEquals(2, got.size());
            proxy.stop();
        }
    }
}
