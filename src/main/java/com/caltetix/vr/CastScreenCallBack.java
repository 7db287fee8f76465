/*
 * Relays cast-screen results to Unity's cvrMsgNotify object: initResult sends only the error code,
 * and messageCallBack sends the message text.
 */
package com.caltetix.vr;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class CastScreenCallBack implements IAdaptPlatformCallback {
    public void initResult(int error, String desc)
    {
        Log.i("ucvr CastScreenCallBack", "initResult : "+error+";desc"+desc );
        // Unity receives the numeric error as a string, and desc is only logged.
        UnityPlayer.UnitySendMessage("cvrMsgNotify", "CSInitResult", String.valueOf(error));
    }
    public void messageCallBack(String desc)
    {
        Log.i("ucvr CastScreenCallBack", "messageCallBack : " + desc);
        UnityPlayer.UnitySendMessage("cvrMsgNotify", "CSMessageCallBack", desc);
    }
}
