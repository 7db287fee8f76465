/*
 * Runs a render thread that feeds decoded video frames to a native renderer through a
 * SurfaceTexture. run() takes elements from an OutputFrameQueue and releases each element's codec
 * output buffer or buffers for rendering. It then waits up to 100 ms under mWaiter for
 * onFrameAvailable to raise mNotifyFrameAvailable, and passes the element's byte buffer and frame
 * number to CvrRender. A nested listener counts native refreshes per second and asks the queue,
 * through clearAvailable2, whether a frame can be locked. interrupt() clears the shared run flag
 * and wakes every waiter so the thread can exit.
 */
package com.caltetix.vr.decoder;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.caltetix.vr.CvrLog;
import com.caltetix.vr.dsource.MediaBufferProxy;
import com.caltetix.vr.render.CvrRender;

import java.nio.ByteBuffer;

/*
 * 处理视频的送显问题
 */
public class OutputFrameTexture extends Thread implements SurfaceTexture.OnFrameAvailableListener {
    private final static String TAG = "CVR:OutPutTexture";

    private MediaCodec mMediaCodec;
    private OutputFrameQueue mQueue;
    /**
     * Read by the render loops on this thread and cleared by interrupt() from another thread, so
     * it is volatile.
     */
    private volatile boolean isBackgroundRun = true;
    // frame available flag
    private boolean mNotifyFrameAvailable = false;
    // synchronize waiter
    private final Object mWaiter = new Object();
    /**
     * When true, the two-buffer path releases the buffer at index 1 with no wait and no native
     * callback.
     */
    private boolean isIgnoreRightEye = false;

    // texture waiter
    private final Object mSurfaceTextureUpdateWaiter = new Object();
    /**
     * Registered with CvrRender only when a native handle exists. interrupt() also calls it
     * directly to wake waiters.
     */
    private NativeSurfaceTextureUpdateListener nativeUpdateListener = new NativeSurfaceTextureUpdateListener();

    /**
     * With a NativeHandle of 0 the listener is never registered, so native refreshes are not
     * counted by this object.
     */
    public OutputFrameTexture() {
        super();
        setName("OutputFrameTexture");
        if (CvrRender.NativeHandle != 0) {
            CvrRender.setOnVideoTextureListener(nativeUpdateListener);
        }
    }

    /**
     * A queue is required before frames arrive: onFrameAvailable and onUpdatePrepare dereference
     * mQueue with no null check.
     */
    public OutputFrameTexture(MediaCodec mc, OutputFrameQueue queue) {
        this();
        mMediaCodec = mc;
        mQueue = queue;
    }
    /**
     * Must run before onUpdatePrepare, which passes the stored surfaceTexture to the queue. On 5.0
     * and later, callbacks go to a dedicated HandlerThread, which interrupt() quits.
     */
    public void setSurfaceTexureFrameAvailableListener(SurfaceTexture surfaceTexture) {
        CvrLog.d(TAG, "Enter setSurfaceTexureFrameAvailableListener()");
        this.surfaceTexture = surfaceTexture;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {    //5.0
            handlerThread = new HandlerThread("DecodeRenderFrame");
            handlerThread.start();
            surfaceTexture.setOnFrameAvailableListener(this,
                    new Handler(handlerThread.getLooper()));
        } else {
            surfaceTexture.setOnFrameAvailableListener(this);
        }
    }

    /*
	 * start(): 开始运行OutputFrameTexture线程
	 * 1、设置OutputFrameTexture的运行标志isBackgroundRun为true
	 * 2、启动运行线程
	 */
    public synchronized void start() {
        // The flag is set before the thread starts so the run loop is entered. Calling start twice
        // throws IllegalThreadStateException from Thread.
        isBackgroundRun = true;
        super.start();
    }

    /*
	 * interrupt(): 停止运行OutputFrameTexture线程
	 * 1、将运行标志isBackgroundRun设置为false
	 * 2、唤醒等待的纹理更新，退出HandlerThread，抛出中断
	 */
    public void interrupt() {
        CvrLog.d(TAG, "interrupt stop");

        // The flag is cleared first, so any wait loop or run loop woken by the steps below sees it
        // and returns. The onUpdate call also counts as one refresh in the fps statistics.
        isBackgroundRun = false;
        nativeUpdateListener.onUpdate();
        if(handlerThread != null){
            handlerThread.quitSafely();
        }
        // Breaks a pending mWaiter.wait with InterruptedException. The render loop logs it, then
        // returns on the cleared flag.
        super.interrupt();
        CvrLog.d(TAG, "Leave interrupt stop");
    }

