/*
 * Wraps a native library, loaded when the class is first used, as a video and audio source. open
 * parses a colon-separated address and opens the native session; start, close and shutdown drive
 * it, and mStarted tracks whether it is open. The frame getters copy frames from native code into
 * caller buffers, and return empty results while mStarted is false. GetVideoFormat picks fixed
 * codec-config bytes by stream type, and GetAudioFormat returns a fixed AAC format. Input events
 * are never consumed.
 */
package com.caltetix.vr.dsource;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.caltetix.vr.CvrLog;
import com.caltetix.vr.render.CvrNotify;

import java.nio.ByteBuffer;

@Deprecated
public class DirectConnectSource extends DataSourceBase {

    /**
     * Fixed codec-config bytes handed to the decoder as csd buffers in GetVideoFormat; the stream
     * type picks which set is used.
     */
    private final byte[] DummySPS = {0,0,0,1,103,100,0,32,-84,43,64,32,2,13,-128,-120,0,0,31,64,0,14,-90,4,122,85};
    private final byte[] DummyPPS = {0,0,0,1,104,-18,60,-80};
    private final byte[] DummyCSD_H265 = { 0,0,0,1,64,1,12,1,-1,-1,33,64,0,0,3,0,0,3,0,0,3,0,0,3,0,120,-84,9,0,0,0,1,66,1,1,33,64,0,0,3,0,0,3,0,0,3,0,0,3,0,120,-96,2,0,-128,32,22,90,-46,-112,-106,75,-116,4,4,0,0,3,0,4,0,0,3,0,-16,32,0,0,0,1,68,1,-64,-9,-64,-52,-112 };

    /**
     * Stream type, 2 unless open reads another value; it chooses the format built in
     * GetVideoFormat.
     */
    private int mVideoStreamType = 2;

    /**
     * Native audio output lands here first; GetAudioFrame copies it out without its first 7 bytes.
     */
    private byte[] mAudioBuf = new byte[16384];
    private boolean mStarted = false;
    private float[] mHMDFovs = new float [8];
    private CvrNotify mMsgNotify = new CvrNotify();

    static {
        System.loadLibrary("CvrDataSource");
    }

    private static native int NativeOpen(String ip, int port, String param);
    private static native void NativeClose();
    private static native void NativeShutdown();
    private static native void NativeStart();
    private static native int[] NativeGetVideoFrame(byte[] data, byte[] frameInfo, int[] remainFrameNum);
    private static native int NativeGetAudioFrame(byte[] data, int[] remainFrameNum);
    private static native int NativeGetVideoFrameWidth();
    private static native int NativeGetVideoFrameHeight();
    private static native int NativeGetNetState();
    private static native void NativeSetVideoStreamType(int streamType);


    public DirectConnectSource() {
    }

    /**
     * Example: "h:9000:x:y:z:3&UserID=1" gives host "h", port 9000 and param "x", and the stream
     * type 3 after cutting addr[5] at its first "&". addr[1] must be numeric. An addr[5] holding
     * "&" but not "UserID" is parsed whole and throws NumberFormatException. While started, it
     * returns true without reopening. A non-zero native result sends a network status to the app
     * and returns false.
     */
    public Boolean open(String url) {

        CvrLog.i("CloudBranshDataSource", "URL " + url);

        if (mStarted)
            return true;

        String[] addr = url.split(":");
        int port = Integer.parseInt(addr[1]);

        if (addr.length >= 6) {
            if (addr[5].contains("UserID"))
                addr[5] = addr[5].substring(0, addr[5].indexOf("&"));

            mVideoStreamType = Integer.parseInt(addr[5]);
            NativeSetVideoStreamType(mVideoStreamType);
        }

        if (0 != NativeOpen(addr[0], port, addr[2])) {
            mMsgNotify.sendSysStatusToAPP("networkException", "无法连接 " + addr[0], "000001");
            return false;
        }

        mStarted = true;
        return true;
    }

    /**
     * Both close and shutdown clear mStarted first, so a second call does nothing and the frame
     * getters return empty results.
     */
    public void close() {
        if (mStarted) {
            mStarted = false;
            NativeClose();
        }
    }

