/*
 * Runs one VR streaming session. init picks the data source, creates the native render handle and
 * registers the device class with native sensor code, and Cyber_StartPlay adjusts the URL and
 * starts WaitReadyThread. That thread polls the render until a SurfaceTexture exists, creates and
 * starts a video decoder on it, then opens and starts the source, or starts the ASM proxy instead.
 * Cyber_Stop ends the poll by clearing mWaitReadyThread, then stops the decoders, the source or
 * proxy, the render and the native environment, in that order. bInstance and bRunning keep init,
 * start and stop paired.
 */
package com.caltetix.vr;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.caltetix.vr.collector.LogTransmission;
import com.caltetix.vr.decoder.CvrAudioDecoder;
import com.caltetix.vr.decoder.CvrVideoDecoder2;
import com.caltetix.vr.decoder.CvrVideoDecoderExt;
import com.caltetix.vr.device.CVRDevice;
import com.caltetix.vr.device.CVRDeviceBase;
import com.caltetix.vr.device.DeltaTest;
import com.caltetix.vr.device.VRDeviceInfo;
import com.caltetix.vr.dsource.CloudDataSource;
import com.caltetix.vr.dsource.DataSourceBase;
import com.caltetix.vr.dsource.DirectConnectASMProxy;
import com.caltetix.vr.dsource.DirectConnectSource;
import com.caltetix.vr.dsource.cloudsubchannel.StreamLiveChannel;
import com.caltetix.vr.render.CVRMsgNotify;
import com.caltetix.vr.render.CvrNotify;
import com.caltetix.vr.render.CvrRender;
import com.caltetix.vr.utils.CvrThreadUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;

public class CvrPlayer {
    static {
        // Loads the library behind the native SetJavaEnv, SetLeftControler and ClearJavaEnv
        // methods before any instance can call them.
        System.loadLibrary("CvrSensor");
    }

    private static final String TAG = "CVR:CvrPlayer";

    private DataSourceBase mSource = null;
    private CvrVideoDecoder2 mVDec = null;
    private CvrAudioDecoder mADec = null;
    /**
     * Only one of mAsyncVDec and mVDec is created per start: the async decoder when isVDecAsync is
     * true and the API level is Lollipop or higher, otherwise mVDec.
     */
    private CvrVideoDecoderExt mAsyncVDec;
    /**
     * This is read only inside WaitReadyThread, so it must be set before Cyber_StartPlay for the
     * choice to take effect.
     */
    private boolean isVDecAsync = true;

    private String mServerUrl = null;

    /**
     * init sets bInstance and Cyber_Stop clears it; Cyber_Stop does nothing while it is false.
     */
    private boolean bInstance = false;
    /**
     * Cyber_StartPlay sets bRunning and Cyber_Stop clears it, so a second start without a stop is
     * ignored.
     */
    private boolean bRunning = false;

    /**
     * Static and shared by every player. init and Cyber_Stop reset it to null, and nothing in this
     * class gives it another value.
     */
    public static String mCastScreenServerUrl = null;

    public static final int SOURCE_TYPE_CLOUDENV = 0;
    public static final int SOURCE_TYPE_TESTENV  = 1;
    public static final int SOURCE_TYPE_CLOUD_BRANCH_ENV = 2;
    /**
     * The source-supplied constructor uses SOURCE_TYPE_NONE so that init creates no source. Any
     * type value outside the three handled in init also leaves mSource as it was.
     */
    private static final int SOURCE_TYPE_NONE    = 3;

    /**
     * A singleton, so the device ID, app name and upload settings given to it are shared by all
     * players.
     */
    private LogTransmission logTransmission = LogTransmission.getSingleLogTransmission();

    /**
     * Static, so the last setAppName call wins for every instance.
     */
    public static String AppName = "";

    private boolean isIgnoreRightEye = false;

    private static native void SetJavaEnv(String deviceClassName);
    private static native void SetLeftControler(int index);
    private static native void ClearJavaEnv();

    private StreamLiveChannel streamLiveChannel;

    public void isVDecAsync(boolean isAsync){
        this.isVDecAsync = isAsync;
    }

    /**
     * Does nothing; init must run before Cyber_StartPlay, because the wait thread uses mSource and
     * the native render handle that init creates.
     */
    public CvrPlayer() {
    }

