/*
 * Measures pose-prediction error. When deltaTime is positive, testDelta asks the base for a pose
 * predicted deltaTime ms ahead, then a background thread sleeps that long, reads the current pose
 * and logs the difference for rotation (indices 0 to 3) and position (4 to 6). DeviceTestState
 * marks a device index 0 to 2 as busy, so only one measurement per device runs at a time. The
 * thread clears the mark when it finishes.
 */
package com.caltetix.vr.device;

import com.caltetix.vr.CvrLog;

import java.text.DecimalFormat;
import java.util.Arrays;

public class DeltaTest {

	static final String TAG = "CVR:DeltaTest";

	// 延迟时间 为0时不会开启这个测试。修改这个值既可以改变延迟时间
	public static int deltaTime = 0;   // ms

	/**
	 * Static, so each new DeltaTest replaces the base for all instances.
	 */
	private static CVRDeviceBase gDeviceBase = null;

	int[] DeviceTestState = new int[] { 0, 0, 0 };

	long[] timeDelayStart = new long[] { 0, 0, 0 };

	float[][] forecastPositions = new float[3][7];

	public DeltaTest(CVRDeviceBase gDeviceBase) {
		DeltaTest.gDeviceBase = gDeviceBase;
	}

	public void testDelta(int devIndex) {
		if (deltaTime <= 0) {
			return;
		}
		if (DeviceTestState[devIndex] == 0) {
			DeviceTestState[devIndex] = 1;
			timeDelayStart[devIndex] = System.currentTimeMillis();
			float[] forecastPosition = gDeviceBase.getDevicePose(devIndex,
					(float) deltaTime * 0.001f);
			forecastPositions[devIndex] = forecastPosition;
			new delayThread(devIndex).start();
			float[] realVal = gDeviceBase.getDevicePose(devIndex, 0);
			if (realVal == forecastPosition) {
				CvrLog.i(TAG, "wuyuce无预测 devIndex: " + devIndex);
			}
			CvrLog.i(TAG, "realval devIndex: " + devIndex + ";value:"
					+ Arrays.toString(realVal) + ";yucezhi:"
					+ Arrays.toString(forecastPosition));
		}
	}

	class delayThread extends Thread {
		int devIndex;

		public delayThread(int devIndex) {
			super();
			this.devIndex = devIndex;
		}

		@Override
		public void run() {
			try {
				// If interrupted, the trace is printed and the comparison runs early.
				Thread.sleep(deltaTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			long timec = timeDelayStart[devIndex];
			float[] forecastPosition = forecastPositions[devIndex];
			float[] realVal = gDeviceBase.getDevicePose(devIndex, 0);
			CvrLog.i(TAG, "forecast result Device: " + devIndex + ";deltaTime:"
					+ deltaTime + "forecast:" + Arrays.toString(forecastPosition) + ";realVal:"
					+ Arrays.toString(realVal));
			float[] DvR = new float[4];
			float[] Dvp = new float[3];
			String dvrstr = "";
			String dvpstr = "";
			// 四元数 预测与真实的差异 向量rotate
			for (int i = 0; i < 4; i++) {
				DvR[i] = forecastPosition[i] - realVal[i];
				DecimalFormat df = new DecimalFormat("#.000000" );
				String str = df.format(DvR[i]);
				dvrstr += (";" + str);
			}
			// position 预测与真实的 差异 向量position
			for (int i = 0; i < 3; i++) {
				Dvp[i] = forecastPosition[i + 4] - realVal[i + 4];
				DecimalFormat df = new DecimalFormat("#.000000");
				String str = df.format(Dvp[i]);
				dvpstr += (";" + str);
			}
			CvrLog.i(TAG, " Device: " + devIndex + ";deltaTime:" + deltaTime
					+ "D-value rotate:" + dvrstr + ";position:" + dvpstr);

			// Clearing the mark lets the next testDelta call start a new measurement for this
			// device.
			DeviceTestState[devIndex] = 0;
		}

	}

}
