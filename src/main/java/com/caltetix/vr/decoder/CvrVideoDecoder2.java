package com.caltetix.vr.decoder;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.CallSuper;
import android.view.Surface;

import com.caltetix.vr.CvrLog;
import com.caltetix.vr.dsource.DataSourceBase;
import com.caltetix.vr.dsource.MediaBufferProxy;
import com.caltetix.vr.render.CvrRender;
import com.caltetix.vr.utils.CvrSpecialFrameUtils;
import com.caltetix.vr.utils.NonBlockHandler;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Feeds video frames from a MediaBufferProxy into a MediaCodec that renders to a Surface. Input,
 * output and decode-status checks all run as messages on the one "Cvr-Decoder" HandlerThread, so a
 * blocking step delays the others.
 */
public class CvrVideoDecoder2 {
    private static final String TAG = "Cvr:VDec";
    /* 
    * if Decoder output is to surface, specify this instance here,
    * otherwise null
    */
    protected SurfaceTexture mSurfaceTexture = null;
    protected Surface mSurface = null;
    protected MediaCodec mMediaCode;
    protected DataSourceBase mDataSource;
    protected OutputFrameQueue mQueue;
    private OutputFrameTexture mOutputRender;
    protected int configFlag = 0;
    protected MediaBufferProxy mBufferProxy;
    protected boolean isRemoveTail = true;

    protected void updateDecodeInputTime() {
        decodeInputTime = System.currentTimeMillis();
    }

    protected void updateDecodeOutputTime() {
        decodeOutputTime = System.currentTimeMillis();
    }

    private long mInFrameCount = 0;
    private long decodeInputTime = 0; //decode codec input frame time
    private long decodeOutputTime = 0;//decode codec out frame time

    /**
     * A gap of more than 5 s between the last input and output timestamps reports status 1,
     * otherwise 0. For example, input 12000 ms and output 6500 ms gives 5500 > 5000, so the status
     * is 1.
     */
    private static final long DECODE_NORMAL_INTERVAL = 5000; //5s
    private static final long CHECK_DECODE_STATUS_DELAYED = 1000; //1000ms

    private Handler decodeStatusCheckHandler;
    private Runnable decodeStatusCheckRunnable = new Runnable() {

        @Override
        public void run() {

            checkDecodeStatusAndFeedback();

        }
    };

    /**
     * Reports the decode status to the data source and schedules the next check.
     * */
    private void checkDecodeStatusAndFeedback() {
        CvrLog.i(TAG, "Enter checkDecodeStatusAndFeedback()");
        if (Math.abs(decodeOutputTime - decodeInputTime) <= DECODE_NORMAL_INTERVAL) {
            mDataSource.setDecodeStatus(0);
        } else {
            CvrLog.e(TAG, "Nofity Cloud decode exception.");
            mDataSource.setDecodeStatus(1);
        }
        // Reposts itself, so checks repeat every second until disableCheckDecodeStatus removes
        // them.
        decodeStatusCheckHandler.postDelayed(decodeStatusCheckRunnable, CHECK_DECODE_STATUS_DELAYED);
        CvrLog.i(TAG, "Leave checkDecodeStatusAndFeedback()");
    }

    protected void enableCheckDecodeStatus() {
        // Must run after the HandlerThread has started; the constructor guarantees that.
        decodeStatusCheckHandler = new Handler(handlerThread.getLooper());
        decodeStatusCheckHandler.postDelayed(decodeStatusCheckRunnable, CHECK_DECODE_STATUS_DELAYED);
    }

    protected void disableCheckDecodeStatus() {
        decodeStatusCheckHandler.removeCallbacks(decodeStatusCheckRunnable);
    }

    protected HandlerThread handlerThread;

    private NonBlockHandler mProgessHandler;

    public CvrVideoDecoder2(DataSourceBase dataSource) {
        mDataSource = dataSource;
        mBufferProxy = new MediaBufferProxy(MediaBufferProxy.MediaBufferType.Video, mDataSource);
        handlerThread = new HandlerThread("Cvr-Decoder");
        handlerThread.start();

        mQueue = new OutputFrameQueue();

        // Picks isRemoveTail and configFlag from the manufacturer before init() uses them.
        checkManfacturer();
    }

    public static final String KEY_CROP_LEFT = "crop-left";
    public static final String KEY_CROP_RIGHT = "crop-right";
    public static final String KEY_CROP_BOTTOM = "crop-bottom";
    public static final String KEY_CROP_TOP = "crop-top";

