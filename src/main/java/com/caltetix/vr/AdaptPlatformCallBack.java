/*
 * Forwards the platform client's registration result and heartbeat commands to Unity's
 * cvrMsgNotify object, logging each one first.
 */
package com.caltetix.vr;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AdaptPlatformCallBack implements IAdaptPlatformCallback {
    public void initResult(int error, String desc)
    {
        Log.i("ucvr AdaptPlatform", "initResult : "+error+";desc"+desc );
        // On success the desc passed in is the terminal code as a string, so Unity gets that code
        // and the error value is only logged.
        UnityPlayer.UnitySendMessage("cvrMsgNotify", "CSAdaptPlatformInitResult", desc);
    }
    public void messageCallBack(String desc)
    {
        Log.i("ucvr AdaptPlatform", "messageCallBack : " + desc);
        UnityPlayer.UnitySendMessage("cvrMsgNotify", "CSAdaptPlatformMessageCallBack", desc);
    }
}
