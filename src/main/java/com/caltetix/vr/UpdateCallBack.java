/*
 * Logs each update event and passes its int value as text to the Unity object "cvrMsgNotify",
 * calling the Unity method of the same name: installResult, popUpdateWin or updateProgress. The
 * messages go one way and nothing is returned.
 */
package com.caltetix.vr;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class UpdateCallBack  {
	public void installResult(int result) {
		Log.i("ucvr UpdateCallBack", "installResult : " + result);
		UnityPlayer.UnitySendMessage("cvrMsgNotify", "installResult", String.valueOf(result));
	}

	public void popUpdateWin(int force) {
		Log.i("ucvr UpdateCallBack", "popUpdateWin : " + force);
		UnityPlayer.UnitySendMessage("cvrMsgNotify", "popUpdateWin", String.valueOf(force));
	}
	
	public void updateProgress(int progress) {
		Log.i("ucvr UpdateCallBack", "updateProgress : " + progress);
		
		UnityPlayer.UnitySendMessage("cvrMsgNotify", "updateProgress", String.valueOf(progress));
	}
}
