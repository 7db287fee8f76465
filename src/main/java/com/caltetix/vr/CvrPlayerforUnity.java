/*
 * An older player for Unity, marked deprecated, that plays a stream much as CvrPlayer does. init
 * forces the log level to INFO, records manufacturer and product, creates the render handle and a
 * cloud or test source, and builds both decoders at once. Cyber_StartPlay starts a thread that
 * waits for a render texture, opens the source, gives the texture to the video decoder and starts
 * everything. Cyber_Stop stops decoders, source and render. URLs are used as given, with no ASM
 * proxy, log upload or native environment cleanup.
 */
package com.caltetix.vr;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.caltetix.vr.decoder.CvrAudioDecoder;
import com.caltetix.vr.decoder.CvrVideoDecoder;
import com.caltetix.vr.device.VRDeviceInfo;
import com.caltetix.vr.dsource.CloudDataSource;
import com.caltetix.vr.dsource.DataSourceBase;
import com.caltetix.vr.dsource.TestModelDataSource;
import com.caltetix.vr.render.CvrRender;

@Deprecated
public class CvrPlayerforUnity {
    static {
        System.loadLibrary("CvrSensor");
    }

    static final String TAG = "CVR:CvrPlayerforUnity";

    private SurfaceTexture mSurfaceTexture = null;
    private DataSourceBase mSource = null;
    private CvrVideoDecoder mVDec = null;
    private CvrAudioDecoder mADec = null;

    private String mServerUrl = null;

    private boolean bInstance = false;
    private boolean bRunning = false;
    /**
     * The cancellation token for the wait loop: Cyber_StartPlay sets it and Cyber_Stop clears it.
     */
    private volatile WaitReadyThread mWaitReadyThread;

    /**
     * Static and shared by every instance; init and Cyber_Stop reset it to null.
     */
    public static String mCastScreenServerUrl = null;

    public static final int SOURCE_TYPE_CLOUDENV = 0;
    public static final int SOURCE_TYPE_TESTENV  = 1;

    private static native void SetJavaEnv(String deviceClassName);

    public void init(Activity activity,int sourceType, String manufacturer,String product) {
        // Resets the process-wide log level, in Java and in native code, each time init runs.
        CvrLog.SetLevel(CvrLog.INFO);

        CvrLog.i(TAG, "Init cloud vr service...");

        mCastScreenServerUrl = null;
        // An instance that was never stopped is torn down before the new setup.
        if (bInstance) {
            CvrLog.i(TAG, "In last time, the apk was not exit successfully");
            Cyber_Stop();
        }

        VRDeviceInfo.setManufactuer(manufacturer);
        VRDeviceInfo.setProduct(product);
        VRDeviceInfo.setControllerEnable(true);

        CvrRender.NativeHandle = CvrRender.onCreate();
        if (sourceType == SOURCE_TYPE_CLOUDENV) {
            // Uses the same fixed device type code that CvrPlayer uses by default.
            mSource = new CloudDataSource(activity, 553717761);
        }
        else if (sourceType == SOURCE_TYPE_TESTENV) {
            // For any other type, mSource keeps its previous value, and the decoders below are
            // built on that value.
            mSource = new TestModelDataSource();
        }


        // Both decoders are bound to the source here; the video decoder gets its texture later in
        // the wait thread.
        mVDec = new CvrVideoDecoder(mSource);
        mADec = new CvrAudioDecoder(mSource);

        bInstance = true;
    }

    public int Cyber_StartPlay(String url) {
        // Repeated starts before a Cyber_Stop are ignored and return 0.
        if (bRunning) {
            CvrLog.i(TAG, "In last time, the apk was not exit successfully");
            return 0;
        }

        mServerUrl = url;

        WaitReadyThread thread = new WaitReadyThread();
        // Assigned before start so the thread's own identity check succeeds from its first pass.
        mWaitReadyThread = thread;
        thread.start();
        bRunning = true;

        return 0;
    }

    /**
     * Has no bInstance check and calls stop on the decoders and source directly, so init must have
     * run first.
     */
    public void Cyber_Stop() {
        CvrLog.i(TAG, "Stop cloud VR service...");
        // Clearing the token ends the wait loop if no texture has appeared yet.
        mWaitReadyThread = null;
        mVDec.stop();
        mADec.stop();
        mSource.stop();
        CvrRender.unInit();
        bInstance = false;
        bRunning = false;
        mCastScreenServerUrl = null;

        CvrLog.i(TAG, "Stop cloud VR service done!");
    }

    public void Cyber_ControlerEnable(int enable) {
        if (enable == 1) {
            CvrLog.i(TAG, "Enable controller.....");
            VRDeviceInfo.setControllerEnable(true);
        }
        else {
            CvrLog.i(TAG, "Disable controller.....");
            VRDeviceInfo.setControllerEnable(false);
        }
    }

    public String Cyber_GetCastScreenPlayUrl() {
        // Returns the stored URL as it is, without the FOV suffix that CvrPlayer adds.
        return mCastScreenServerUrl;
    }

    public boolean Cyber_DispatchGenericMotionEvent(MotionEvent event) {
        return  mSource.DispatchGenericMotionEvent(event);
    }

    public boolean Cyber_DispatchTouchEvent(MotionEvent event) {
        return mSource.DispatchTouchEvent(event);
    }

    public boolean Cyber_DispatchKeyEvent(KeyEvent event) {
        return mSource.DispatchKeyEvent(event);
    }

    private class WaitReadyThread extends Thread {
        public void run() {
            // Polls every 100 ms until the render provides a texture or Cyber_Stop ends the wait.
            // Unlike CvrPlayer, the source is opened before the decoders get the texture, and
            // started only after both decoders run.
            while (mWaitReadyThread == this) {
                mSurfaceTexture = CvrRender.getTexture(CvrRender.NativeHandle);
                if (mSurfaceTexture == null) {
                    try {
                        // An interrupt only prints a stack trace; polling goes on until the token
                        // changes or a texture appears.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    mSource.open(mServerUrl);

                    mVDec.SetSurfaceTexture(mSurfaceTexture);
                    mVDec.start(0, 0);
                    mADec.start();

                    mSource.start();

                    break;
                }
            }
        }
    }
}