    /**
     * An element whose first index is -1 carries no buffer, and run() skips it.
     */
    private boolean isInValidFrame(OutputFrameQueue.Element element) {
        if (element.index[0] == -1) {
            return true;
        }

        return false;
    }

    private boolean isDiscardFrame(int index) {
        if (isIgnoreRightEye && index == 1) {
            return true;
        }

        return false;
    }

    /**
     * Per-frame state written only by the render thread. frameElement is set in run() before
     * either render path reads it.
     */
    private OutputFrameQueue.Element frameElement;
    private MediaBufferProxy.VRFrameInfo frameInfo;
    private MediaBufferProxy.VREsTag esTag;

    /**
     * The frame number is passed as the render timestamp in nanoseconds on 5.0 and later. Older
     * releases only get the render flag.
     */
    private void releaseBuffer(int bufIndex, long frameTimestampNs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mMediaCodec.releaseOutputBuffer(bufIndex, frameTimestampNs);
        } else {
            mMediaCodec.releaseOutputBuffer(bufIndex, true);
        }
    }

    /**
     * Single-buffer path, taken when index[1] is -1. It releases buffer index[0] to the surface,
     * waits for the texture callback, then hands tag 0's data to native.
     */
    private void doubleEyeFrameRender() {
        synchronized (mWaiter) {

            int bufIndex = frameElement.index[0];
            frameInfo = frameElement.frameTags[0].getVrFrameInfo();
            esTag = frameElement.frameTags[0].getVrEsTag();

            // The flag is reset while the lock is held and before the release. The callback needs
            // mWaiter to set it, so it cannot be lost before wait() gives up the lock.
            mNotifyFrameAvailable = false;
// 释放buffer内存，到这把buf置为可读取状态
            releaseBuffer(bufIndex, frameElement.frameNum);

            if (esTag != null)
                esTag.setDecoderReleaseTime(CvrRender.getCVRUitl_Seconds());
//等待surface Texture的帧可用通知
            while (!mNotifyFrameAvailable) {
                // The loop waits at most once. If the flag is still false after 100 ms, or after a
                // wakeup without it, the native buffer is cleared and the loop breaks, yet the
                // data callbacks below still run.
                try {
                    mWaiter.wait(100);
                    if (!mNotifyFrameAvailable) {
                        CvrLog.w(TAG, "wait FrameAvailable time out!!");
                        CvrRender.isClearBuffer(true);
                        break;
                    } else {
                        CvrRender.isClearBuffer(false);
                    }
                } catch (InterruptedException e) {
                    CvrLog.e(TAG, (null == e.getMessage() ? "Wait Frame Available fail!" : e.getMessage()));

                }

                // After an interrupt the method returns without calling the native callbacks for
                // this frame.
                if (!isBackgroundRun) {
                    CvrLog.d(TAG, "Exit OutputFrameTexture Thread for Waiter!!");
                    return;
                }

            }

            if (esTag != null)
                esTag.setFrameAvailableTime(CvrRender.getCVRUitl_Seconds());

            // video data callback
            ByteBuffer buffer = frameElement.frameTags[0].getByteBuffer();
            // The frame number is cast to int, so values above Integer.MAX_VALUE wrap.
            CvrRender.setPoseState((int) frameElement.frameNum, buffer.array(), buffer.limit());
            CvrRender.onFrameAvailable(CvrRender.NativeHandle, null, buffer.array(), buffer.limit(),(int) frameElement.frameNum);
            //  通知Native绘制画面
            CvrRender.NotifyUpdate();
        }
    }

    /**
     * Two-buffer path: each of the two indexes is released through the queue and awaited in turn.
     * The loop stops early if the run flag drops between them.
     */
    private void singleEyeFrameRender() {
        for (int i = 0; i < 2 && isBackgroundRun; i++) {
            synchronized (mWaiter) {
                mNotifyFrameAvailable = false;
                int bufIndex = frameElement.index[i];
                if (isDiscardFrame(i)) {
                    CvrLog.w(TAG, "Discard invalid frame");
                    // The discarded buffer is released with timestamp -1 and its index, and the
                    // loop moves to the next one.
                    mQueue.releaseOutputBuffer(bufIndex, -1, i);
                    continue;
                }
                frameInfo = frameElement.frameTags[i].getVrFrameInfo();
                esTag = frameElement.frameTags[i].getVrEsTag();
                // The queue's release call takes the eye index i as well as the frame number.
                mQueue.releaseOutputBuffer(bufIndex, frameElement.frameNum, i);

                if (esTag != null)
                    esTag.setDecoderReleaseTime(CvrRender.getCVRUitl_Seconds());

                while (!mNotifyFrameAvailable) {
                    try {
                        mWaiter.wait(100);
                        if (!mNotifyFrameAvailable) {
                            CvrLog.w(TAG, "wait FrameAvailable time out!!");
                            CvrRender.isClearBuffer(true);
                            break;
                        } else {
                            CvrRender.isClearBuffer(false);
                        }
                    } catch (InterruptedException e) {
                        CvrLog.e(TAG, (null == e.getMessage() ? "Wait Frame Available fail!" : e.getMessage()));

                    }

                    if (!isBackgroundRun) {
                        CvrLog.d(TAG, "Exit OutputFrameTexture Thread for Waiter!!");
                        return;
                    }

                }

                if (esTag != null)
                    esTag.setFrameAvailableTime(CvrRender.getCVRUitl_Seconds());


                // video data callback
                ByteBuffer buffer = frameElement.frameTags[i].getByteBuffer();
                CvrRender.setPoseState((int) frameElement.frameNum, buffer.array(), buffer.limit());
                CvrRender.onFrameAvailable(CvrRender.NativeHandle, null, buffer.array(), buffer.limit(), (int) frameElement.frameNum);

                //  通知Native绘制画面
                CvrRender.NotifyUpdate();

            }
        }

    }

    /*
	 * run(): 从队列取出解码帧并送显
	 * 1、释放输出buffer
	 * 2、等待surfaceTexture帧可用后通知Native更新
	 */
    public void run() {
        // Counts frames rendered since the last fps log. The other locals below are not read.
        int outputFps = 0;
        long lastCaulateAvgTimestamp = 0;
        long lastCaulateAvgInterval = 0;
        // 1帧的平均时间间隔
        int avgInterval = 0;
        CvrLog.d(TAG, "Runing thread output frame to texture");
        // While isTest is true, run() returns right after logging and no frames are taken from the
        // queue.
        if(isTest){
            return;
        }

        while (isBackgroundRun) {
            if (mQueue != null  ) {
               // A null or invalid element is skipped, and the loop polls the queue again at once.
               if ((frameElement = mQueue.render()) != null && !isInValidFrame(frameElement)) {
                    if (frameElement.index[1] == -1) {
                        doubleEyeFrameRender();

                    } else {
                        singleEyeFrameRender();
                    }
                    outputFps++;

                   	// caculate FPS
                    if ((System.currentTimeMillis() - (lastCaulateAvgTimestamp)) >= 1000) {
                        CvrLog.i(TAG, "Render output fps=" +outputFps);
                        outputFps = 0;
                        lastCaulateAvgTimestamp = System.currentTimeMillis();
                    }

                }
            }
        }
        CvrLog.d(TAG, "Exit OutputFrameTexture Thread!!");
    }

    /*
     * SurfaceTexture有新帧时回调，唤醒等待的送显线程
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        CvrLog.v(TAG, " trigger OnFrameAvailable  ");
        // The flag is set and waiters are notified under mWaiter, pairing with the reset-then-wait
        // sequence in the render methods.
        synchronized (mWaiter) {
            mNotifyFrameAvailable = true;
            mWaiter.notifyAll();
        }
        // The queue is told outside the lock, so its handling does not block the render thread's
        // wait.
        mQueue.onFrameAvailable(surfaceTexture);
    }

    // native update notify
    private class NativeSurfaceTextureUpdateListener implements CvrRender.OnVideoTextureUpdateListener {
        //注意: 60fps时, updateIntervalTime的值是16.66;120fps时, updateIntervalTime的值是8.33;
        private int tempCallNumSec = 0;
        /**
         * Start of the current one-second counting window.
         */
        private long tempLastCaulateFPSTimeStamp = System.currentTimeMillis();
        private long curUpdateTimeMillis;

        @Override
        //  Native每次刷新时调用，统计刷新帧率并唤醒等待纹理更新的线程
        public void onUpdate() {
            // Kept for testRenderFrame, which logs its difference from the current time.
            curUpdateTimeMillis = System.currentTimeMillis();
            tempCallNumSec++;
            if ((System.currentTimeMillis() - tempLastCaulateFPSTimeStamp) >= 1000) {
                fps = tempCallNumSec;
                // The count is incremented before this check, so it is at least 1 and the division
                // cannot be by zero. For example, 90 calls give an interval of about 11.11 ms.
                updateIntervalTime = 1000 / (float) fps;
                CvrLog.d(TAG, " NativeRender update fps=" + fps + " interval=" + updateIntervalTime);
                tempCallNumSec = 0;
                tempLastCaulateFPSTimeStamp = System.currentTimeMillis();
            }

            // Wakes any thread waiting for a texture update on this lock.
            synchronized (mSurfaceTextureUpdateWaiter) {
                mSurfaceTextureUpdateWaiter.notifyAll();
            }
        }

        /**
         * Default values used until the first full second has been measured.
         */
        private int fps = 60;
        private double updateIntervalTime = 1000.0f / fps;

        @Override
        //  当需要数据的接口向mUpdateTextureRunnable索求数据时 clearavailable的返回值为可锁定的数据 或为空（只有所有数据都锁定 才会没有可锁定数据）
        public boolean onUpdatePrepare() {
            // True only when the queue returns a frame that can be locked for the stored
            // surfaceTexture.
            if (mQueue.clearAvailable2(surfaceTexture) != null) {
                return true;
            } else {
                return false;
            }
        }

    }
    /**
     * Set by setSurfaceTexureFrameAvailableListener. It stays null until that call.
     */
    SurfaceTexture surfaceTexture;




    /**
     * Defaults to true, which makes run() exit immediately.
     */
    boolean isTest=true;
    private HandlerThread handlerThread=null;
    /**
     * Same steps as the single-buffer path, minus the NotifyUpdate call. It also logs the gap
     * between the last native refresh and now, where a negative value is the number of ms since
     * that refresh.
     */
    private void testRenderFrame(){
        synchronized (mWaiter) {
            int bufIndex = frameElement.index[0];
            frameInfo = frameElement.frameTags[0].getVrFrameInfo();
            esTag = frameElement.frameTags[0].getVrEsTag();

            long currTime=System.currentTimeMillis();
CvrLog.i(TAG, frameElement.frameNum + " Next Refresh time diff(ms) " + (nativeUpdateListener.curUpdateTimeMillis - currTime));
            mNotifyFrameAvailable = false;

            releaseBuffer(bufIndex, frameElement.frameNum);

            if (esTag != null)
                esTag.setDecoderReleaseTime(CvrRender.getCVRUitl_Seconds());

            while (!mNotifyFrameAvailable) {
                try {
                    mWaiter.wait(100);
                    if (!mNotifyFrameAvailable) {
                        CvrLog.w(TAG, "wait FrameAvailable time out!!");
                        CvrRender.isClearBuffer(true);
                        break;
                    } else {
                        CvrRender.isClearBuffer(false);
                    }
                } catch (InterruptedException e) {
                    CvrLog.e(TAG, (null == e.getMessage() ? "Wait Frame Available fail!" : e.getMessage()));

                }

                if (!isBackgroundRun) {
                    CvrLog.d(TAG, "Exit OutputFrameTexture Thread for Waiter!!");
                    return;
                }

            }

            if (esTag != null)
                esTag.setFrameAvailableTime(CvrRender.getCVRUitl_Seconds());

            // video data callback
            ByteBuffer buffer = frameElement.frameTags[0].getByteBuffer();
            CvrRender.setPoseState((int) frameElement.frameNum, buffer.array(), buffer.limit());
            CvrRender.onFrameAvailable(CvrRender.NativeHandle, null, buffer.array(), buffer.limit(), (int) frameElement.frameNum);
        }
    }
}