    public CvrPlayer(Activity activity) {
        // Uses the default device type code supplied by the two-argument init.
        init(activity, SOURCE_TYPE_CLOUDENV);
    }

    public CvrPlayer(Activity activity, int deviceTypeCode) {
        init(activity, SOURCE_TYPE_CLOUDENV, deviceTypeCode);
    }

    /**
     * 使用外部提供的数据源创建CvrPlayer
     *
     * @param activity
     * @param source 数据源
     */
    public CvrPlayer(Activity activity, DataSourceBase source) {
        init(activity, SOURCE_TYPE_NONE);
        // init with SOURCE_TYPE_NONE leaves mSource untouched, so the caller's source set here is
        // the one that start, stop and event dispatch use.
        mSource = source;
    }

    /**
     * 初始化CvrPlayer
     *
     * @param activity
     * @param sourceType  源类型 常用此云服务器
     * @param deviceTypeCode  设备型号编码
     */
    public void init(Activity activity, int sourceType, int deviceTypeCode) {
        CvrLog.i(TAG, "Init cloud vr service. sourceType["+sourceType + "] deviceTypeCode["+deviceTypeCode+"]");

        // The hardware serial becomes the device ID for uploaded logs; CheckUserID also appends it
        // as the UserID.
        logTransmission.setDeviceID(Build.SERIAL);
        logTransmission.setContext(activity);

        // If an earlier init was never stopped, it is torn down first, which also releases any
        // logcat capture and clears the native environment.
        mCastScreenServerUrl = null;
        if (bInstance) {
            CvrLog.i(TAG, "In last time, the apk was not exit successfully");

            Cyber_Stop();
        }

        VRDeviceInfo.setControllerEnable(true);
        // Pairs with ClearJavaEnv in Cyber_Stop; the controller is enabled before native code
        // receives the device class name.
        SetJavaEnv(VRDeviceInfo.getDeviceClassName());

        // The handle is stored in a static field on CvrRender, so it is shared across players;
        // WaitReadyThread polls getTexture with it.
        CvrRender.NativeHandle = CvrRender.onCreate();
        if (sourceType == SOURCE_TYPE_CLOUDENV) {
            mSource = new CloudDataSource(activity, deviceTypeCode);
        }else if (sourceType == SOURCE_TYPE_TESTENV) {
            // The test and branch environments both use a direct connection, which makes
            // Cyber_StartPlay rewrite the URL.
            mSource = new DirectConnectSource();
        }
        else if(sourceType == SOURCE_TYPE_CLOUD_BRANCH_ENV){
            mSource = new DirectConnectSource();
        }

        bInstance = true;
    }

    /**
     * 初始化CvrPlayer
     *
     * @param activity
     * @param sourceType  源类型 常用此云服务器
     */
    public void init(Activity activity, int sourceType){
        // Delegates with a fixed device type code, the same one the single-argument constructor
        // ends up with.
        init(activity,sourceType, 553717761);
    }

    public void isIgoreRightEye(boolean ignore){
        // Copied into the video decoder only when WaitReadyThread creates it, so it must be set
        // before playback starts.
        this.isIgnoreRightEye = ignore;
    }
    /**
     * 上层应用创建一个入口，此入口使用在服务器显示易读的名称,
     *
     * @param appName 入口名称
     */
    public void setAppName(String appName) {
        CvrLog.i(TAG, "Set AppName[" + appName + "]");

        AppName = appName;
        logTransmission.setAppName(appName);
    }

    /**
     * 设置设备型号
     * @param type 设备型号
     */
    public void setDeviceType(String type) {
        logTransmission.setDeviceType(type);
    }

    /**
     * 设置操作用户ID
     * @param operateUserID 操作用户ID
     */
    public void setOperateUserID(String operateUserID){
        logTransmission.setOperateUserID(operateUserID);
    }

    /**
     * 设置当前版本号
     * @param version 当前版本号
     */
    public void setApkVersion(String version){
        logTransmission.setApkVersion(version);
    }

