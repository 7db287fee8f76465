/*
 * Implements CVRMsgNotify by forwarding each status or dialog text unchanged to the Unity object
 * "cvrMsgNotify", using the interface method's name as the Unity method name.
 */
package com.caltetix.vr;

import com.caltetix.vr.render.CVRMsgNotify;
import com.unity3d.player.UnityPlayer;

public class VRMsgNotify implements CVRMsgNotify {

	@Override
	public void appStatusCallback(String statusDescription) {
		UnityPlayer.UnitySendMessage("cvrMsgNotify", "appStatusCallback", statusDescription);

	}

	@Override
	public void systemStatusCallback(String statusDescription) {
		UnityPlayer.UnitySendMessage("cvrMsgNotify", "systemStatusCallback", statusDescription);
	}

	@Override
	public void simpleShowDialog(String statusDescription) {
		UnityPlayer.UnitySendMessage("cvrMsgNotify", "simpleShowDialog", statusDescription);
	}
}
