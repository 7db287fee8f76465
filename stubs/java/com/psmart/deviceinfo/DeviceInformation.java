/*
 * Stand-in for the Pico headset SDK's DeviceInformation (a device; the SDK is not served by any registry).
 */
package com.psmart.deviceinfo;

public class DeviceInformation {
    public enum TrackingOrigin {EYELEVEL, FLOORLEVEL}

    public static void setTrackingOrigin(TrackingOrigin origin) {
    }

    public static float[] getDevicePose(int device, float[] hmdPose, float predictMillis) {
        return new float[]{0, 0, 0, 1, 0, 0, 0};
    }

    public static int[] getControllerKeyEvent(int device) {
        return new int[8];
    }

    public static int[] getControllerKeyEventNeo2Ext(int device) {
        return new int[8];
    }

    public static boolean getControllerConnectionState(int device) {
        return true;
    }
}