    /**
     * Log传输使能
     *
     * @param level  日志传输等级，仅接受1或110
     * @param uploadUrl 日志上传路径
     */
    public void logTransmissionEnable(int level, String uploadUrl){
        CvrLog.i(TAG, "Log Transmission Enable level["+level+"] uploadUrl["+uploadUrl+"]");
        // Only level 1 or 110 with a non-empty URL is accepted; anything else, such as level 2,
        // leaves the upload settings unchanged, and only the log line above records the call.
        if((level == 1 || level == 110) && uploadUrl!= null && !"".equals(uploadUrl)){
            logTransmission.setUploadLevel(level);
            logTransmission.setUrl(uploadUrl);
        }
    }

    public void startDeltaTimeTest(int deltaTiem){
        // Writes a static field, so the value applies process-wide and not just to this player.
        DeltaTest.deltaTime = deltaTiem;
    }

    /**
     * 开始播放流媒体
     *
     * @param url  流媒体URL（云端连接）或者Ip+port（直连）
     *
     * @return 0
     */
    public int Cyber_StartPlay(String url) {
        CvrLog.i(TAG, "Start cloud vr service. url["+url+"]");

        // A second call before Cyber_Stop returns 0 and starts no second wait thread.
        if (bRunning) {
            CvrLog.w(TAG, "In last time, the apk was not exit successfully");
            return 0;
        }

        // Playback always starts with the controller enabled, even if it was disabled before.
        Cyber_ControlerEnable(1);

        if (mSource instanceof DirectConnectSource) {
            String[] temp = url.split(":");
            // split(":") gives one part when the URL has no colon, so a bare host such as "host"
            // becomes "host:13201:1". A URL with a colon keeps its form, apart from the possible
            // UserID suffix.
            if (temp.length == 1) {
                url += ":13201:1";

            } else {
                url = CheckUserID(url);
            }
        }

        mServerUrl = url;

        // The match is case-sensitive, and the proxy casts mSource, so an "ASM" URL needs a
        // CloudDataSource.
        if (mServerUrl.contains("ASM")) {
            mASMProxy = new DirectConnectASMProxy((CloudDataSource) mSource, mServerUrl);
        }

        // The field is assigned before start, so the thread's first mWaitReadyThread == this check
        // already succeeds; Cyber_Stop ends the loop by setting the field to null.
        WaitReadyThread thread = new WaitReadyThread();
        mWaitReadyThread = thread;
        thread.start();
        bRunning = true;
        logTransmission.executeUploadRuntimeTask();
        // Status 1 is reported here and status 4 in Cyber_Stop.
        logTransmission.uploadRuntimeStatus(1);
        return 0;
    }

    /**
     * Decodes with GBK only to search for the keys without regard to case, then returns the
     * undecoded URL. Because "USERID" also matches inside "OPERATEUSERID", either key prevents the
     * suffix, and "h:1:1" becomes "h:1:1&UserID=" followed by the serial. On a decoding failure
     * the URL is returned unchanged.
     */
    private String CheckUserID(String url){
        String OperateUserIDKey = "OperateUserID".toUpperCase();
        String UserIDKey = "UserID".toUpperCase();

        try {
            String tUrl = URLDecoder.decode(url, "GBK");
            String tUpperCaseUrl = tUrl.toUpperCase();

            if(tUpperCaseUrl.contains(OperateUserIDKey) || tUpperCaseUrl.contains(UserIDKey)){
                return url;
            }else{
                String startUrl = url + "&UserID=" + Build.SERIAL;
                CvrLog.i(TAG, "Build.SERIAL UserID:" + Build.SERIAL);
                return startUrl;
            }

        } catch (UnsupportedEncodingException e) {
            CvrLog.e(TAG,e.getLocalizedMessage());
        }
        return url;
    }

