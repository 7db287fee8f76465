package com.caltetix.vr.dsource;

import android.media.MediaFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Contract for a source of encoded video and audio frames plus input forwarding. The video Ext read
 * hands on GetVideoFrame's frame by default, the audio Ext read returns 0 (no data), and
 * setDecodeStatus is a no-op unless overridden.
 */
public abstract class DataSourceBase {
    public abstract Boolean open(String sourceString);
    public abstract void close(); 
    public abstract void start();
    public abstract void stop();
    public abstract int[] GetVideoFrame(byte[] vBuf, byte[] sampleInfo);
    public int GetVideoFrameExt(byte[] vBuf){
        return GetVideoFrame(vBuf, new byte[128])[0];
    }
    public abstract int GetAudioFrame(byte[] aBuf);
    public int GetAudioFrameExt(byte[] buf){
        return 0;
    }

    public abstract MediaFormat GetVideoFormat();
    public abstract MediaFormat GetAudioFormat();
    public abstract long GetVideoSampleTime();
    public abstract boolean DispatchGenericMotionEvent(MotionEvent event);
    public abstract boolean DispatchKeyEvent(KeyEvent keyEvent);
    public abstract boolean DispatchTouchEvent(MotionEvent ev);
    public void setDecodeStatus(int decodeStatus){

    }
}
