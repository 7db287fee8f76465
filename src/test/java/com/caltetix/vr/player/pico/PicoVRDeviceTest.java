/*
 * Checks how PicoVRDevice turns DeviceInformation readings into controller keys, poses, vibration,
 * FOV and connection state for device types 0, 1 and 2. With a second constructor argument of 1,
 * it must return VRGenericDeviceInput values unchanged and never call vibration or tracking
 * origin. DeviceInformation holds static values, so each test puts back what it changed. Vibration
 * and tracking-origin calls are observed through the ControllerClient and DeviceInformation log
 * tags.
 */
package com.caltetix.vr.player.pico;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltetix.vr.genericdevice.VRGenericDeviceInput;
import com.psmart.deviceinfo.DeviceInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PicoVRDeviceTest {
    /**
     * Every ControllerClient log entry as one string, used both for contains checks and as the
     * assertion message.
     */
    private static String vibrations() {
        return ShadowLog.getLogsForTag("ControllerClient").toString();
    }

    @Test
    public void headsetKeysPosesAndVibration() throws Exception {
        // Neo2: volume keys from the extension, a centred pad (128, 128) reads 0, a released key is held one read
        PicoVRDevice neo2 = new PicoVRDevice(2, 0);
        DeviceInformation.setControllerKeyEvent(1, new int[]{128, 128, 0, 1, 0, 0, 0, 255}, new int[]{0, 0, 1, 0});
        // The centred pad (128, 128) reads 0, 0. The extension's third entry shows up at index 5.
        assertArrayEquals(new int[]{0, 0, 0, 1, 0, 1, 0, 255}, neo2.getControllerKeyEvent(1));
        DeviceInformation.setControllerKeyEvent(1, new int[8], new int[4]);
        // The first read after release repeats the previous result, and the second read gives
        // zeros.
        assertArrayEquals(new int[]{0, 0, 0, 1, 0, 1, 0, 255}, neo2.getControllerKeyEvent(1));
        assertArrayEquals(new int[8], neo2.getControllerKeyEvent(1));
        DeviceInformation.setDevicePose(2, new float[]{1, 2, 3, 4, 5, 6, 7});
        // Type 2 negates pose entries 2 and 3 and leaves the rest unchanged.
        assertArrayEquals(new float[]{1, 2, -3, -4, 5, 6, 7}, neo2.getDevicePose(2, 0), 0);
        neo2.setControllTriggerVibrator(1, 0, 20000, 50);
        // This call is logged for controller 0 with strength 1.0 for 100 ms.
        assertTrue(vibrations(), vibrations().contains("vibrate controller 0 strength 1.0 for 100 ms"));

        // Neo: pad X/Y swapped, positions in mm, vibration by strength; Goblin: a pad click pulls the trigger
        PicoVRDevice neo = new PicoVRDevice(1, 0);
        DeviceInformation.setControllerKeyEvent(2, new int[]{10, 20, 0, 0, 1, 0, 0, 0}, new int[4]);
        // Type 1 swaps pad entries 0 and 1.
        assertArrayEquals(new int[]{20, 10, 0, 0, 1, 0, 0, 0}, neo.getControllerKeyEvent(2));
        // Type 0 swaps them too, and with index 4 set it also puts 200 in the last entry.
        assertArrayEquals(new int[]{20, 10, 0, 0, 1, 0, 0, 200}, new PicoVRDevice(0, 0).getControllerKeyEvent(2));
        // Type 1 also scales positions by 0.001 and negates the third of them, besides negating
        // entries 2 and 3.
        assertArrayEquals(new float[]{1, 2, -3, -4, 0.005f, 0.006f, -0.007f}, neo.getDevicePose(2, 0), 1e-6f);
        // Only the call whose second element is nonzero is sent, with the fourth element as its
        // strength: 80 is logged for controller 1 and 90 never is.
        neo.setHapticVibration(2, new float[]{0, 0.5f, 0, 80});
        neo.setHapticVibration(2, new float[]{0, 0, 0, 90});
        assertTrue(vibrations(), vibrations().contains("vibrate controller 1 strength 80"));
        assertFalse(vibrations(), vibrations().contains("strength 90"));
        assertArrayEquals(new float[]{1.213f, 1.213f, 1.213f, 1.213f}, neo.getHMDFov(0), 0);
        assertEquals(1, neo.getControllerConnectionState(1));
        // The connection state follows DeviceInformation on every call, and it is set back to
        // connected for the other tests.
        DeviceInformation.setControllerConnectionState(1, false);
        assertEquals(0, neo.getControllerConnectionState(1));
        DeviceInformation.setControllerConnectionState(1, true);

        PicoVRDevice.setTrackingOrigin(1);
        assertEquals("tracking origin FLOORLEVEL", ShadowLog.getLogsForTag("DeviceInformation").get(0).msg);
        neo.setSystemProperties("persist.cvr.test", "on");
        // Reads the property back through the hidden android.os.SystemProperties.get by
        // reflection.
        assertEquals("on", Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, "persist.cvr.test"));
        // Restores the shared key event and the identity pose.
        DeviceInformation.setControllerKeyEvent(2, new int[8], new int[4]);
        DeviceInformation.setDevicePose(2, new float[]{0, 0, 0, 1, 0, 0, 0});
    }

    @Test
    public void missingOrShortKeyEventPassesThrough() {
        // For every type, a missing key event gives null, and an array shorter than 8 is returned
        // untouched.
        for (int type = 0; type < 3; type++) { // Goblin, Neo, Neo2
            PicoVRDevice pico = new PicoVRDevice(type, 0);
            DeviceInformation.setControllerKeyEvent(1, null, new int[4]);
            assertNull(pico.getControllerKeyEvent(1));
            DeviceInformation.setControllerKeyEvent(1, new int[]{1, 2, 3}, new int[]{0, 0});
            assertArrayEquals(new int[]{1, 2, 3}, pico.getControllerKeyEvent(1));
        }
        // For type 2, an extension shorter than 4 entries leaves the key event unchanged.
        DeviceInformation.setControllerKeyEvent(1, new int[8], new int[]{0, 0});
        assertArrayEquals(new int[8], new PicoVRDevice(2, 0).getControllerKeyEvent(1));
        DeviceInformation.setControllerKeyEvent(1, new int[8], new int[4]);
    }

    @Test
    public void unityDataMode() {
        VRGenericDeviceInput input = new VRGenericDeviceInput();
        // Values are given as comma-separated strings, and PicoVRDevice(2, 1) returns them parsed,
        // with no type-specific changes.
        input.setDevicePose(1, "0,0,0,1,0.1,0.2,0.3");
        input.setControllerKeyEvent(2, "1,2,0,0,0,0,0,0");
        input.setControllerConnectionState(2, 1);
        input.setControllerType(2);
        PicoVRDevice pico = new PicoVRDevice(2, 1);
        assertArrayEquals(new float[]{0, 0, 0, 1, 0.1f, 0.2f, 0.3f}, pico.getDevicePose(1, 0), 0);
        assertArrayEquals(new int[]{1, 2, 0, 0, 0, 0, 0, 0}, pico.getControllerKeyEvent(2));
        assertEquals(1, pico.getControllerConnectionState(2));
        assertEquals(2, pico.getControllerType());
        assertFalse(pico.isUseTerminalPrediction());
        pico.setHapticVibration(1, new float[]{0, 1, 0, 80});
        PicoVRDevice.setTrackingOrigin(0);
        // Neither log tag has entries, so in this mode vibration and tracking origin reach no
        // device call.
        assertTrue(ShadowLog.getLogsForTag("ControllerClient").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("DeviceInformation").isEmpty());
    }
}
