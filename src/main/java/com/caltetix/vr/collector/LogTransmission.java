/*
 * Process-wide holder of the streaming session's settings; it starts and stops the upload worker
 * threads and sends session status reports. executeUploadRuntimeTask needs a non-empty url; it
 * sets a fresh terminal session id, then starts a frame-delay sampler that feeds an upload task,
 * plus an exception upload task. uploadRuntimeStatus builds a report, adding start data for status
 * 1, 2 or 8, and sends it on a new thread. cancelUploadTask interrupts whichever workers exist.
 */
package com.caltetix.vr.collector;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.caltetix.vr.CvrLog;
import com.caltetix.vr.CvrPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class LogTransmission {
    /**
     * Shared instance, created on the first call to getSingleLogTransmission.
     */
    private static LogTransmission mSingleLogTransmission;
    private TakeFrameDelayTask takeFrameDelayTask;
    private UploadFrameDelayTask uploadDelayTask;
    private UploadRuntimeExceptionTask uploadExceptionTask;
    private Context context;
    private String url;
    private String serverIP;
    private String appName;
    /**
     * terminalSession has no setter: it is replaced with a random UUID each time
     * executeUploadRuntimeTask passes its url check.
     */
    private String terminalSession;
    /**
     * For status 1, 2 or 8, uploadRuntimeStatus overwrites serverIP and serverSession from the
     * cast server url; status 4 clears serverSession.
     */
    private String serverSession;
    private String resolution;
    private double bitRate;
    private String deviceID;
    private String deviceType = "test";
    private String operateUserID = "test1234";
    private String apkVersion = "test_1.0.0.1";
    /**
     * getCurrentDate formats the current time with this pattern to millisecond precision, in the
     * device's default time zone.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private int uploadLevel = 1;



    public String getApkVersion() {
        return apkVersion;
    }

    public void setApkVersion(String apkVersion) {
        this.apkVersion = apkVersion;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getOperateUserID() {
        return operateUserID;
    }

    public void setOperateUserID(String operateUserID) {
        this.operateUserID = operateUserID;
    }

    public int getUploadLevel() {
        return uploadLevel;
    }

    public void setUploadLevel(int uploadLevel) {
        this.uploadLevel = uploadLevel;
    }

    public SimpleDateFormat getSimpleDateFormat() {
        return simpleDateFormat;
    }

    public String getCurrentDate() {
        Date date = new Date();
        return simpleDateFormat.format(date);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getTerminalSession() {
        return terminalSession;
    }


    public String getServerSession() {
        return serverSession;
    }

    public void setServerSession(String serverSession) {
        this.serverSession = serverSession;
    }

    public String getServerIP() {
        return serverIP;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public String getResolution() {
        return resolution;
    }

    /**
     * Builds the text as width*height, so 1920 and 1080 give "1920*1080".
     */
    public void setResolution(int codecWidth, int codecHeight) {
        resolution = codecWidth + "*" + codecHeight;
    }
    public void setResolution(String resolution) {
        this.resolution = resolution;
    }


    public double getBitRate() {
        return bitRate;
    }

    public void setBitRate(double bitRate) {
        this.bitRate = bitRate;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    private LogTransmission() {
    }

    public static LogTransmission getSingleLogTransmission() {
        if (mSingleLogTransmission == null) {
            mSingleLogTransmission = new LogTransmission();
        }
        return mSingleLogTransmission;
    }

    public void executeUploadRuntimeTask() {

        // Without a url, nothing is started and terminalSession keeps its previous value.
        if (null == url || "".equals(url)) {
            CvrLog.e("Upload Task","Upload task use url is null!");
            return;
        }

        // The new id is set before the threads start, so status reports sent after this call carry
        // it.
        terminalSession = UUID.randomUUID().toString();

        uploadDelayTask = new UploadFrameDelayTask();

        takeFrameDelayTask = new TakeFrameDelayTask(uploadDelayTask);

        uploadExceptionTask = new UploadRuntimeExceptionTask();

        // Each call creates new thread objects and overwrites the fields, so cancelUploadTask
        // interrupts only those from the latest call.
        takeFrameDelayTask.start();
        uploadDelayTask.start();
        uploadExceptionTask.start();


    }
    public void cancelUploadTask() {
        // The null checks let this run before any task was started; interrupting a thread that is
        // not alive has no effect.
        if (null != uploadDelayTask) {
            uploadDelayTask.interrupt();
        }
        if (null != takeFrameDelayTask) {
            takeFrameDelayTask.interrupt();
        }
        if (null != uploadExceptionTask) {
            uploadExceptionTask.interrupt();
        }
    }



    public void uploadRuntimeStatus(int status) {
        // terminalSession and the upload time are set for every status. Codes other than 1, 2, 4
        // and 8 skip the switch and are sent with no start data or service session.
        CvrRuntimeStatus runtimeStatus = new CvrRuntimeStatus();
        runtimeStatus.Status = status;
        runtimeStatus.TerminalSession = terminalSession;
        runtimeStatus.UploadTime = System.currentTimeMillis();
        switch (status){
            case 1:
            case 2:
            case 8:
                // Cast screen server url has the form "host:port:session"
                String ip = null;
                String session = null;
                if (CvrPlayer.mCastScreenServerUrl != null) {
                    // "host:port:sess" gives ip "host:port" and session "sess". Parts after the
                    // third are ignored. With fewer than three parts, both stay null.
                    String[] mCastSessions = CvrPlayer.mCastScreenServerUrl.split(":");
                    if (mCastSessions.length >= 3) {
                        ip = mCastSessions[0] + ":" + mCastSessions[1];
                        session = mCastSessions[2];
                    }
                }
                CvrRuntimeStartData startData = new CvrRuntimeStartData();
                startData.AppName = appName;
                startData.BitRate = bitRate;
                startData.DeviceID = deviceID;
                startData.Resolution = resolution;
                startData.ServerIP = ip;
                // Without a context, or with Wi-Fi off, Ssid and Bssid stay null and are left out
                // of the start data JSON.
                if (context != null) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        if (wifiManager.isWifiEnabled()) {
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            startData.Ssid = wifiInfo.getSSID();
                            startData.Bssid = wifiInfo.getBSSID();
                        }
                    }
                }

                runtimeStatus.StartData = startData;
                runtimeStatus.ServiceSession = session;
                // The parsed values are also stored in serverIP and serverSession, so both become
                // null when the url is missing or has fewer than three parts.
                serverIP = ip;
                serverSession = session;
                break;
            case 4:
                // Status 4 is sent only while a server session is held, and it clears that
                // session; a second status 4 in a row returns before any upload.
                if (!TextUtils.isEmpty(serverSession)) {
                    serverSession = null;
                } else {
                    return;
                }
                break;
        }

        // Each report goes out on its own new thread, so this method returns without waiting for
        // the upload.
        UploadRuntimeStatusTask uploadRuntimeStatusTask = new UploadRuntimeStatusTask(runtimeStatus);
        uploadRuntimeStatusTask.start();

    }

}
