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

import java.util.List;

import standin.AvStreamServer;

@RunWith(RobolectricTestRunner.class)
public class CvrPlayerforUnityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void playsTestModelSourceFromTheAvStream() throws Exception {
        List<byte[]> frames = PlayTestSupport.frames(tmp.getRoot(), PlayTestSupport.SPS_PPS, 3);
        List<byte[]> decoded = PlayTestSupport.recordingDecoder("video/avc");
        AvStreamServer server = new AvStreamServer(23010, tmp.getRoot(), 50).start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CvrPlayerforUnity player = new CvrPlayerforUnity();
        try {
            player.init(activity, CvrPlayerforUnity.SOURCE_TYPE_TESTENV, "Pico", "Neo 2");
            player.Cyber_ControlerEnable(1);
            player.Cyber_StartPlay("127.0.0.1:" + server.getPort());
            PlayTestSupport.waitFor(() -> decoded.size() >= 3);
            for (int i = 0; i < 3; i++) assertArrayEquals(frames.get(i), decoded.get(i));
            assertFalse(player.Cyber_DispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
            assertNull(player.Cyber_GetCastScreenPlayUrl());
        } finally {
            player.Cyber_Stop();
            server.close();
        }
    }
}
