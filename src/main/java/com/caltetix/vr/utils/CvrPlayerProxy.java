/*
 * Static entry point that builds one CvrPlayer and turns its status callbacks into three listener
 * events. onInitVRPlayer loads the config from a fixed sdcard folder when the file exists there,
 * else from the app's external files folder. It applies the config to a new player, attaches the
 * device and message callbacks, and calls init. startPlay and stopPlay act only on the player
 * stored by that call. MsgNofityImpl reports onSuccess for the first status message containing
 * appStartDone, and parses system status JSON into an exit or an error event.
 */
package com.caltetix.vr.utils;

import android.app.Activity;

import com.cloud.cyber.jni.CyberNative;
import com.caltetix.vr.CvrLog;
import com.caltetix.vr.CvrPlayer;
import com.caltetix.vr.device.CVRDeviceBase;
import com.caltetix.vr.render.CVRMsgNotify;
import com.caltetix.vr.render.message.SystemStatusDescription;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

/**
 * CloudVR 代理类
 *
 */
public final class CvrPlayerProxy {

    private final static String TAG = "CvrPlayerProxy";
    private static CvrPlayer mVRPlayer;
    /**
     * Each call replaces mVRPlayer with a new player and a new message handler; the previous
     * player is not stopped here.
     */
    public static void onInitVRPlayer(final Activity activity, String apkVersion, String deviceName, CVRDeviceBase deviceImpl, PalyMessageListener listener) {
        CvrLog.i(TAG, "Init CloudVR SDK");

        // The path has no leading slash, so File resolves it against the working directory.
        final File file = new File("sdcard/cybervr/hmd/cvr-config.txt");
        if (file.exists()) {
            CvrPlayerConfig.loading("sdcard/cybervr/hmd");
        } else {
            // The result of mkdirs is ignored. In this branch the config is read from the app's
            // external files folder, not from the folder just created.
            file.getParentFile().mkdirs();
            CvrPlayerConfig.loading(activity.getExternalFilesDir(null).getPath());
        }
        CvrLog.i(TAG, CvrPlayerConfig.printString());

        mVRPlayer = new CvrPlayer();
        // The level is applied only after printString has been logged, so that dump is logged
        // under the level in effect before loading.
        CvrLog.SetLevel(CvrPlayerConfig.logOurLevel);
        mVRPlayer.setAppName(CvrPlayerConfig.appName);
        mVRPlayer.setApkVersion(apkVersion);
        mVRPlayer.setDeviceType(deviceName);
        mVRPlayer.setOperateUserID(CvrPlayerConfig.operateUserID);
        mVRPlayer.logTransmissionEnable(CvrPlayerConfig.statisticsUpLoad, CvrPlayerConfig.statisticsUpLoadUrl);
        mVRPlayer.Cyber_SetDevStateCallback(deviceImpl);
        mVRPlayer.Cyber_SetMsgCallback(new MsgNofityImpl(listener));

        // Mode 0 calls init with SOURCE_TYPE_TESTENV; any other mode uses SOURCE_TYPE_CLOUDENV and
        // passes deviceTypeCode only when it is positive.
        if (CvrPlayerConfig.startMode == CvrPlayerConfig.START_Mode_IP) {
            mVRPlayer.init(activity, CvrPlayer.SOURCE_TYPE_TESTENV);
        } else {
            if (CvrPlayerConfig.deviceTypeCode <= 0) {
                mVRPlayer.init(activity, CvrPlayer.SOURCE_TYPE_CLOUDENV);
            } else {
                mVRPlayer.init(activity, CvrPlayer.SOURCE_TYPE_CLOUDENV, CvrPlayerConfig.deviceTypeCode);
            }
        }
        // 标识是否上报上报行为日志
        CyberNative.getExistInstance().SetUploadActionStatus(CvrPlayerConfig.isUploadAction);
    }


    /**
     * isStep lives per instance, so each handler delivers onSuccess at most once. Both set lookups
     * ignore case.
     */
    private static class MsgNofityImpl implements CVRMsgNotify {

        /**
         * 特殊值建设 针对协商错误码中值来进行设定
         */
        private final String[] SPECIAL_ENFORCE_EXIT_VALUES_SET =  new String[] {
                "0x0000FF02"

        };