    public CvrVideoDecoder2(DataSourceBase dataSource, SurfaceTexture surfaceTexture) {
        this(dataSource);
        mSurfaceTexture = surfaceTexture;
    }

    public CvrVideoDecoder2(DataSourceBase dataSource, Surface surface) {
        this(dataSource);
        mSurface = surface;
    }

    // decode data buffer
    protected byte[] frameBuffer = new byte[2 * 1024 * 1024];
    // decode frame info buffer, it store the info buffer temp
    protected byte[] frameInfoBuffer = new byte[512];
    // it store the get frame infomation buffer
    protected int[] bufSizes;

    protected ByteBuffer[] mInputBuffers;

    /**
     * Check the video frame data if has extra padding tail data,
     * like the remove special data frame,
     *
     * @param needRemoteTail  whether to strip the special tail data
     * @param frameData       the frame data
     * @param frameInfobuffer receives the private frame info data
     */
    protected int[] getVideoData(boolean needRemoteTail, byte[] frameData, byte[] frameInfobuffer) {
        // check the frame data if updata
        if (!mBufferProxy.Pull()) {
            CvrLog.v(TAG, "Not new frame data!");
            return null;
        }
        int privdataHlen = 0, privdataDlen = 0, privdataSize = 0, privdateTailLen = 0;
        int[] lengths = new int[2];
        lengths[0] = mBufferProxy.getBuffer(frameData);

        // Check frame data flag to find the add private info data, usually it has add 00 00 00 01 ****
        if (frameData[0] == 0x00 && frameData[1] == 0x00 && frameData[2] == 0x00 && frameData[3] == 0x01 && frameData[4] == 0x1a) {// 26-0x1a
            if (frameData[5] == 'V' && frameData[6] == 'R' && frameData[8] == 'H') {
                // check start==0  then skip the loadInfo data
                privdataHlen = 5;
                // Little-endian 32-bit length from bytes 9..12, plus 4. For bytes 10 00 00 00 this
                // gives 16 + 4 = 20, so the payload starts at 5 + 20 = 25. A 1000-byte frame with
                // no tail then yields 975 bytes.
                privdataDlen = frameData[9] & 0x000000ff | (frameData[10] << 8) & 0x0000ff00 | (frameData[11] << 16) & 0x00ff0000 | (frameData[12] << 24) & 0xff000000;
                privdataDlen += 4;
                // Rejects a length that wrapped negative from the high byte, one that overflows
                // frameInfobuffer (512), or one that runs past the frame.
                if (privdataDlen < 0 || privdataDlen > frameInfobuffer.length
                        || privdataHlen + privdataDlen > lengths[0]) {
                    CvrLog.e(TAG, "error frame info length " + privdataDlen);
                    return null;
                }
                System.arraycopy(frameData, privdataHlen, frameInfobuffer, 0, privdataDlen);
            } else {
                // Header and info lengths stay 0 here, so the whole frame, marker included, goes
                // to the decoder.
                CvrLog.e(TAG, "Is sw enc frame?");
            }
        } else if (frameData[0] == 0x00 && frameData[1] == 0x00 && frameData[2] == 0x00 && frameData[3] == 0x01) {
            privdateTailLen = 0;
            privdataDlen = 0;
            privdataHlen = 0;
            CvrLog.d(TAG, "Is 2d mode");
        } else {
            CvrLog.e(TAG, "error frame data!");
            return null;
        }

        if (needRemoteTail) {
            //get frame data don't have  extra padding tail data
            privdateTailLen = CvrSpecialFrameUtils.checkSpecialTailLen(frameData, lengths[0]);
        }
        // Returns {payload size, info length}, or null for no new frame, an unknown start code or
        // a negative payload. The payload is moved to the start of frameData.
        privdataSize = lengths[0] - (privdataHlen + privdataDlen) - privdateTailLen;
        if (privdataSize < 0) {
            CvrLog.e(TAG, "error frame data size " + privdataSize);
            return null;
        }
        // The source and destination ranges overlap. System.arraycopy copies as if through a
        // temporary array.
        System.arraycopy(frameData, privdataHlen + privdataDlen, frameData, 0, privdataSize);
        CvrLog.v(TAG, "Input MediaCodec data size " + privdataSize + " origSize " + lengths[0] + " privHeaderSize " + (privdataHlen + privdataDlen) + " privTailSize " + privdateTailLen);
        return new int[]{privdataSize, privdataDlen};
    }

