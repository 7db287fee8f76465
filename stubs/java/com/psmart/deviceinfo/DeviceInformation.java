/*
 * Stand-in for the Pico headset SDK's DeviceInformation (a device; the SDK is not served by any registry).
 * Reports the pose, key and connection state that a run gives it: an identity pose, nothing pressed and
 * both controllers connected until then; no key event (null) where a run gives none. Device 0 is the headset,
 * 1 and 2 the controllers.
 */
package com.psmart.deviceinfo;

import android.util.Log;

public class DeviceInformation {
    public enum TrackingOrigin {EYELEVEL, FLOORLEVEL}

    private static final float[][] poses = {
            {0, 0, 0, 1, 0, 0, 0}, {0, 0, 0, 1, 0, 0, 0}, {0, 0, 0, 1, 0, 0, 0}};
    private static final int[][] keyEvents = new int[3][8];
    private static final int[][] keyEventsNeo2Ext = new int[3][4];
    private static final boolean[] connected = {true, true, true};

    public static void setTrackingOrigin(TrackingOrigin origin) {
        Log.i("DeviceInformation", "tracking origin " + origin);
    }

    public static void setDevicePose(int device, float[] pose) {
        poses[device] = pose;
    }

    public static void setControllerKeyEvent(int device, int[] event, int[] neo2Ext) {
        keyEvents[device] = event;
        keyEventsNeo2Ext[device] = neo2Ext;
    }

    public static void setControllerConnectionState(int device, boolean state) {
        connected[device] = state;
    }

    public static float[] getDevicePose(int device, float[] hmdPose, float predictMillis) {
        return poses[device].clone();
    }

    public static int[] getControllerKeyEvent(int device) {
        return keyEvents[device] == null ? null : keyEvents[device].clone();
    }

    public static int[] getControllerKeyEventNeo2Ext(int device) {
        return keyEventsNeo2Ext[device].clone();
    }

    public static boolean getControllerConnectionState(int device) {
        return connected[device];
    }
}
