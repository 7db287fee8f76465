/*
 * Stand-in for Unity's native activity on the Pico headset (Unity is not rebuilt here): a plain Activity.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivityPico extends Activity {
}
