/*
 * Declares the Java entry points into the native player SDK; a static initializer loads the
 * library. Apart from the NativeHandle field and one Java alias, the members are static native
 * methods and two callback interfaces. Many calls take a native handle as their first argument,
 * and NativeHandle gives callers one shared static place to keep it.
 */
package com.caltetix.vr.render;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class CvrRender {


    /**
     * Runs once when the class is first initialized, so the library is loaded before any native
     * method here can be linked. A missing library throws UnsatisfiedLinkError on first use of the
     * class.
     */
    static
    {
        System.loadLibrary("CyberVRPlayerSDK");
    }

    /**
     * Shared static slot starting at 0; nothing in this class sets it.
     */
    public static long NativeHandle = 0;

    /**
     * Native methods are bound by class and method name, so renaming one or moving this class
     * breaks its native lookup.
     */
    public static native long onCreate();

    @Deprecated
    public static native void onStart(long nativeHandle);

    @Deprecated
    public static native void onResume(long nativeHandle);

    @Deprecated
    public static native void onPause(long nativeHandle);

    public static native void onStop(long nativeHandle);

    @Deprecated
    public static native void onDestroy(long nativeHandle);

    @Deprecated
    public static native void onSurfaceCreated(long nativeHandle, Surface surface);

    @Deprecated
    public static native void onSurfaceChanged(long nativeHandle, Surface surface);

    @Deprecated
    public static native void onSurfaceDestroyed(long nativeHandle);

    @Deprecated
    public static native void onKeyEvent(long nativeHandle, int keyCode, int action);

    @Deprecated
    public static native void onTouchEvent(long nativeHandle, int action, float x, float y);


    public static native SurfaceTexture getTexture(long nativeHandle);

    public static native void onFrameAvailable(long nativeHandle, SurfaceTexture surfaceTexture, byte[] vrHeader, int startIndex, int curFrameIndex);

    public static native int renderLock(int state);
    public static native int renderStatus(long nativeHandle, int state);
    public static native void setPoseState(int framebufferTexWidth, byte[] nGazePoint, int nDeviceState);




    public static native void showLoading(long nativeHandle);

    public static native void unInit();

    //解析画面数据 processData
    public static native  boolean parserVideoDataHeader(int videoDataHeaderLen, byte[] videoDataHeader, int[] inFrameInfo);

    //解析画面数据 processData
    public static native void parserVideoData(int videoDataHeaderLen, byte[] videoDataHeader, int[] videoInfo, byte[] vrPrivateHeadInfo, byte[] videoData, byte[] audioData, int[] frameInfo);

    //gl init
    @Deprecated
    public static native void initGL(long nativeHandle, int nWidth, int nHeight);

    //runEachEye render
    @Deprecated
    public static native void onDrawEye(long nativeHandle, int eye);

    @Deprecated
    public static native void onFrameBegin(long nativeHandle);

    @Deprecated
    public static native void onFrameEnd(long nativeHandle);


    public static native void initOverlay(byte[] cfuDatas, int bufferLength);

    public static native double[] getCurrFrameDelay();

    public static native double getNativeTimeSeconds();

    @Deprecated
    public static double getCVRUitl_Seconds(){return getNativeTimeSeconds();}

    public static native void NotifyUpdate();

    public static native void setVideoFrameSize(int nBufferWith, int nBufferHeight);

    public static native long[] getFrameException();

    //设置普通模式或分屏模式
    public static native void setFrameRenderMode(int nMode);
    public static native void isClearBuffer(boolean isclear );

    public static native void surfaceTextureSizeChange(int width,int height);
    public static native byte[] generateVRPrivateHeadInfo(int textureWidth,int textureHeight,double currentTimeStamp);
    /**
     * Inside this class the name resolves to the nested CvrRender.OnDecodeInputListener, not the
     * top-level interface of the same name in this package.
     */
    public static native void setOnDecodeInputListener(OnDecodeInputListener onDecodeInputListener);
    public static native void setOnVideoTextureListener(OnVideoTextureUpdateListener onVideoTextureUpdateListener);

    public static native void updteFrameInfo(int mode,byte[] bufferUpdate,int limit);

    /**
     * Callback types taken by the two native listener setters above.
     */
    public interface OnVideoTextureUpdateListener{
        boolean onUpdatePrepare();
        void onUpdate();
    }

    public interface OnDecodeInputListener{
        void onInput();
    }

}
