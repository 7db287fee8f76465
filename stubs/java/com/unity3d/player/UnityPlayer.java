/*
 * Stand-in for Unity's UnityPlayer (Unity is the host engine and is not rebuilt here).
 * UnitySendMessage only logs object.method(text) with tag "Unity".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    /**
     * Real Unity delivers the text to the named method of the named GameObject in the scene; this
     * stub only logs the call.
     */
    public static void UnitySendMessage(String object, String method, String text) {
        Log.i("Unity", object + "." + method + "(" + text + ")");
    }
}
