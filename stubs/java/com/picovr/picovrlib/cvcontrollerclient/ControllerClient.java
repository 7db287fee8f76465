/*
 * Stand-in for the Pico headset SDK's controller client (a device; the SDK is not served by any registry).
 */
package com.picovr.picovrlib.cvcontrollerclient;

public class ControllerClient {
    public static void vibrateControllerStrength(int controller, int strength) {
    }

    public static void vibrateCV2ControllerStrength(float strength, int time, int controller) {
    }
}
