/*
 * Feeds MPEG-TS bytes from an InputStream into a native TS-to-ES converter and serves the
 * converted video to callers. open initialises the converter, start launches a loader thread that
 * reads the stream in 1880-byte chunks and pushes them in, and GetVideoFrame drains converted data
 * from the same converter. isStop is shared between the caller and the loader thread. stop sets it
 * and frees the converter under the instance lock, which the loader also holds while pushing, so
 * freeing and pushing never overlap. No audio is produced.
 */
package com.caltetix.vr.dsource;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.caltetix.vr.CvrLog;

import java.io.InputStream;
import java.nio.ByteBuffer;

@Deprecated
public abstract class LocalTsFileDataSource extends DataSourceBase{

    private static final String TAG = "CVR:LocalTsFileDataSource";
    static{
        System.loadLibrary("CvrTestEnv");  //加载本地共享库
    }

    /**
     * Starts true so the loader does nothing until start clears it; volatile so the loader thread
     * sees a stop without holding the lock.
     */
    private volatile boolean isStop = true;
    private InputStream inputStream = null;

    public static native void initTStoES(); //初始化
    public static native void purTsStream(byte[] buffer,int len);  //单个ts传入
    public static native int  getESStream(byte[] buffer);
    public static native void freeTStoES();   //销毁
    public static native boolean isWaitPutTsStream();

    public static native int getNALStream(byte[] buffer);

    public LocalTsFileDataSource(InputStream inputStream) {
        this.inputStream = inputStream;
    }
    @Override
    public Boolean open(String dstIp) {
        CvrLog.i(TAG, "InitTStoES()");
        initTStoES();
        CvrLog.i(TAG, "InitTStoES() done");

        return true;
    }

    @Override
    public void close() {
        CvrLog.i(TAG, "freeTStoES()");
        freeTStoES();
        CvrLog.i(TAG, "freeTStoES() done");
    }

    @Override
    public void start() {

        isStop = false;
        // Each call spawns a new loader thread; open must have run first so the native converter
        // exists before data is pushed.
        new LoadFileTsData().start();
    }

    @Override
    public void stop() {

        // The loader puts packets under the same lock, so the converter is not freed mid-put.
        synchronized (this) {
            isStop = true;
            close();
        }
    }

    @Override
    public int[] GetVideoFrame(byte[] Buf, byte frameBuf[]) {

        int []info = new int[2];
        // info[0]: payload block size, info[1]: frame info block size
        info[0] = getESStream(Buf);
        info[1] = 0;
        return info;
    }

    @Override
    public int GetAudioFrame(byte[] Buf) {
        return 0;
    }

    @Override
    public MediaFormat GetAudioFormat() {
        MediaFormat aformat = new MediaFormat();
        aformat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        aformat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
        aformat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
        aformat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        aformat.setInteger(MediaFormat.KEY_IS_ADTS, 0);
        aformat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        byte[] data = { 0x12, 0x12 };
        ByteBuffer csd0 = ByteBuffer.wrap(data);
        aformat.setByteBuffer("csd-0", csd0);
        return aformat;
    }

    @Override
    public long GetVideoSampleTime() {
        return 0;
    }

    @Override
    public boolean DispatchGenericMotionEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean DispatchKeyEvent(KeyEvent ev) {
        return false;
    }

    @Override
    public boolean DispatchTouchEvent(MotionEvent ev) {
        return false;
    }

    private class LoadFileTsData extends Thread {
        /**
         * 1880 bytes holds ten 188-byte transport stream packets per read.
         */
        private static final int BUF_SIZE = 1880;
        @Override
        public void run(){
            while (!isStop) {
                try {
                    //加载本地文件流
                    LocalTsFileDataSource.this.inputStream.mark(0);
                    byte [] tsBuf = new byte[BUF_SIZE];
                    int redLen = -1;
                    while ((redLen = LocalTsFileDataSource.this.inputStream.read(tsBuf)) != -1) {
                        if (!isStop) {
                            // Polls every millisecond while the native side reports it is not
                            // ready for more input, so reading keeps pace with the converter.
                            while (isWaitPutTsStream()){
                                Thread.sleep(1);
                            }

                            synchronized (LocalTsFileDataSource.this) {
                                // isStop is checked again inside the lock because stop may have
                                // freed the converter while this thread waited for the lock.
                                if (!isStop) purTsStream(tsBuf,redLen);
                            }
                        }
                        else {
                            break;
                        }
                    }

                    // After end of stream the thread waits 30 seconds, then marks the source
                    // stopped and exits, so the stream is read only once and the outer loop never
                    // repeats.
                    Thread.sleep(30000);

                    isStop = true;
                    return ;

                } catch (Exception e) {
                    // A read error or interrupt ends the loader without setting isStop.
                    e.printStackTrace();
                    return;
                }
            }

            return;

        }
    }
}
