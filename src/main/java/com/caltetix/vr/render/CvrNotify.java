/*
 * Receives callbacks from the native cloud VR player, maps their numeric content codes and ids to
 * named app or system statuses, and forwards each as a Gson JSON string to the one static
 * CVRMsgNotify listener. It also stores the server address in static fields of this class and the
 * player classes, and passes host and session to LogTransmission. The listener and address are
 * static, so every instance shares them. Events arriving before SetMsgNotifyListenner are
 * serialized but dropped.
 */
package com.caltetix.vr.render;

import com.cloud.cyber.callback.CyberAppServerAddressNotify;
import com.cloud.cyber.callback.CyberPlayerMessageCallback;
import com.cloud.cyber.callback.PlayStatusNotify;
import com.caltetix.vr.CvrLog;
import com.caltetix.vr.CvrPlayer;
import com.caltetix.vr.CvrPlayerforUnity;
import com.caltetix.vr.collector.LogTransmission;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class CvrNotify implements CyberPlayerMessageCallback, PlayStatusNotify, CyberAppServerAddressNotify {

    static final String TAG = "CVR:Notify";
    static String cvrServerAddr = null;

    public static CVRMsgNotify gMsgNotify = null;

    /**
     * The builder has no serializeNulls, so null fields such as appMsg are left out of the JSON.
     * For example ("appStartDone", "0", null) gives
     * {"appStatus":"appStartDone","retData":{"appRetCode":"0"}}.
     */
    private Gson gson = new GsonBuilder().create();

    public void sendAppStatusToAPP(String appstatus, String retCode, String msg) {

        appStatusDescription statusDesc = new appStatusDescription(appstatus, retCode, msg);

        String jsonStr = gson.toJson(statusDesc);

        if (gMsgNotify != null) {
            gMsgNotify.appStatusCallback(jsonStr);
        }
    }


    public void sendSysStatusToAPP(String sysstatus, String statusDesc, String errCode) {

        systemStatusDescription sysStatus = new systemStatusDescription(sysstatus, statusDesc, errCode);

        String jsonStr = gson.toJson(sysStatus);

        if (gMsgNotify != null) {
            // Runtime status 3 is uploaded only for systemException, matched case-insensitively,
            // and only while a listener is set, before that listener is called.
            if ("systemException".equalsIgnoreCase(sysstatus))
                LogTransmission.getSingleLogTransmission().uploadRuntimeStatus(3);
            gMsgNotify.systemStatusCallback(jsonStr);
        }
    }

    /**
     * 该回调函数，用于同步云VR图形引擎的状态
     * 参数说明：<p>
     * id： 标明当前状态 <p>
     * url： 状态附带的地址，可能为null或者为""<p>
     */
    @Override
    public void StatusSync(int id, String url) {
        CvrLog.i(TAG,"StatusSync:  " + id + "  " + url);

        int pageStatus = id;
        // Only id 2 with a null or empty url produces appExitDone; id 1 and any other id are only
        // logged.
        if (pageStatus == 1) {
        } else if (pageStatus == 2) {

            if (null == url || url.equals("")) {
                sendAppStatusToAPP("appExitDone", "0", null);
            }
        }
    }

    /**
     * 加载游戏成功或错误的通知对话框
     */
    @Override
    public void alertDialog(int ContentCode, int UrlIndex, String message, String errCode) {

        // Every code other than this one is reported as systemException, which also triggers the
        // upload in sendSysStatusToAPP.
        if (ContentCode == 0x10000023) {
            sendSysStatusToAPP("resourceOverLoad", message, errCode);
        } else {
            sendSysStatusToAPP("systemException", message, errCode);
        }

        CvrLog.i(TAG,"alertDialog  " + Integer.toHexString(ContentCode ) + "  " + message + "err = " + errCode);
    }

    /**
     * 加载完成，清屏
     */
    @Override
    public void clearScreen() {
        // native->app 游戏已启动，清除引导界面

        CvrLog.i(TAG,"clearScreen...........");

        // The listener hears appStartDone before the local clear-screen listener runs.
        sendAppStatusToAPP("appStartDone", "0", null);

        if (onClearScreenListener != null)
            onClearScreenListener.onClearScreen();

    }

    public interface OnClearScreenListener{
        void onClearScreen();
    }

    /**
     * Per instance, unlike gMsgNotify; while null, clearScreen skips the call.
     */
    private OnClearScreenListener onClearScreenListener;

    public void setOnClearScreenListener(OnClearScreenListener onClearScreenListener){
        this.onClearScreenListener = onClearScreenListener;
    }

    /**
     * ContentCode网络断开、网络回复<p>
     * ContentCode 云VR服务已断开
     */

    @Override
    public void exceptionHint(int QcomContentCode, int exceptionIndex, String errorHintDesc, String errorHintCode) {

        // 0x10000019 gives networkException. For 0x10702001, index 0x1001 gives networkException,
        // 0x1002 gives networkExceptionRestore and other indexes send nothing. Every other code is
        // sent with an empty status name.
        if (QcomContentCode == 0x10000019) {
            sendSysStatusToAPP("networkException", errorHintDesc, errorHintCode);
        } else if(QcomContentCode == 0x10702001){
            if (exceptionIndex == 0x1001){
                sendSysStatusToAPP("networkException", errorHintDesc, errorHintCode);
            }else if (exceptionIndex == 0x1002){
                sendSysStatusToAPP("networkExceptionRestore", errorHintDesc, errorHintCode);
            }
        } else {
            sendSysStatusToAPP("", errorHintDesc, errorHintCode);
        }

        CvrLog.i(TAG,"exceptionHint  ContentCode" + Integer.toHexString(QcomContentCode) + ", desc  " + errorHintDesc + ", action = " + exceptionIndex + ", errCode = " + errorHintCode);
    }

    @Override
    public void normalHint(int QcomContentCode, int exceptionIndex, String errorHintDesc,int type, String errorHintCode) {
        // Codes other than these three are only logged and send no status.
        if (QcomContentCode == 0x10000003)
            sendAppStatusToAPP("appStarting", "0", null);
        else if (QcomContentCode == 0x10000004 || QcomContentCode == 0x10000005)
            sendAppStatusToAPP("appExitDone", "0", null);

        CvrLog.i(TAG,"normalHint  " + Integer.toHexString(QcomContentCode) + "  " + errorHintDesc + "action = " + exceptionIndex);
    }

    public static void SetMsgNotifyListenner(CVRMsgNotify msgNotify) {
        // Static, so it replaces the listener for every instance; null stops both status
        // callbacks.
        gMsgNotify = msgNotify;
    }

    @Override
    public void cyberAddressNotify(String addr) {
        cvrServerAddr = addr;
        CvrPlayer.mCastScreenServerUrl = addr;
        CvrPlayerforUnity.mCastScreenServerUrl = addr;
        // Status 1 is posted before the address arrives, so the uploads take the server IP and
        // session here: "host:port:session" gives "host:port" and "session".
        String[] parts = String.valueOf(addr).split(":");
        // String.valueOf turns a null addr into "null", a single part, so nothing reaches
        // LogTransmission. With more than three parts, as in "a:b:c:d", the IP is "a:b", the
        // session "c" and the rest is ignored.
        if (parts.length >= 3) {
            LogTransmission.getSingleLogTransmission().setServerIP(parts[0] + ":" + parts[1]);
            LogTransmission.getSingleLogTransmission().setServerSession(parts[2]);
        }
        CvrLog.i(TAG, "Cyber VR Server Address is " + addr);
    }

    public String getServerAddress() {
        // Returns the last address received by any instance, or null before the first
        // cyberAddressNotify.
        return cvrServerAddr;
    }

    /**
     * Field names here become the JSON keys, so renaming a field changes the message the listener
     * receives.
     */
    public class appStatusDescription {
        private String appStatus;
        /**
         *  retData:
         *   "appStatus":"appStartDone",
         *   "retData":{
         *     "appRetCode":"0",
         *     "appMsg":null
         * }
         */
        private appRetData retData;

        private class appRetData {
            private String appRetCode;
            private String appMsg;
            private String errCode;
        }

        appStatusDescription(String appstatus, String retCode, String appMsg) {
            appStatus = appstatus;
            retData = new appRetData();
            retData.appRetCode = retCode;
            retData.appMsg = appMsg;
        }
    }

    /**
     * Serialized as systemStatus, statusDescription and systemRetData.errCode; as above, field
     * names are the JSON keys and null ones are dropped.
     */
    public class systemStatusDescription {
        private String systemStatus;
        private String statusDescription;
        /**
         * retData:
         * "systemStatus":"networkException",
         * "systemRetData":{
         * "errCode":"..."
         * }
         */
        private retData systemRetData;

        public class retData {
            private String errCode;
        }


        systemStatusDescription(String sysStatus, String desc, String errCode) {
            systemStatus = sysStatus;
            statusDescription = desc;
            systemRetData = new retData();
            systemRetData.errCode = errCode;
        }
    }

}