        /**
         * 特殊值建设 针对协商错误码中值来进行设定
         */
        private final String[] SPECIAL_HINT_EXIT_VALUES_SET =  new String[] {
                "systemException",
                "resourceOverLoad",
                "networkException"
        };

        private Gson gson = new GsonBuilder().create();

        /**
         * Each entry calls equalsIgnoreCase on errInfo, so a null errInfo matches nothing and the
         * method returns false.
         */
        private boolean isEnForceEixt(String errInfo) {

            for (int i = 0; i < SPECIAL_ENFORCE_EXIT_VALUES_SET.length; i++) {

                if (SPECIAL_ENFORCE_EXIT_VALUES_SET[i].equalsIgnoreCase(errInfo)) {
                    return true;
                }

            }

            return false;
        }

        private boolean isHintExit(String errInfo) {

            for (int i = 0; i < SPECIAL_HINT_EXIT_VALUES_SET.length; i++) {
                if (SPECIAL_HINT_EXIT_VALUES_SET[i].equalsIgnoreCase(errInfo)) {
                    return true;
                }
            }

            return false;
        }

        public MsgNofityImpl(PalyMessageListener listener) {
            this.listener = listener;
        }
        private PalyMessageListener listener ;
        private boolean isStep = false;
        @Override
        public void appStatusCallback(String msg) {
            CvrLog.i(TAG, " appStatusCallback msg ====> " + msg);
            if(msg != null)
            {
                // isStep is set only when a listener exists, so with a null listener this check
                // repeats for every later appStartDone message.
                if(msg.contains("appStartDone") && !isStep) {
                    if(listener != null) {
                        // The URL passed on is the cast-screen play URL read from the player at
                        // this point, not the configured url.
                        listener.onSuccess(mVRPlayer.Cyber_GetCastScreenPlayUrl());
                        isStep = true;
                        CvrLog.d(TAG, " Steup Success!!! ");
                    }
                }

            }
        }

        @Override
        public void systemStatusCallback(String msg) {
           CvrLog.i(TAG, " statusDescription msg ====> " + msg);
            // Without a listener, the message is not parsed at all.
            if (listener == null)
                return;

            // Gson maps JSON keys onto field names, so errCode must sit in a nested systemRetData
            // object.
            SystemStatusDescription sysStatuDesc = gson.fromJson(msg, SystemStatusDescription.class);

            // A forced exit by errCode is checked first, then a hint exit by systemStatus, and
            // anything else is an error. For example, {"systemStatus":"networkException"} gives
            // OnExit, while {"systemStatus":"x"} gives OnError("x", description).
            if (isEnForceEixt(sysStatuDesc.getErrCode())) {
                listener.OnExit(sysStatuDesc.getStatusDescription());
            } else if (isHintExit(sysStatuDesc.getSystemStatus())) {
                listener.OnExit(sysStatuDesc.getStatusDescription());
            } else {
                listener.OnError(sysStatuDesc.getSystemStatus(), sysStatuDesc.getStatusDescription());
            }
        }

        @Override
        public void simpleShowDialog(String msg) {
            CvrLog.i(TAG, " simpleShowDialog msg ====> " + msg);
        }
    }
        public interface PalyMessageListener {

            void onSuccess(String playUrl);
            /**
             * 已经退出（包括正常退出）
             *
             * @param msg
             */
            void OnExit(String msg);

            /**
             * 错误状态（非正常退出）
             *
             * @param errState
             * @param msg
             */
            void OnError(String errState, String msg);
        }

    /**
     * Returns false before onInitVRPlayer has run. Otherwise it starts with CvrPlayerConfig.url,
     * which is null if the config had neither Url nor Tls.
     */
    public static boolean startPlay() {
        if (mVRPlayer!= null){
            mVRPlayer.Cyber_StartPlay(CvrPlayerConfig.url);
            return true;
        }
        return false;
    }
    public static void stopPlay() {
       if (mVRPlayer!= null){
           mVRPlayer.Cyber_Stop();
       }
    }

    /**
     * 方便后面使用时候可以通过该方法获取VRPlayer
     * @return 当前的VRPlayer
     */
    public static CvrPlayer getVRPlayer() {
        return mVRPlayer;
    }

}