    /**
     * Prefers OperateUserID over UserID and returns "URL_ERROR" when neither appears. For
     * "a?OperateUserID=u7&b=1" the value starts one character past the key, skipping the "=", and
     * stops at the next "&", giving "u7". Indexes found in the upper-cased copy are applied to
     * tUrl, which assumes upper-casing kept the length.
     */
    private String getOperateUserID(String url){
        String OperateUserIDKey = "OperateUserID".toUpperCase();
        String UserIDKey = "UserID".toUpperCase();

        try {
            String tUrl = URLDecoder.decode(url, "GBK");
            String tUpperCaseUrl = tUrl.toUpperCase();

            String key = null;
            if(tUpperCaseUrl.contains(OperateUserIDKey)){
                key = OperateUserIDKey;
            }else if(tUpperCaseUrl.contains(UserIDKey)){
                key = UserIDKey;
            }else {
                return "URL_ERROR";
            }

            int sIndex = tUpperCaseUrl.indexOf(key);
            if(sIndex <= -1){
                return null;
            }
            int eIndex = tUpperCaseUrl.indexOf("&",sIndex);
            // indexOf returns -1 when no "&" follows the key, so the value then runs to the end of
            // the string.
            if(eIndex <= 0){
                eIndex = tUpperCaseUrl.length();
            }

            return tUrl.substring(sIndex + key.length() + 1, eIndex);
        } catch (UnsupportedEncodingException e) {
            CvrLog.e(TAG,e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * 停止播放流媒体，并释放所有占用的资源，与init成对出现
     *
     */
    public void Cyber_Stop() {

        CvrLog.i(TAG, "Stop cloud vr service.");
        // Without a prior init there is nothing to release, so this returns early.
        if(!bInstance) {
            CvrLog.i(TAG, "No instance vr service...");
            return;
        }
        // Clears the token that WaitReadyThread compares against, so a thread still polling for a
        // texture exits on its next check.
        mWaitReadyThread = null;
        logTransmission.uploadRuntimeStatus(4);
        logTransmission.cancelUploadTask();
        Cyber_ControlerEnable(0);
        if (mADec != null) {
            CvrLog.d(TAG, "Stop audio decoder...");
            mADec.stop();
        }

        if (mVDec != null) {
            CvrLog.d(TAG, "Stop video decoder...");
            mVDec.stop();
            mVDec.release();
        }

        // Decoders are stopped before the source that feeds them.
        if (mAsyncVDec != null) {
            mAsyncVDec.stop();
        }

        if (mSource != null) {
            CvrLog.d(TAG, "Stop data source...");
            // When an ASM proxy exists, it is stopped in place of calling mSource.stop directly.
            if (mASMProxy != null)
                mASMProxy.stop();
            else
                mSource.stop();
        }

        CvrLog.d(TAG, "Stop render...");
        CvrRender.unInit();

        CvrLog.d(TAG, "Stop clear sensor...");
        // Undoes SetJavaEnv from init.
        ClearJavaEnv();
        // Resetting both flags and the proxy lets a later init and Cyber_StartPlay run as if from
        // a fresh start.
        bInstance = false;
        bRunning = false;
        mASMProxy = null;

        mCastScreenServerUrl = null;

        CvrLog.d(TAG, "Stop cloud VR service done!");
        // Also ends any logcat capture that CvrLog.saveLocaltionFile started.
        CvrLog.release();
    }

    /**
     * 设置头盔的监听
     *
     * @param enable 是否监听头盔状态
     */
    public void Cyber_HeadBoxEnable(int enable) {
        // The headset and the controllers share one flag in VRDeviceInfo, so this call is the same
        // as Cyber_ControlerEnable.
        Cyber_ControlerEnable(enable);
    }

    /**
     * 设置手柄的监听
     *
     * @param enable 是否监听手柄状态
     */
    public void Cyber_ControlerEnable(int enable) {
        // Only 1 enables the controller; 0 or any other value disables it.
        if (enable == 1) {
            CvrLog.i(TAG, "Enable controller.....");

            VRDeviceInfo.setControllerEnable(true);
        } else {
            CvrLog.i(TAG, "Disable controller.....");

            VRDeviceInfo.setControllerEnable(false);
        }
    }

    /**
     * 索引左右手柄
     *
     * @param index 左手柄或右手柄
     */
    public void Cyber_SetLeftControler(int index) {
        CvrLog.d(TAG, "Set Left Controler index["+index+"]");

        SetLeftControler(index);
    }

    /**
     * 返回投屏时的流媒体URL，URL中附加了owner的FOV信息
     *
     * @return URL 流媒体URL
     */
    public String Cyber_GetCastScreenPlayUrl() {

        // Requires a device set through Cyber_SetDevStateCallback, because the FOV values come
        // from it.
        if(CVRDevice.getDeviceBase() == null) {
            CvrLog.e(TAG, "Cast Screen Play Url is NULL");
            return null;
        }

        //todo:Cast screen play url may be null. Need to check detail reason.
        if(TextUtils.isEmpty(mCastScreenServerUrl)) {
            return null;
        }
        // The result is the base URL, then ":" and Arrays.toString of the FOV for index 0, then
        // ":" and the one for index 1, then ":" and the stream type for cloud sources. A base "U"
        // with both FOVs [1.0, 2.0] gives "U:[1.0, 2.0]:[1.0, 2.0]".
        String tempCastScreenServerUrl = mCastScreenServerUrl +
                ":" + Arrays.toString(CVRDevice.getDeviceBase().getHMDFov(0)) +
                ":" + Arrays.toString(CVRDevice.getDeviceBase().getHMDFov(1));

        if(mSource instanceof CloudDataSource){
            tempCastScreenServerUrl += ":" + ((CloudDataSource)mSource).getVideoStreamType();
        }

        CvrLog.d(TAG, "Cast screen play url(return value) "+tempCastScreenServerUrl+ " | source url" + mCastScreenServerUrl);

        return tempCastScreenServerUrl;
    }

    /**
     * 设置设备正常状态，异常状态事件监听器
     *
     * @param notify 设备正常状态，异常状态事件监听器
     */
    public void Cyber_SetMsgCallback(CVRMsgNotify notify) {
        CvrLog.i(TAG, "Set Msssage Callback.....");

        // The listener is held statically by CvrNotify, so it serves every player.
        CvrNotify.SetMsgNotifyListenner(notify);
    }

    /**
     * 设置设备状态的监听器
     *
     * @param dev 设备状态信息
     */
    public void Cyber_SetDevStateCallback(CVRDeviceBase dev) {
        CvrLog.i(TAG, "Set Device State Callback.....");

        // The device is stored globally in CVRDevice and is also read by
        // Cyber_GetCastScreenPlayUrl.
        CVRDevice.setDeviceBase(dev);
    }

    /**
     * 上层应用的dispatchGenericMotionEvent函数，调用此函数把事件参数传进来
     *
     * @param event 运动事件
     *
     * @return 事件处理状态
     */
    public boolean Cyber_DispatchGenericMotionEvent(MotionEvent event) {
        // These dispatchers forward straight to the source, so they need init or the source
        // constructor to have set mSource first.
        return  mSource.DispatchGenericMotionEvent(event);
    }

    /**
     * 上层应用的dispatchTouchEvent函数，调用此函数把事件参数传进来
     *
     * @param event 触屏事件
     *
     * @return 事件处理状态
     */
    public boolean Cyber_DispatchTouchEvent(MotionEvent event) {
        return mSource.DispatchTouchEvent(event);
    }

    /**
     * 上层应用的dispatchKeyEvent函数，调用此函数把事件参数传进来
     *
     * @param event 键盘事件
     *
     * @return 事件处理状态
     */
    public boolean Cyber_DispatchKeyEvent(KeyEvent event) {
        return mSource.DispatchKeyEvent(event);
    }

    /**
     * Created by Cyber_StartPlay for "ASM" URLs; WaitReadyThread starts it and Cyber_Stop stops it
     * in place of the source.
     */
    private DirectConnectASMProxy mASMProxy;
    /**
     * Volatile, so the value Cyber_Stop writes to end the poll is seen by the wait thread.
     */
    private volatile WaitReadyThread mWaitReadyThread;

    /**
     * 获取与源端的连接状态
     * @return 连接状态
     */
    public int getSourceConntionStatus(){
        if(mSource instanceof  DirectConnectSource){
            // Only direct-connect sources report a state; every other source yields 0.
            return ((DirectConnectSource)mSource).GetNetState();
        }
        return 0;
    }

    private class WaitReadyThread extends Thread {
        public WaitReadyThread() {
            setName("Cvr:WaitReadyThread");
        }

        public void run() {
            CvrLog.i(TAG, "Into WaitReadyThread.");

            // Polls every 20 ms until the native render provides a SurfaceTexture, or until
            // Cyber_Stop ends this session's wait.
            while (mWaitReadyThread == this) {
                SurfaceTexture mSurfaceTexture = CvrRender.getTexture(CvrRender.NativeHandle);
                if (mSurfaceTexture == null) {
                    CvrThreadUtils.sleep(100/5);
                    continue;
                }

                CvrLog.d(TAG, "Get surfaceTexture successs.");

                // The decoder is created and started before the source is opened and started.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isVDecAsync) {
                    mAsyncVDec = new CvrVideoDecoderExt(mSource, mSurfaceTexture);
                    mAsyncVDec.isIgoreRightEye(isIgnoreRightEye);
                    mAsyncVDec.start();
                } else {
                    mVDec = new CvrVideoDecoder2(mSource, mSurfaceTexture);
                    mVDec.isIgoreRightEye(isIgnoreRightEye);
                    mVDec.start();
                }
                // With no proxy the source is opened on the adjusted URL and then started;
                // otherwise the proxy's start replaces both steps.
                if (mASMProxy == null) {
                    mSource.open(mServerUrl);
                    mSource.start();
                } else mASMProxy.start();

                // One texture is enough: the thread creates a single decoder and exits, so each
                // Cyber_StartPlay yields at most one decoder.
                break;
            }
            CvrLog.d(TAG, "WaitReadyThread exit.");
        }
    }

    /**
     * 创建stream直播通道动作，当sourceType == SOURCE_TYPE_CLOUDENV时，需要构建直播通道。
     * @param isAutoConntion:是否自动进行stream直播连接动作。
     * @return 返回创建的直播通道对象
     */
    public StreamLiveChannel buildStreamLiveChannel(boolean isAutoConntion){

        // Each call replaces the stored channel. For a non-cloud source the channel is returned
        // but never added to any source.
        streamLiveChannel = new StreamLiveChannel();

        if(mSource instanceof CloudDataSource){
            CloudDataSource cloudDataSource = (CloudDataSource)mSource;
            cloudDataSource.addSubChannel(streamLiveChannel);
            cloudDataSource.isAutoConntionSubChannel(isAutoConntion);
        }

        return streamLiveChannel;
    }

    /**
     * Same as the overload above, but it always turns auto-connect on and returns nothing.
     */
    public void buildStreamLiveChannel(){

        streamLiveChannel = new StreamLiveChannel();

        if(mSource instanceof CloudDataSource){
            CloudDataSource cloudDataSource = (CloudDataSource)mSource;
            cloudDataSource.addSubChannel(streamLiveChannel);
            cloudDataSource.isAutoConntionSubChannel(true);
        }
    }

    /**
     * 返回stream直播通道是否建立状态
     * @return 连接状态 0-未连接 1-已连接
     */
    public int isConnectionStreamLiveChannel(){
        if(streamLiveChannel != null){
            // Returns 0 when no channel has been built.
            return streamLiveChannel.isConnection()?1:0;
        }
        return 0;
    }

    /**
     * 开始Stream直播
     * @param roomID 流媒体名
     * @param psw 流媒体密码
     */
    public void startStreamLive(String roomID,String psw){
        // Does nothing until buildStreamLiveChannel has run.
        if(streamLiveChannel != null){
            streamLiveChannel.startStreamLive(roomID,psw);
        }
    }

    /**
     * 停止Stream直播
     * @param roomID 流媒体名
     * @param rtmpAdrress 流媒体推流地址
     */
    public void stopStreamLive(String roomID,String rtmpAdrress){
        // Also does nothing when no channel has been built.
        if(streamLiveChannel != null){
            streamLiveChannel.stopStreamLive(roomID,rtmpAdrress);
        }
    }

    /**
     * 声音播放使能控制
     * @param enable 开关 0 - 关， 1 - 开
     */
    public void audioPlayEnable(int enable) {
        if (mSource == null) return;
        // Only cloud sources are affected. Value 0 mutes audio and pauses the render, 1 unmutes
        // and resumes it, and any other value does nothing.
        if (mSource instanceof CloudDataSource) {
            CloudDataSource source = (CloudDataSource) mSource;
            switch (enable) {
                case 0: {source.audioPlayEnable(false); CvrRender.onPause(0); break;}
                case 1: {source.audioPlayEnable(true);  CvrRender.onResume(0); break;}
                default:break;
            }
        }
    }

}