    /**
     * Call: when enable Waterfall,  close right eye video
     *
     * @param ignore
     */
    public void isIgoreRightEye(boolean ignore) {
        mQueue.isIgoreRightEye(ignore);
    }

    /**
     * different stream has different frame data, so we should remote padding tail data
     */
    private void checkManfacturer() {
        CvrLog.d(TAG, "configure decoder Build.MANUFACTURER:" + Build.MANUFACTURER);
        if (Build.MANUFACTURER.toUpperCase().contains("Hisilicon".toUpperCase())) {
            isRemoveTail = false;  //hisilicon deviece has no need to remove tail
            // Passed unchanged as the flags argument of MediaCodec.configure.
            configFlag = 2;
        } else if (Build.MANUFACTURER.toUpperCase().contains("HUAWEI")) {
            isRemoveTail = false;//huawei deviece has no need to remove tail
            configFlag = 0;
        } else {
            isRemoveTail = true;//other deviece need to remove tail
            configFlag = 0;
        }
    }

    /**
     * Returns false when the source has no format or no output surface is set. The codec is
     * created before the surface check, and released again when that check fails.
     */
    protected boolean init() throws IOException {
        CvrLog.d(TAG, "Enter init()");
        MediaFormat format = mDataSource.GetVideoFormat();

        if (format == null) {
            return false;
        }

        mMediaCode = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        mQueue.setMediaCodec(mMediaCode);

        mOutputRender = new OutputFrameTexture(mMediaCode, mQueue);

        // When a SurfaceTexture was given, a Surface made from it replaces any Surface passed in.
        // Renderer and texture sizes are set to the stream's width and height first.
        if (mSurfaceTexture != null) {

            int w = format.getInteger(MediaFormat.KEY_WIDTH);
            int h = format.getInteger(MediaFormat.KEY_HEIGHT);

            CvrRender.setVideoFrameSize(w, h);
            CvrRender.surfaceTextureSizeChange(w, h);
            mSurfaceTexture.setDefaultBufferSize(w, h);
            mOutputRender.setSurfaceTexureFrameAvailableListener(mSurfaceTexture);

            mSurface = new Surface(mSurfaceTexture);

            CvrLog.i(TAG, "Decoder output to SurfaceTexture w/h=[" + w + "/" + h + "]");
        }

        if (mSurface == null) {
            CvrLog.e(TAG, "no Setting Surface or SurfaceTexture.");
            mMediaCode.release();
            mMediaCode = null;
            return false;
        }

        mMediaCode.configure(format, mSurface, null, configFlag);
        mOutputRender.start();

        // The status check only starts once configuration has succeeded.
        enableCheckDecodeStatus();

        CvrLog.d(TAG, "init() Leave");
        return true;
    }

    protected int dequeueInputBufferIndex(){
        int index;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        do {
            // Polls in 1 ms waits until a buffer frees up. Returns -1 only after stop() sets
            // isStop.
            index = mMediaCode.dequeueInputBuffer(timeoutUs);
            if (index >= 0) {
                return index;
            }
            // The codec frees no input buffer while its outputs wait, and the output step runs
            // on this same thread, so outputs are taken here while waiting.
            int outputIndex = mMediaCode.dequeueOutputBuffer(info, 0);
            if (outputIndex >= 0) {
                updateDecodeOutputTime();
                mQueue.pushOutputBuffer(outputIndex, info);
            }
        } while (index < 0 && !isStop);
        return -1;
    }

