/*
 * Drives CvrPlayerProxy's static entry points. onInitVRPlayer loads cvr-config.txt, startPlay
 * plays the configured URL from a local AvStreamServer, and CvrNotify events reach the
 * PalyMessageListener as onSuccess, OnExit and OnError. Each listener call is recorded as text in
 * a copy-on-write list, because it may arrive on another thread.
 */
package com.caltetix.vr.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.caltetix.vr.PlayTestSupport;
import com.caltetix.vr.genericdevice.VRGenericDevice;
import com.caltetix.vr.render.CvrNotify;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AvStreamServer;

@RunWith(RobolectricTestRunner.class)
public class CvrPlayerProxyTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Records each call as its name followed by its arguments, so the expected sequence can be
     * compared as a list.
     */
    final CvrPlayerProxy.PalyMessageListener listener = new CvrPlayerProxy.PalyMessageListener() {
        public void onSuccess(String playUrl) { calls.add("onSuccess " + playUrl); }
        public void OnExit(String msg) { calls.add("OnExit " + msg); }
        public void OnError(String errState, String msg) { calls.add("OnError " + errState + " " + msg); }
    };

    @Test
    public void playsTheConfiguredUrlFromTheWorkingDirectory() throws Exception {
        PlayTestSupport.frames(tmp.getRoot(), PlayTestSupport.SPS_PPS, 2);
        AvStreamServer server = new AvStreamServer(23050, tmp.getRoot(), 50).start();
        // This relative path is read from the working directory. It is deleted in finally, and at
        // the start of the next test, so a leftover file does not override the app's own config.
        File config = new File("sdcard/cybervr/hmd/cvr-config.txt");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), "StartMode=1\nUrl=CalteTix://127.0.0.1:23050\n".getBytes("UTF-8"));
        try {
            CvrPlayerProxy.onInitVRPlayer(activity, "1.0", "Neo 2", new VRGenericDevice(), listener);
            assertTrue(CvrPlayerProxy.startPlay());
            PlayTestSupport.waitFor(() -> !calls.isEmpty());
            // The scheme prefix is dropped and fields are appended after the port, so only the
            // host and port prefix is checked.
            assertTrue(calls.toString(), calls.get(0).startsWith("onSuccess 127.0.0.1:23050:"));
        } finally {
            CvrPlayerProxy.stopPlay();
            server.close();
            config.delete();
        }
    }

    @Test
    public void listenerGetsSuccessOnceThenExitsAndErrors() throws Exception {
        new File("sdcard/cybervr/hmd/cvr-config.txt").delete();
        // With the working-directory file gone, the config is read from the app's external files
        // directory.
        Files.write(new File(activity.getExternalFilesDir(null), "cvr-config.txt").toPath(), "Url=u9\n".getBytes("UTF-8"));
        CvrPlayerProxy.onInitVRPlayer(activity, "1.0", "Neo 2", new VRGenericDevice(), listener);
        assertEquals("u9", CvrPlayerConfig.url);

        CvrNotify sdk = new CvrNotify();
        // Two clearScreen calls give a single onSuccess, with a null URL since no play was
        // started.
        sdk.clearScreen();
        sdk.clearScreen();
        // A network exception, a resource overload and the forced-exit code each end in OnExit
        // with their description.
        sdk.exceptionHint(0x10000019, 0, "net down", "000001");
        sdk.alertDialog(0x10000023, 0, "busy", "000002");
        sdk.exceptionHint(0x10000001, 0, "forced", "0x0000ff02");
        // The restore status arrives as OnError, with the status name as errState.
        sdk.exceptionHint(0x10702001, 0x1002, "restored", "000003");
        CvrPlayerProxy.stopPlay();
        assertEquals(List.of("onSuccess null", "OnExit net down", "OnExit busy", "OnExit forced",
                "OnError networkExceptionRestore restored"), calls);
    }
}
