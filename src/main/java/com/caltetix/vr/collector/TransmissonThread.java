/*
 * Builds frame-latency log records by combining the renderer's current delay array with battery
 * and CPU figures sampled in the background. startThread raises the isStart flag and then starts
 * the thread. run first launches a helper thread that keeps refreshing battery and CPU while
 * isStart is true, then hands control to the subclass's loop(). stopThread clears the flag, which
 * ends the helper's loop. getLogInfo turns one delay snapshot into a LogInfo, and caches the
 * server address and session it parses from the cast-screen URL.
 */
package com.caltetix.vr.collector;

import android.content.Context;
import android.provider.Settings;

import com.caltetix.vr.CvrPlayer;
import com.caltetix.vr.render.CvrRender;
import com.caltetix.vr.utils.CvrThreadUtils;
import com.caltetix.vr.utils.DeviceInfoManager;

import java.util.UUID;

public abstract class TransmissonThread extends Thread {
    protected Context context;
    /**
     * Volatile so that stopThread, called from another thread, is seen by the sampler thread and
     * by loop().
     */
    protected volatile boolean isStart = false;

    private String deviceId;
    private String serverIp = null;
    private String session = null;
    private float battery = 0f;
    private float cpuUsage = 0f;
    private String uuid;

    public TransmissonThread(Context context) {
        this.context = context;
        uuid = UUID.randomUUID().toString();
        // Priority 3 is below Thread.NORM_PRIORITY (5), so collection yields to more urgent work.
        setPriority(3);
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void startThread() {
        // The flag must be set before start(); otherwise the sampler's while loop could see false
        // and exit at once.
        isStart = true;
        this.start();
    }

    public void stopThread() {
        isStart = false;
    }

    public abstract void loop();

    /**
     * Returns null when the renderer has no delay array, or when delays[1] (buffering) is zero,
     * which is taken to mean there is no frame data. The array must hold at least 23 entries,
     * indices 0 to 22, mapped in order to the setters below.
     */
    public LogInfo getLogInfo() {
        double[] delays = CvrRender.getCurrFrameDelay();

        if(delays == null) {
            return null;
        }

        if(delays[1] == 0) {
            return null;
        }

        LogInfo delay = new LogInfo();
        delay.setBatteryElectricity(battery);
        delay.setCpuUsage(cpuUsage);
        // An explicit device id wins; otherwise ANDROID_ID is read from system settings on every
        // call.
        if (deviceId != null && !"".equals(deviceId)) {
            delay.setDeviceID(deviceId);
        } else {
            String device_id = Settings.System.getString(this.context.getContentResolver(), "android_id");
            delay.setDeviceID(device_id);
        }

        delay.setRenderingTime(delays[0]);
        delay.setBuffering(delays[1]);
        delay.setDecodingTime(delays[2]);
        delay.setFulshTime(delays[3]);
        delay.setCompletTime(delays[4]);
        delay.setNWDelayHMDToServer(delays[5]);
        delay.setEncodingTime(delays[6]);
        delay.setServerSendRate(delays[7]);
        delay.setTerminalReceiveRate(delays[8]);
        delay.setBitRate(delays[9]);
        delay.setFrameRate((int)delays[10]);

        // The width and height doubles are truncated to int and joined, so 1920.0 and 1080.0
        // become "1920*1080".
        int width = (int)delays[11];
        int height = (int)delays[12];
        delay.setResolution(width + "*" +height);

        delay.setBlackBorderRate(delays[13]);
        delay.setServerTime(delays[14]);
        delay.setTerminalTime(delays[15]);
        delay.setNWDelayServerToHMD(delays[16]);
        delay.setGameTakePoseTime(delays[17]);
        delay.setWaitingSendStartTime(delays[18]);
        delay.setFrameTimestamp(delays[19]);
        delay.setSendStartTime(delays[20]);
        delay.setGetPoseTime(delays[21]);
        delay.setDecodeAndBefore(delays[22]);

        if(CvrPlayer.mCastScreenServerUrl != null) {
            // Parsed only once. After both values are set, later changes to the URL are ignored.
            // With fewer than three parts, both stay null and are reported as null.
            if(serverIp == null || session == null)
            {
                // Expected form: scheme:host:session
                String[] splits = CvrPlayer.mCastScreenServerUrl.split(":");

                if (splits.length >= 3) {
                    serverIp = splits[0] + ":" + splits[1];
                    session = splits[2];
                }
            }
        }

        delay.setServerIP(serverIp);
        delay.setSession(session);

        return delay;
    }

    @Override
    public void run() {
        // The sampler starts before loop() because loop() runs on this thread and does not return
        // until the subclass finishes.
        bgRefreshDeviceInfos();
        loop();
    }

    private void bgRefreshDeviceInfos() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isStart) {
                    battery = DeviceInfoManager.getBatteryLevel(context);
                    cpuUsage = DeviceInfoManager.getTotalCpuRate();
                    CvrThreadUtils.sleep(20);
                }
            }
        }).start();
    }
}
