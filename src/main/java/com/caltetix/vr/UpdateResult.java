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
	public void installResult(int i) {
		UnityPlayer.UnitySendMessage("cvrMsgNotify", "installResult", String.valueOf(i));
		Log.i("ucvr UpdateResult", "installResult : " + i);
	}

	@Override
	public int popUpdateWin(int i) {
		Log.i("ucvr UpdateResult", "popUpdateWin : " + i);
		return 0;
	}

	@Override
	public int updateProgress(int i) {
		Log.i("ucvr UpdateResult", "updateProgress : " + i);
		return 0;
	}
}