    public void shutdown() {
        if (mStarted) {
            mStarted = false;
            NativeShutdown();
        }
    }

    /**
     * Does not check mStarted; it reports start done with "0" right after the native call.
     */
    public void start() {
        NativeStart();
        mMsgNotify.sendAppStatusToAPP("appStartDone", "0", null);
    }

    public void stop() {
        shutdown();
    }


    /**
     * The 16-slot count array is allocated per call and its contents are discarded.
     */
    public int[] GetVideoFrame(byte[] data, byte[] frameInfo) {
        int[] remainFrameNum = new int[16];
        return GetVideoFrame(data, frameInfo, remainFrameNum);
    }

    public int GetAudioFrame(byte[] data) {
        int[] remainFrameNum = new int[16];
        return GetAudioFrame(data, remainFrameNum);
    }

    public int[] GetVideoFrame(byte[] bytes, byte[] frameInfo, int[] remainFrameNum) {

        if (!mStarted) {
            return new int[]{0, 0};
        }

        return NativeGetVideoFrame(bytes, frameInfo, remainFrameNum);
    }

    /**
     * Native code writes into mAudioBuf, not outBuf. Example: a native size of 207 copies bytes 7
     * to 206, which is 200 bytes, and returns 200; a size of 7 or less is returned as is and
     * nothing is copied. outBuf must hold size minus 7 bytes.
     */
    public int GetAudioFrame(byte[] outBuf, int[] remainFrameNum) {

        if (!mStarted)
            return 0;

        int size = NativeGetAudioFrame(mAudioBuf, remainFrameNum);

        if (size > 7) {
            size -= 7;
            System.arraycopy(mAudioBuf, 7, outBuf, 0, size);
        }
        return size;
    }

    public MediaFormat GetVideoFormat() {

        int width = NativeGetVideoFrameWidth();
        int height = NativeGetVideoFrameHeight();
        MediaFormat ret = null;

        // Only 2 (AVC, SPS and PPS as csd-0/csd-1) and 3 (HEVC, single csd-0) are handled; any
        // other type leaves ret null, and null is returned.
        switch (mVideoStreamType) {
            case 2:
                ret = MediaFormat.createVideoFormat("video/avc", width, height);
                ret.setString("KEY_MIME", "video/avc");

                ret.setByteBuffer("csd-0", ByteBuffer.wrap(DummySPS, 0, DummySPS.length));
                ret.setByteBuffer("csd-1", ByteBuffer.wrap(DummyPPS, 0, DummyPPS.length));
                break;

            case 3:
                ret = MediaFormat.createVideoFormat("video/hevc", width, height);
                ret.setString("KEY_MIME", "video/hevc");

                ret.setByteBuffer("csd-0",  ByteBuffer.wrap(DummyCSD_H265, 0, DummyCSD_H265.length));
                break;

            default:
                break;
        }

        // KEY_OPERATING_RATE exists from API 23, and a rate of Short.MAX_VALUE asks the codec to
        // decode as fast as it can.
        if(ret != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ret.setInteger(MediaFormat.KEY_OPERATING_RATE, Short.MAX_VALUE);
        }

        return ret;
    }

    /**
     * Fixed format that does not depend on the stream: stereo, 44100 Hz, 128 kbit/s, AAC-LC,
     * non-ADTS frames, with a two-byte csd-0.
     */
    public MediaFormat GetAudioFormat() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        format.setInteger(MediaFormat.KEY_IS_ADTS, 0);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

        byte[] data = new byte[]{(byte) 0x12, (byte) 0x12};
        ByteBuffer csd_0 = ByteBuffer.wrap(data);
        format.setByteBuffer("csd-0", csd_0);

        return format;
    }

    /**
     * No timestamps are supplied, so this is always 0.
     */
    public long GetVideoSampleTime() {
        return 0;
    }

    public int GetNetState() { return NativeGetNetState(); };

    /**
     * All three dispatchers return false, so no input event is consumed here.
     */
    public boolean DispatchGenericMotionEvent(MotionEvent event) {return false; }
    public boolean DispatchKeyEvent(KeyEvent keyEvent) { return false;}
    public boolean DispatchTouchEvent(MotionEvent ev) { return false; }
}
