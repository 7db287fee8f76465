/*
 * Tests CalteTixVRActivity and CVRActivityMethod under Robolectric. Each test first writes
 * sdcard/config.ini under the working directory, and then builds and resumes the activity. With
 * SimulationDoublePass=1, which start() uses by default, nothing listens on port 8992;
 * castScreenCommandsIn leaves it out to get the listener. Messages to Unity are read from
 * ShadowLog, and broadcasts are delivered by idling the main looper. Teardown destroys the
 * activity unless the test already did, and removes the config file so tests do not share it.
 */
package com.caltetix.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CalteTixVRActivityTest {
    private static final File CONFIG = new File("sdcard/config.ini");
    private static final String XMPP = "com.picovr.xmpp.vr.business.send";
    private ActivityController<CalteTixVRActivity> controller;

    /** Writes sdcard/config.ini and starts the activity as the launcher would. */
    private CalteTixVRActivity start(String config, Intent intent) throws IOException {
        CONFIG.getParentFile().mkdirs();
        Files.write(CONFIG.toPath(), config.getBytes());
        // setup() runs create, start and resume, so receivers, the wake lock and the listener are
        // in place when it returns.
        controller = Robolectric.buildActivity(CalteTixVRActivity.class, intent).setup();
        return controller.get();
    }

    private CalteTixVRActivity start() throws IOException {
        return start("SimulationDoublePass=1\n", new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() {
        // Some tests destroy the activity themselves, and destroying it twice is avoided.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        CONFIG.delete();
    }

    private static List<String> unity() {
        return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out; Unity got " + unity());
            Thread.sleep(10);
            // Idling on each pass runs broadcasts and handlers posted to the main looper. The
            // failure message lists every Unity message received so far.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void xmpp(String message) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(XMPP).putExtra("message", message));
        // Robolectric hands broadcasts to receivers on the main looper, so the idle is needed
        // before checking results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsAndStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        start();
        // Resuming registers two receivers and takes a wake lock. Pausing releases the lock,
        // stopping sends exactly one Unity message, and destroying unregisters both receivers.
        assertEquals(2, shadowOf(app).getRegisteredReceivers().size());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.stop();
        assertEquals(Collections.singletonList("cvrMsgNotify.activityStop(stop)"), unity());
        controller.destroy();
        assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void launchExtras() throws Exception {
        CalteTixVRActivity activity = start("SimulationDoublePass=1\n", new Intent(Intent.ACTION_MAIN)
                .putExtra("login_info", "user1").putExtra("gameId", "g7").putExtra("level", 3));
        CVRActivityMethod method = new CVRActivityMethod();
        method.init(activity);
        assertEquals("user1", activity.getLogin_info());
        assertEquals("g7", activity.getIntentMapValueStringByKey("gameId"));
        assertEquals(3, activity.getIntentMapValueIntByKey("level"));
        // A missing int extra reads as -1 and a missing string extra as null, through both the
        // activity and CVRActivityMethod.
        assertEquals(-1, activity.getIntentMapValueIntByKey("none"));
        assertNull(activity.getIntentMapValueStringByKey("none"));
        assertEquals("user1", method.getLogin_info());
        assertEquals("g7", method.getIntentMapValueStringByKey("gameId"));
        assertEquals(3, method.getIntentMapValueIntByKey("level"));
        assertEquals(-1, method.getIntentMapValueIntByKey("none"));
        assertNull(method.getIntentMapValueStringByKey("none"));
        method.unInit();
    }

    @Test
    public void xmppBroadcastReachesUnity() throws Exception {
        CVRActivityMethod method = new CVRActivityMethod();
        method.init(start());
        method.registerXmppBrodcast();
        xmpp("{\"functionType\":\"play\"}");
        String relayed = "cvrMsgNotify.OnReceiveXMPPPMessage({\"functionType\":\"play\"})";
        // One broadcast is relayed twice: once by the activity's own receiver and once by the one
        // registerXmppBrodcast added.
        assertEquals(List.of(relayed, relayed), unity());
        method.unInit();
        xmpp("{\"functionType\":\"play\"}");
        // After unInit a third message arrives, so only the CVRActivityMethod receiver was
        // removed.
        assertEquals(3, unity().size());
    }

    @Test
    public void homeKeyReachesUnity() throws Exception {
        start();
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the "homekey" reason is reported; "recentapps" is ignored.
        assertEquals(Collections.singletonList("cvrMsgNotify.onSystemHome(home down)"), unity());
    }

    @Test
    public void inputReachesPlayerAfterStartDispatchEvent() throws Exception {
        List<String> sent = new ArrayList<>();
        // The overrides record each event instead of sending it, in the form action:keycode,
        // "touch" or "motion".
        CvrPlayer player = new CvrPlayer() {
            @Override
            public boolean Cyber_DispatchKeyEvent(KeyEvent event) {
                return sent.add(event.getAction() + ":" + event.getKeyCode());
            }

            @Override
            public boolean Cyber_DispatchTouchEvent(MotionEvent event) {
                return sent.add("touch");
            }

            @Override
            public boolean Cyber_DispatchGenericMotionEvent(MotionEvent event) {
                return sent.add("motion");
            }
        };
        CalteTixVRActivity activity = start();
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        activity.dispatchTouchEvent(touch);
        activity.startDispatchEvent(player, KeyEvent.KEYCODE_BUTTON_A);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        activity.dispatchTouchEvent(touch);
        activity.dispatchGenericMotionEvent(touch);
        activity.stopDispatchEvent();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        // Events before startDispatchEvent and after stopDispatchEvent are not forwarded. Button A
        // arrives as keycode 66 down and up, ESCAPE is not forwarded, DPAD_UP arrives as 19, and
        // touch and generic motion pass through.
        assertEquals("[0:66, 1:66, 0:19, touch, motion]", sent.toString());
    }

    private static void send(String text) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            // Connecting is retried for up to 5 seconds, because the listener may not be open yet
            // when the activity returns.
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 8992)) {
                socket.getOutputStream().write(text.getBytes());
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) throw e;
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void castScreenCommandsIn() throws Exception {
        start("", new Intent(Intent.ACTION_MAIN)); // no SimulationDoublePass: listens on 8992
        send("Helmet;{\"from\":\"helmet\"}");
        send("Set_Top_Box;"); // no payload: the listener goes on
        // Messages take the form "terminal;payload", and one connection carries one message.
        send("Set_Top_Box;{\"functionType\":\"openVR\"}");
        await(() -> unity().size() == 2);
        assertEquals(List.of("cvrMsgNotify.OnReceiveXMPPPMessage()",
                "cvrMsgNotify.OnReceiveXMPPPMessage({\"functionType\":\"openVR\"})"), unity());
        Application app = RuntimeEnvironment.getApplication();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Every relaying broadcast must name this app's package.
            assertEquals("relayed to this app only", app.getPackageName(), sent.getPackage());
        }
        controller.pause().stop().destroy();
        // A successful connect after onDestroy means the listener was left open, which fails the
        // test.
        try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), 8992)) {
            fail("port 8992 still open after onDestroy");
        } catch (IOException expected) {
        }
    }

    @Test
    public void castScreenCommandsOutWithSimulatedReply() throws Exception {
        List<String> box = Collections.synchronizedList(new ArrayList<>());
        // The test plays the box by listening on 8992 itself, and reads each connection to its end
        // as one message. The box never writes back.
        try (ServerSocket server = new ServerSocket(8992, 50, InetAddress.getLoopbackAddress())) {
            Thread setTopBox = new Thread(() -> {
                try {
                    while (true) {
                        try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            in.transferTo(bytes);
                            box.add(bytes.toString());
                        }
                    }
                } catch (IOException closed) {
                }
            });
            setTopBox.start();
            // bindTerminalIp and terminalName make the activity connect out and announce itself as
            // "Helmet" on start.
            CalteTixVRActivity activity = start("bindTerminalIp=127.0.0.1\nterminalName=Helmet\nSimulationDoublePass=1\n",
                    new Intent(Intent.ACTION_MAIN));
            await(() -> box.contains("Helmet;OnHelmetStartCommandEvent"));
            activity.sendBroadcast("{\"functionType\":\"openVRSTB\"}"); // two back to back: each its own reply
            activity.sendBroadcast("{\"functionType\":\"VRVideoInfo\"}");
            // The box never replies, so both ready messages come from the activity itself, one per
            // command even when sent back to back.
            await(() -> unity().contains("cvrMsgNotify.OnReceiveXMPPPMessage(VRSTBReady)")
                    && unity().contains("cvrMsgNotify.OnReceiveXMPPPMessage(VRVideoReady)"));
            assertTrue(box.contains("Helmet;{\"functionType\":\"openVRSTB\"}"));
            CVRActivityMethod method = new CVRActivityMethod();
            method.init(activity);
            // Four messages: the start event, the two commands, and one more sent when
            // CVRActivityMethod is initialised.
            await(() -> box.size() == 4);
            method.sendBroadcast("{\"functionType\":\"VRHeadInfo\"}");
            await(() -> unity().contains("cvrMsgNotify.OnReceiveXMPPPMessage(CalteTixHeartBeat)"));
            method.unInit();
            // Closing the server makes accept throw, which ends the box thread's loop before the
            // join.
            server.close();
            setTopBox.join(5000);
        }
    }

    @Test
    public void startMyServiceStartsTheNamedService() throws Exception {
        CalteTixVRActivity activity = start();
        CVRActivityMethod method = new CVRActivityMethod();
        method.init(activity);
        activity.startMyService("com.example.update", "com.example.update.START");
        method.startMyService("com.example.xmpp", "com.example.xmpp.START");
        Application app = RuntimeEnvironment.getApplication();
        for (String pkg : new String[] {"com.example.update", "com.example.xmpp"}) {
            // Started services are read back in call order; each must carry the given package and
            // action.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(pkg, started.getPackage());
            assertEquals(pkg + ".START", started.getAction());
        }
        method.unInit();
    }
}
