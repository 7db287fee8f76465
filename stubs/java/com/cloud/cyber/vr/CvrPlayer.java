/*
 * Stand-in for the cloud-streaming SDK's player (the client of a game's cloud server; not served by any registry).
 */
package com.cloud.cyber.vr;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cloud.cyber.callback.CyberAppServerAddressNotify;
import com.cloud.cyber.callback.CyberPlayerMessageCallback;
import com.cloud.cyber.callback.PlayStatusNotify;

public class CvrPlayer {
    public static CvrPlayer GetInstance(Activity activity, int deviceTypeCode) {
        return new CvrPlayer();
    }

    public void SetLogLevel(int level) {
    }

    public void SetMsgCallback(CyberPlayerMessageCallback callback) {
    }

    public void SetAPPStatusCallback(PlayStatusNotify callback) {
    }

    public void SetAppServerAddressCallback(CyberAppServerAddressNotify callback) {
    }

    public void StartPlay(String url) {
    }

    public void Stop() {
    }

    public int GetVideoFrameEx(byte[] buf) {
        return 0;
    }

    public int GetAudioFrame(byte[] buf) {
        return 0;
    }

    public int getVideoType() {
        return 2;
    }

    public void GetVideoFrameSize(int[] size) {
    }

    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return true;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return true;
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        return true;
    }

    public void setDecodeStatus(int status) {
    }
}
