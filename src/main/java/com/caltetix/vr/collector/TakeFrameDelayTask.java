/*
 * Samples the renderer's current frame-delay array about every 15 ms on its own thread and turns
 * each valid sample into a CvrRuntimeDelay for the upload task. A nested thread refreshes battery
 * level and total CPU rate about every 20 ms into shared fields that each sample copies. Both
 * loops run until interrupt sets the shared volatile flag; start clears the flag and launches the
 * device-info thread before the sampler.
 */
package com.caltetix.vr.collector;

import android.content.Context;

import com.caltetix.vr.CvrLog;
import com.caltetix.vr.render.CvrRender;
import com.caltetix.vr.utils.CvrThreadUtils;
import com.caltetix.vr.utils.DeviceInfoManager;

public class TakeFrameDelayTask extends Thread {

    private static String TAG = "Cvr:TakeFrameDelayTask";
    private UploadFrameDelayTask frameDelayTask;
    /**
     * Written by the device-info thread and copied into each sample; both are 0.0 until the first
     * reading with a context.
     */
    private float battery = 0.0f;
    private float cpuUsage = 0.0f;
    private final long TAKE_SPACE = 15L;
    /**
     * volatile, so both loops see the flag set by interrupt without locking.
     */
    private volatile boolean isInterrupt = false;
    private UpdateDeviceInfoTask updateDeviceInfoTask = new UpdateDeviceInfoTask();

    public TakeFrameDelayTask() {
        setName(TAG);
    }

    public TakeFrameDelayTask(UploadFrameDelayTask upDelayTask) {
        this();
        frameDelayTask = upDelayTask;
    }

    /**
     * Set when the object is built; run logs the time from construction to the start of its loop.
     */
    long last = System.currentTimeMillis();

    @Override
    public synchronized void start() {
        // The flag is reset before either thread starts, so neither loop exits at once. Starting
        // this object a second time throws IllegalThreadStateException from the nested thread's
        // start.
        isInterrupt = false;
        updateDeviceInfoTask.start();
        super.start();
    }

    @Override
    public void interrupt() {
        isInterrupt = true;
        // Setting the flag stops both this loop and the device-info loop, which reads the same
        // flag; the nested thread itself is not interrupted.
        super.interrupt();
    }

    @Override
    public void run() {
        CvrLog.v(TAG, "Take FrameDelay Space " + (System.currentTimeMillis() - last));
        last = System.currentTimeMillis();
        long startTakeOPTimestamp = System.currentTimeMillis();
        while (!isInterrupt) {
            // Sleeps only for what remains of the 15 ms period: if 4 ms have passed it sleeps 11
            // ms, and if 15 or more have passed it samples at once.
            if (System.currentTimeMillis() - startTakeOPTimestamp < TAKE_SPACE) {
                CvrThreadUtils.sleep(TAKE_SPACE - (System.currentTimeMillis() - startTakeOPTimestamp));
            }
            startTakeOPTimestamp = System.currentTimeMillis();

            double[] currFrameDelay = CvrRender.getCurrFrameDelay();
            CvrLog.i(TAG,"GetCurrFrameDelay ====" );
            // A null array, or a zero at index 1 (the value that becomes Buffering), skips this
            // round and nothing is queued.
            if (currFrameDelay != null && currFrameDelay[1] != 0) {
                CvrRuntimeDelay coditionItem = new CvrRuntimeDelay();

                coditionItem.NWDelayHMDToServer = currFrameDelay[5];
                coditionItem.GameTakePoseTime = currFrameDelay[17];
                coditionItem.RenderingTime = currFrameDelay[0];
                coditionItem.EncodingTime = currFrameDelay[6];
                coditionItem.WaitingSendStartTime = currFrameDelay[18];
                coditionItem.NWDelayServerToHMD = currFrameDelay[16];
                coditionItem.Buffering = currFrameDelay[1];
                coditionItem.DecodingTime = currFrameDelay[2];
                coditionItem.FulshTime = currFrameDelay[3];
                coditionItem.CompletTime = currFrameDelay[4];
                coditionItem.ServerTime = currFrameDelay[14];
                coditionItem.TerminalTime = currFrameDelay[15];
                coditionItem.ServerSendRate = currFrameDelay[7];
                coditionItem.TerminalReceiveRate = currFrameDelay[8];
                // The frame rate is truncated to int, so 59.9 becomes 59.
                coditionItem.FrameRate = (int) currFrameDelay[10];
                coditionItem.BlackBorderRate = currFrameDelay[13];
                coditionItem.FrameTimestamp = currFrameDelay[19];
                coditionItem.SendStartTime = currFrameDelay[20];

                coditionItem.BatteryElectricity = battery;
                coditionItem.CpuUsage = cpuUsage;
                frameDelayTask.add(coditionItem);
            }
        }

    }


    private class UpdateDeviceInfoTask extends Thread {
        public UpdateDeviceInfoTask() {
            setName("Cvr:UpdateDeviceInfoTask");
        }

        @Override
        public void run() {
            while (!isInterrupt) {
                Context context = LogTransmission.getSingleLogTransmission().getContext();
                if (null != context) {
                    battery = DeviceInfoManager.getBatteryLevel(context);
                    cpuUsage = DeviceInfoManager.getTotalCpuRate();
                }
                CvrThreadUtils.sleep(20L);
            }
        }
    }
}