    private ByteBuffer getDecoderInputBuffer(int inputBufferIndex) {
        ByteBuffer buffer = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            buffer = mMediaCode.getInputBuffer(inputBufferIndex);
        } else {
            if (mInputBuffers == null) {
                mInputBuffers = mMediaCode.getInputBuffers();
            }
            buffer = mInputBuffers[inputBufferIndex];
        }
        return buffer;
    }

    /**
     * Transmission data to the mediacode
     *
     * @param inputBufferIndex inputBufferIndex
     * @param frame            data
     * @param size             data size
     * @param offset           presentation time in microseconds
     */
    @Deprecated
    protected boolean inject(int inputBufferIndex, byte[] frame, int size, long offset) {
        if (inputBufferIndex >= 0) {
            ByteBuffer buffer = getDecoderInputBuffer(inputBufferIndex);
            buffer.put(frame, 0, size);
            mMediaCode.queueInputBuffer(inputBufferIndex,
                    0 /* offset */,
                    size,
                    offset /* persentationTimeUs */,
                    0 /* flags */);
            return true;
        }
        return false;
    }

    /**
     * Transmission data to the mediacode
     *
     * @param inputBufferIndex inputBufferIndex
     * @param buffer           data
     * @param offset           presentation time in microseconds
     */
    protected boolean pushInputBuffer(int inputBufferIndex, ByteBuffer buffer, long offset) {
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = getDecoderInputBuffer(inputBufferIndex);
            // put() consumes the source buffer, so take its size first
            int size = buffer.limit() - buffer.position();
            inputBuffer.put(buffer);
            mMediaCode.queueInputBuffer(inputBufferIndex,
                    0 /* offset */,
                    size,
                    offset /* persentationTimeUs */,
                    0 /* flags */);
            return true;
        }
        return false;
    }

    public boolean start() {
        isStop = false;
        mProgessHandler = new NonBlockHandler(handlerThread.getLooper());
        inputRunnable = new DecodeInputRunnable();
        outputRunnable = new DecodeOutputRunnable();


        mProgessHandler.post(inputRunnable);

        return true;
    }

    public void stop() {
        // Queued runnables are cleared first, and the flag ends any dequeue loop already running.
        mProgessHandler.clearTask();
        isStop = true;
        mQueue.stop();
        if (mOutputRender != null) {
            mOutputRender.interrupt();
        }
    }

    private Runnable inputRunnable, outputRunnable;

    @CallSuper
    public void release() {
        // The codec and the Surface made from the SurfaceTexture are released on the decoder's
        // task queue, after the task that may still be running; tasks after stop() do nothing.
        if (mProgessHandler != null) {
            mProgessHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mMediaCode != null) {
                        mMediaCode.release();
                    }
                    if (mSurfaceTexture != null && mSurface != null) {
                        mSurface.release();
                    }
                }
            });
        }
        // quitSafely still runs messages that are already due before the thread ends.
        handlerThread.quitSafely();
    }

    private long timeoutUs = 1000;//1000us == 1ms
    volatile boolean isStop = true;

    private class DecodeInputRunnable implements Runnable {

        @Override
        public void run() {
            if (isStop) {
                return;
            }
            bufSizes = getVideoData(isRemoveTail, frameBuffer, frameInfoBuffer);
            if (bufSizes != null && bufSizes[0] > 0) {

                // transmit data to the decoder
                // check the mMediaNode is exist
                if (mMediaCode == null) {
                    try {
                        // The codec is built lazily on the first valid frame. start() is skipped
                        // when init() returns false.
                        if (init()) {
                            mMediaCode.start();
                        }
                    } catch (IOException e) {
                        // No decoder for this type on the device: decoding ends here.
                        e.printStackTrace();
                        return;
                    }
                    // Without a codec the frame is dropped, and the next one tries again.
                    if (mMediaCode == null) {
                        mProgessHandler.postDelayed(inputRunnable, 3);
                        return;
                    }
                }
                int inputBufferIndex = dequeueInputBufferIndex();
                // The frame count is the presentation time that pairs the output with its frame info.
                OutputFrameQueue.Tag frameTag = new OutputFrameQueue.Tag(mInFrameCount);
                if (bufSizes[1] > 0) {
                    frameTag.setVRFrameInfoBytes(frameInfoBuffer, bufSizes[1]);
                }
                mQueue.pushInputBuffer(mInFrameCount, frameTag);
                updateDecodeInputTime();
                inject(inputBufferIndex, frameBuffer, bufSizes[0], mInFrameCount++);
                // After a frame is fed, input is retried at once and an output drain is queued.
                // With no frame, input is retried after 3 ms.
                mProgessHandler.post(inputRunnable);
                mProgessHandler.post(outputRunnable);
            } else {
                mProgessHandler.postDelayed(inputRunnable, 3);
            }
        }
    }

    private class DecodeOutputRunnable implements Runnable {

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        @Override
        public void run() {
            if (isStop) {
                return;
            }
            // Each input step posts another output runnable. Removing pending copies first keeps
            // at most one queued, and the repost below keeps output polling between inputs.
            mProgessHandler.removeCallbacks(outputRunnable);
            int decoderOutputBufferIndex = mMediaCode.dequeueOutputBuffer(info, timeoutUs);
            if (decoderOutputBufferIndex >= 0) {
                // Only a real output buffer counts as decode progress for the status check.
                updateDecodeOutputTime();
                mQueue.pushOutputBuffer(decoderOutputBufferIndex, info);
            }
            mProgessHandler.post(outputRunnable);
        }
    }

}
