/*
 * Stand-in for the Pico headset SDK's controller client (a device; the SDK is not served by any registry).
 * Logs each vibration it is asked for (tag ControllerClient).
 */
package com.picovr.picovrlib.cvcontrollerclient;

import android.util.Log;

public class ControllerClient {
    public static void vibrateControllerStrength(int controller, int strength) {
        Log.i("ControllerClient", "vibrate controller " + controller + " strength " + strength);
    }

    public static void vibrateCV2ControllerStrength(float strength, int time, int controller) {
        Log.i("ControllerClient", "vibrate controller " + controller + " strength " + strength + " for " + time + " ms");
    }
}
