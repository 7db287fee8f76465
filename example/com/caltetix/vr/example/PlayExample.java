/*
 * Drives one cloud play session from start to end under Robolectric. A host-side H.264 decoder is
 * registered first, so the player's MediaCodec can find one. The activity is then launched with a
 * login_info extra, and the device FOV and pose are set. The player gets its device and message
 * callbacks, is initialised against the activity, and plays the URL from play.url. The main looper
 * is pumped for play.seconds and a button press is sent. The result is printed, and teardown runs
 * in order: player, input dispatch, looper, then the activity lifecycle.
 */
package com.caltetix.vr.example;

import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.KeyEvent;

import com.caltetix.vr.CalteTixVRActivity;
import com.caltetix.vr.CvrPlayer;
import com.caltetix.vr.VRMsgNotify;
import com.caltetix.vr.genericdevice.VRGenericDevice;
import com.caltetix.vr.genericdevice.VRGenericDeviceInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Unity's part for one cloud session, as the Unity scripts do (Unity cannot run here):
 * launches the activity, then device, VRMsgNotify, CvrPlayer, input, play, a key, the cast-screen
 * URL, stop. Start the AV stream stand-in first, then:
 * mvn -q test -Dtest=PlayExample "-Dplay.url=CalteTix://127.0.0.1:PORT?UserID=1&videotype=h264" [-Dplay.seconds=3]
 *     -Drobolectric.logging=stdout
 */
@RunWith(RobolectricTestRunner.class)
public class PlayExample {
    @Test
    public void play() throws Exception {
        String url = System.getProperty("play.url");
        // Falls back to 3 seconds when the property is missing or is not a number.
        long seconds = Long.getLong("play.seconds", 3);
        // MediaCodec is Robolectric's: the host gives it an H.264 decoder that hands each frame on.
        AtomicInteger frames = new AtomicInteger();
        // Input and output buffers are 1 << 20 = 1048576 bytes each.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                (in, out) -> {
                    // The compressed bytes are copied unchanged to the output, so the count is
                    // buffers processed, not pictures decoded.
                    out.put(in);
                    frames.incrementAndGet();
                }));

        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("login_info", "example-user");
        ActivityController<CalteTixVRActivity> controller = Robolectric.buildActivity(CalteTixVRActivity.class, launch).setup();
        CalteTixVRActivity activity = controller.get();

        VRGenericDevice device = new VRGenericDevice();
        VRGenericDeviceInput.getInistance().setHMDFov(new float[] {45, 45, 45, 45});
        VRGenericDeviceInput.getInistance().setDevicePose(0, "0,0,0,0,0,0,1");
        CvrPlayer player = new CvrPlayer();
        player.Cyber_SetDevStateCallback(device);
        player.Cyber_SetMsgCallback(new VRMsgNotify());
        player.init(activity, CvrPlayer.SOURCE_TYPE_CLOUDENV);
        // Button A is the key handed to the activity; in CalteTixVRActivityTest that key reaches
        // the player as keycode 66.
        activity.startDispatchEvent(player, KeyEvent.KEYCODE_BUTTON_A);
        player.Cyber_StartPlay(url);

        // Keeps the main looper turning while the session plays.
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (NullPointerException e) { // Robolectric's codec reports no crop-* keys, a real decoder does
                // The whole stack trace text is searched for onOutputFormatChanged; a
                // NullPointerException raised anywhere else ends the run.
                if (!Arrays.toString(e.getStackTrace()).contains("onOutputFormatChanged")) {
                    throw e;
                }
            }
            Thread.sleep(10);
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        System.out.println("Frames decoded: " + frames.get());
        System.out.println("Cast screen play URL: " + player.Cyber_GetCastScreenPlayUrl());

        // The player stops before input dispatch and the activity go away. The idle that follows
        // runs whatever the stop posted to the main looper.
        player.Cyber_Stop();
        activity.stopDispatchEvent();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
    }
}
