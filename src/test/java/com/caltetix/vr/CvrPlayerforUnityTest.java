package com.caltetix.vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.AvStreamServer;

@RunWith(RobolectricTestRunner.class)
public class CvrPlayerforUnityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void playsTheAvStreamOnTestModelAndCloudSources() throws Exception {
        List<byte[]> frames = PlayTestSupport.frames(tmp.getRoot(), PlayTestSupport.SPS_PPS, 3);
        // The stream starts with a slice before its parameter sets: no codec can be made for it yet.
        Files.write(new File(tmp.getRoot(), "frame").toPath(), new byte[]{0, 0, 0, 1, 0x41, (byte) 0x88, 9});
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] sourceTypes = {CvrPlayerforUnity.SOURCE_TYPE_TESTENV, CvrPlayerforUnity.SOURCE_TYPE_CLOUDENV};
        String[] urls = {"127.0.0.1:23010", "CalteTix://127.0.0.1:23011?UserID=1"};
        for (int t = 0; t < 2; t++) {
            List<byte[]> decoded = PlayTestSupport.recordingDecoder("video/avc");
            AvStreamServer server = new AvStreamServer(23010 + t, tmp.getRoot(), 50).start();
            CvrPlayerforUnity player = new CvrPlayerforUnity();
            try {
                player.init(activity, sourceTypes[t], "Pico", "Neo 2");
                player.Cyber_ControlerEnable(1);
                player.Cyber_StartPlay(urls[t]);
                PlayTestSupport.waitFor(() -> decoded.size() >= 3);
                for (int i = 0; i < 3; i++) assertArrayEquals(frames.get(i), decoded.get(i));
                assertEquals(t == 1, player.Cyber_DispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
                String castUrl = player.Cyber_GetCastScreenPlayUrl();
                assertTrue(castUrl, t == 0 ? castUrl == null : castUrl.startsWith("127.0.0.1:23011:"));
            } finally {
                player.Cyber_Stop();
                server.close();
            }
        }
    }

    @Test
    public void keepsDecodingPastTwentySeconds() throws Exception {
        // 23 s of stream at 10 frames/s; the files sort by name as text, which keeps frame0 first.
        PlayTestSupport.frames(tmp.getRoot(), PlayTestSupport.SPS_PPS, 230);
        List<byte[]> decoded = PlayTestSupport.recordingDecoder("video/avc");
        AvStreamServer server = new AvStreamServer(23019, tmp.getRoot(), 10).start();
        CvrPlayerforUnity player = new CvrPlayerforUnity();
        try {
            player.init(Robolectric.buildActivity(Activity.class).setup().get(), CvrPlayerforUnity.SOURCE_TYPE_TESTENV, "Pico", "Neo 2");
            player.Cyber_StartPlay("127.0.0.1:23019");
            Thread.sleep(20500);
            int before = decoded.size();
            Thread.sleep(1500);
            assertTrue(before + " then " + decoded.size(), before > 150 && decoded.size() > before + 5);
        } finally {
            player.Cyber_Stop();
            server.close();
        }
    }
}
