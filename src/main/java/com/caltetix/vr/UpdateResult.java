/*
 * Receives update-plugin callbacks through IUpdateResult and passes only the install result on,
 * sending it to the Unity object cvrMsgNotify as a decimal string, so result 7 arrives as "7".
 */
package com.caltetix.vr;

import android.util.Log;

import com.caltetix.vr.client.plugin.update.wrapper.IUpdateResult;
import com.unity3d.player.UnityPlayer;

/**
 * Only installResult reaches Unity. popUpdateWin and updateProgress are just logged and always
 * return 0.
 */
public class UpdateResult implements IUpdateResult {
	@Override
	public void installResult(int result) {
		// The message goes to Unity before logging, so the log line appears only after
		// UnitySendMessage returns.
		UnityPlayer.UnitySendMessage("cvrMsgNotify", "installResult", String.valueOf(result));
		Log.i("ucvr UpdateResult", "installResult : " + result);
	}

	@Override
	public int popUpdateWin(int force) {
		Log.i("ucvr UpdateResult", "popUpdateWin : " + force);
		return 0;
	}

	@Override
	public int updateProgress(int progress) {
		Log.i("ucvr UpdateResult", "updateProgress : " + progress);
		return 0;
	}
}
