/*
 * Decodes a compressed audio stream with a MediaCodec and plays the PCM through native methods
 * from the CvrAudioPlayer library. start() initialises the native player, builds the decoder from
 * the data source's audio format and launches one input thread. That thread pulls frames, queues
 * each into the codec, drains every ready output, asks AVSyncHelper whether to play it, and hands
 * played PCM to the native side. An index cycling from 0 to 30 is sent as the codec's presentation
 * time, linking each output to the pts and wall time recorded at input. stop() ends the thread
 * before releasing the codec and native player.
 */
package com.caltetix.vr.decoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.caltetix.vr.CvrLog;
import com.caltetix.vr.dsource.DataSourceBase;
import com.caltetix.vr.dsource.MediaBufferProxy;
import com.caltetix.vr.utils.AVSyncHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class CvrAudioDecoder {
    static {
        // Loaded in the static initializer, so the native methods are bound before any instance
        // can call them.
        System.loadLibrary("CvrAudioPlayer");
    }

    private final static String TAG = "CVR:ADec";
    /**
     * Volatile so the input thread sees the flag that stop() sets on another thread.
     */
    private volatile Boolean mThreadExit = false;
    private MediaCodec mDecoder;
    private MediaFormat mFormat;
    private Thread mInputThread;
    private ByteBuffer[] mInputBuffers, mOutputBuffers;

    private DataSourceBase mDataSource;
    private MediaBufferProxy mBufferProxy;

    private static native void nativeOSLInit();

    private static native void nativeOSLUninit();

    /**
     * Plays the first size bytes of frame, as copied from a decoder output buffer.
     */
    private static native void nativeOSLPlay(byte[] frame, int size);

    public CvrAudioDecoder(DataSourceBase dataSource) {
        mDataSource = dataSource;
    }

    public void start() {

        nativeOSLInit();

        mFormat = mDataSource.GetAudioFormat();
        mBufferProxy = new MediaBufferProxy(MediaBufferProxy.MediaBufferType.Audio, mDataSource);

        try {
            // If no decoder exists for the MIME type, start() returns with the native player
            // initialised but no thread running; mDecoder stays null, so stop() skips the codec
            // and only tears down the native side.
            mDecoder = MediaCodec.createDecoderByType(mFormat.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        mDecoder.configure(mFormat, null, null, 0);
        mDecoder.start();

        // These arrays are used only below Lollipop; newer releases fetch each buffer by index.
        mInputBuffers = mDecoder.getInputBuffers();
        mOutputBuffers = mDecoder.getOutputBuffers();

        mInputThread = new CvrAudioDecoder.InputThread();
        mInputThread.setName("CVR:ADecIn");
        mInputThread.start();

    }

    /**
     * Keyed by the cycling index, so each map holds at most 31 entries and a key's old entry is
     * overwritten when the index comes round again.
     */
    Map<Long, Double> inputPtsLists = new HashMap<Long, Double>();
    Map<Long, Long> inputTimeLists = new HashMap<Long, Long>();

    private void enqueueDecoderBuffer() {

    }

    private void dequeueDecoderBuffer() {

    }

    private class InputThreadExt extends Thread {
        public void run() {
            super.run();
        }

    }

    private class InputThread extends Thread {
        /**
         * Each compressed frame is copied here before inject() puts it into a codec input buffer.
         */
        byte[] frameBuf = new byte[1024 * 10];
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int outputBytes = 0;
        ByteBuffer outputBuffer = null, inputBuffer = null;
        byte[] pcmBuf = new byte[1024 * 16];
        int outputBufferIndex = 0;

        int fps=0;
        long lastOutTime=0;

        public void run() {
            CvrLog.i(TAG, "Thread start");

            while (!mThreadExit) {
                int size = 0;
                // With a proxy, a false Pull() leaves size at 0, so the thread sleeps 10 ms and
                // polls again.
                if (mBufferProxy == null) {
                    size = mDataSource.GetAudioFrame(frameBuf);
                } else if (mBufferProxy.Pull()) {
                    size = mBufferProxy.getBuffer(frameBuf);
                }

                if (size > 0) {
                    inject(frameBuf, size);

                    // The index used for this frame is tested before the increment: 29 becomes 30,
                    // while 30 becomes 31 and is then reset to 0, so keys run 0 to 30.
                    if (index++ >= MAX_INDEX) {
                        index = 0;
                    }

                    fps++;
                    // Counts frames injected since the last log and logs the count about once a
                    // second.
                    if(System.currentTimeMillis() - lastOutTime >= 1000){
                        CvrLog.i(TAG,"Audio input fps " + fps);
                        fps = 0;
                        lastOutTime = System.currentTimeMillis();
                    }

                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        private boolean inject(byte[] data, int size) {
            int buffIndex;
            long time = 1000;
            boolean isBreakInput = false;

            // Blocks this thread, retrying in 1 ms waits, until the codec frees an input buffer or
            // stop() is called. Frames are only dropped at stop.
            do {
                buffIndex = mDecoder.dequeueInputBuffer(time);

                if (buffIndex >= 0) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        inputBuffer = mDecoder.getInputBuffer(buffIndex);
                        inputBuffer.clear();
                        inputBuffer.put(data, 0, size);
                    } else {
                        mInputBuffers[buffIndex].clear();
                        mInputBuffers[buffIndex].put(data, 0, size);
                    }
                    // The proxy's pts and the wall-clock time are stored under the same index
                    // passed as presentationTimeUs, so the output side can look both up again.
                    inputPtsLists.put(index, mBufferProxy.getPts());
                    inputTimeLists.put(index,System.currentTimeMillis());
                    mDecoder.queueInputBuffer(buffIndex, 0, size, index, 0);
                }
            } while (buffIndex < 0 && !mThreadExit);

            // Each inject polls the output once with the same 1 ms timeout, then drains whatever
            // else is ready.
            int decoderOutputBufferIndex = mDecoder.dequeueOutputBuffer(info, time);

            // The first result is handled even when it is an info code; the loop then continues
            // only while the next poll returns a buffer index, and a negative result from that
            // poll ends it unhandled.
            do {

                switch (decoderOutputBufferIndex) {
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        CvrLog.i(TAG,"INFO_OUTPUT_FORMAT_CHANGED");
                        break;
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        CvrLog.i(TAG,"INFO_OUTPUT_BUFFERS_CHANGED");
                        // The old array is stale after this event, so later pre-Lollipop lookups
                        // use the refreshed one.
                        mOutputBuffers = mDecoder.getOutputBuffers();
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        CvrLog.v(TAG,"INFO_TRY_AGAIN_LATER");
                        break;

                    default:
                        if (decoderOutputBufferIndex >= 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                outputBuffer = mDecoder.getOutputBuffer(decoderOutputBufferIndex);
                            } else {
                                outputBuffer = mOutputBuffers[decoderOutputBufferIndex];
                            }

                            outputBytes = info.size;
                            CvrLog.d(TAG, "Output frame  size: "+ outputBytes + " decoderOutputBufferIndex "+ decoderOutputBufferIndex +" inIndex "+index +" outIndex "+info.presentationTimeUs
                            + " decoderBuffer cache size "+Math.abs(index - info.presentationTimeUs));
                            // An output larger than pcmBuf (16 KB at first) gets a buffer of its size.
                            if (outputBytes > pcmBuf.length) {
                                pcmBuf = new byte[outputBytes];
                            }
                            try {
                                // PCM is copied out before the buffer is released back to the
                                // codec.
                                outputBuffer.get(pcmBuf, 0, outputBytes);
                                outputBuffer.clear();

                                mDecoder.releaseOutputBuffer(decoderOutputBufferIndex, false);

                                CvrLog.v(TAG,"Output frame done");

                                //sync
                                double pts = inputPtsLists.get(info.presentationTimeUs);
                                // Milliseconds between queueing the input frame and handling its
                                // output, e.g. queued at 1000 and output at 1040 gives 40.
                                long decodeTime = System.currentTimeMillis() - inputTimeLists.get(info.presentationTimeUs);

                                // Gets the recorded pts, the index of the latest input, this
                                // output's index and the decode delay; when the status is not
                                // PLAY, the decoded PCM is dropped.
                                AVSyncHelper.Status status = AVSyncHelper.getInstance().syncAudio(pts,index,info.presentationTimeUs,decodeTime);

                                if (status == AVSyncHelper.Status.PLAY) {
                                    nativeOSLPlay(pcmBuf, outputBytes);
                                }

                            } catch (Exception ex) {
                                // Any exception while copying, looking up the maps or syncing is
                                // logged and only this output is skipped; the drain loop goes on.
                                CvrLog.e(TAG,"Audio out frame err "+ex.getLocalizedMessage());
                            }
                        }
                }

                decoderOutputBufferIndex = mDecoder.dequeueOutputBuffer(info, time);
            } while (decoderOutputBufferIndex >= 0);
            return true;
        }


    }

    static final int MAX_INDEX = 30;
    long index = 0;

    public void stop() {
        // The flag stops the input loop. The 50 ms wait gives it time to notice, the interrupt
        // wakes it from its 10 ms sleep, and the codec and native player go only once it has ended.
        mThreadExit = true;

        try {
            Thread.sleep(50);

            if (mInputThread != null) {
                mInputThread.interrupt();
                mInputThread.join();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mDecoder != null) {
            mDecoder.stop();
            mDecoder.release();
        }

        nativeOSLUninit();
    }
}
