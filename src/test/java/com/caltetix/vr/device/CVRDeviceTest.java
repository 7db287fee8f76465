/*
 * Checks how pose, controller and FOV data set through VRGenericDeviceInput reach the player and
 * CVRDevice. The first test runs a CvrPlayer session with a VRGenericDevice and, through awaitLog,
 * waits for the sensor reader and the delta-time test to log what was set. It then reads the same
 * values back from a new CVRDevice. The second test checks CVRDevice's rules for a missing FOV,
 * disabled controllers, terminal frame-rate control and a short headset pose.
 */
package com.caltetix.vr.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.caltetix.vr.CvrPlayer;
import com.caltetix.vr.dsource.DataSourceBase;
import com.caltetix.vr.genericdevice.VRGenericDevice;
import com.caltetix.vr.genericdevice.VRGenericDeviceInput;
import com.caltetix.vr.player.pico.PicoVRDevice;
import com.psmart.deviceinfo.DeviceInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CVRDeviceTest {
    /**
     * Polls every 10 ms for a log line whose tag ends with tagEnd and whose message contains msg,
     * failing with both after 5 s.
     */
    static void awaitLog(String tagEnd, String msg) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (ShadowLog.getLogs().stream().noneMatch(l -> l.tag.endsWith(tagEnd) && l.msg.contains(msg))) {
            assertTrue(tagEnd + ": " + msg, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    @Test
    public void unityDataReachesTheNativeSideDuringASession() throws Exception {
        VRGenericDeviceInput input = new VRGenericDeviceInput();
        // Poses and key events are comma-separated strings; the sensor logs them as bracketed
        // lists.
        input.setDevicePose(0, "0,0,0.5,0.5,0.1,1.6,0.2");
        input.setDevicePose(2, "0,0,0,1,0.2,1.2,-0.3");
        input.setControllerKeyEvent(1, "3,4,0,1,1,0,0,0");
        input.setControllerKeyEvent(2, "0,0,0,1,0,0,0,200");
        input.setControllerConnectionState(1, 1);
        // State 5 for controller 2 reads back below as 0, while 1 for controller 1 reads back as
        // 1.
        input.setControllerConnectionState(2, 5);
        input.setHMDFov(new float[]{1.1f, 1.2f, 1.3f, 1.4f});
        input.setControllerType(3);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CvrPlayer player = new CvrPlayer(activity, (DataSourceBase) null);
        player.Cyber_SetLeftControler(1); // before the reader starts: it logs a reading once
        player.Cyber_SetDevStateCallback(new VRGenericDevice());
        try {
            awaitLog("CvrSensor", "pose 0 [0, 0, 0.5, 0.5, 0.1, 1.6, 0.2]");
            // Started with 20 after the first pose is logged; the call with 0 in the finally block
            // ends it before the player stops.
            player.startDeltaTimeTest(20);
            awaitLog("CvrSensor", "pose 2 [0, 0, 0, 1, 0.2, 1.2, -0.3]");
            awaitLog("CvrSensor", "event 1 (left) [3, 4, 0, 1, 1, 0, 0, 0]");
            // The logged event of controller 2 has 0 in its fourth place, where 1 was set.
            awaitLog("CvrSensor", "event 2 [0, 0, 0, 0, 0, 0, 0, 200]");
            awaitLog("CVR:DeltaTest", "D-value rotate");
        } finally {
            player.startDeltaTimeTest(0);
            player.Cyber_Stop();
        }

        // A new CVRDevice, after the player stopped, still reads the connection states, FOV and
        // controller type set above.
        CVRDevice device = new CVRDevice();
        assertEquals(1, device.getControllerConnection(1));
        assertEquals(0, device.getControllerConnection(2));
        assertArrayEquals(new float[]{1.1f, 1.2f, 1.3f, 1.4f}, device.getHMDFov(0), 0);
        assertEquals(3, device.getControllerType());
    }

    @Test
    public void rulesOnWhatTheDeviceGives() throws Exception {
        VRGenericDeviceInput input = new VRGenericDeviceInput();
        // A VRGenericDevice with nothing set through the input yet.
        CVRDevice.setDeviceBase(new VRGenericDevice());
        CVRDevice device = new CVRDevice();
        // no FOV from the device: four 1.0
        assertArrayEquals(new float[]{1, 1, 1, 1}, device.getHMDFov(1), 0);
        // controllers disabled: no controller poses, events all zero
        VRDeviceInfo.setControllerEnable(false);
        try {
            assertNull(device.getPoseState(1, 0));
            assertArrayEquals(new int[8], device.getControllerEvent(2));
            // The HMD pose (device 0) is still given while controllers are off.
            assertNotNull(device.getPoseState(0, 0));
        } finally {
            VRDeviceInfo.setControllerEnable(true);
        }

        // terminal frame-rate control set by Unity: the HMD pose waits for notifyUpdatePosef (100 ms at most)
        input.setUseTerminalFrmRtCtrl(1);
        long start = System.nanoTime();
        device.getPoseState(0, 0);
        // At least 90 ms, a margin under the 100 ms limit, since nothing calls notifyUpdatePosef.
        assertTrue(System.nanoTime() - start >= 90_000_000L);
        // Reset so that later pose reads return at once.
        input.setUseTerminalFrmRtCtrl(0);

        // a pose shorter than 7 from the headset
        CVRDevice.setDeviceBase(new PicoVRDevice(1, 0));
        DeviceInformation.setDevicePose(0, new float[]{0, 0, 0, 1, 0, 0});
        try {
            // Six floats: the pose is refused.
            assertNull(device.getPoseState(0, 0));
        } finally {
            // A seven-float pose and no device base again, for later tests.
            DeviceInformation.setDevicePose(0, new float[]{0, 0, 0, 1, 0, 0, 0});
            CVRDevice.setDeviceBase(null);
        }
    }
}
