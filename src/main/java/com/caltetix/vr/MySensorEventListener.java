/*
 * Registers itself for the accelerometer and gyroscope at the fastest rate and forwards each
 * reading's x, y and z to a SensorEventListenerCallBack. allSensorOpen must run first: it stores
 * the callback and gets the SensorManager from the current application by reflection, and every
 * other sensor method uses that manager. Gyroscope events also log the time since the previous
 * gyroscope event in milliseconds.
 */
package com.caltetix.vr;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class MySensorEventListener implements SensorEventListener {
	/**
	 * Sensor types opened and closed together, in this order.
	 */
	int[] sensorList = { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE };
	public String TAG = "MySensorEventListener";
	private SensorManager sensorManager;/* 传感器管理 */
	private SensorEventListenerCallBack _callBack;
	/**
	 * Converts nanosecond timestamps to milliseconds: 16,000,000 ns times NS2MS is 16 ms.
	 */
	private final static float NS2MS = 1.f / 1000000.f;
	/**
	 * Nanosecond time of the last gyroscope event; it is 0 before the first, so the first logged
	 * interval is the whole timestamp.
	 */
	private double timestamp;

	public void allSensorOpen(SensorEventListenerCallBack callBack) {
		_callBack = callBack;
		try {
			// a Unity script creates this without a Context: the SensorManager comes from the application
			sensorManager = (SensorManager) ((Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null)).getSystemService(Context.SENSOR_SERVICE);
		} catch (Exception e) {
			Log.e(TAG, "allSensorOpen:" + e.getMessage());
		}
		for (int i = 0; i < sensorList.length; i++) {
			sensorOpen(sensorList[i], SensorManager.SENSOR_DELAY_FASTEST);
		}
	}


	/**
	 * Returns 0 when registration succeeded and 1 when it failed, as it does when the device lacks
	 * the sensor and getDefaultSensor gives null; allSensorOpen ignores the value.
	 */
	private byte sensorOpen(int sensortType, int sensorType_Delay) {
		byte succeed = 0;
		// 注册数据监听器
		boolean status = sensorManager.registerListener(this, sensorManager.getDefaultSensor(sensortType), sensorType_Delay);
		if (status) {
			succeed = 0;
		} else {
			succeed = 1;
		}
		return succeed;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				if (_callBack != null)
					_callBack.setAccele(event.values[0], event.values[1], event.values[2]);
				Log.d(TAG, "" + Sensor.TYPE_ACCELEROMETER + " ");
				break;
			case Sensor.TYPE_GYROSCOPE:

				// Used only in the log line; the callback gets the raw values.
				double dT = (event.timestamp - timestamp) * NS2MS;
				Log.d(TAG, "TYPE_GYROSCOPE:timestamp:" + dT + ";xyz:" + event.values[0] + "," + event.values[1] + "," + event.values[2]);
				if (_callBack != null)
					_callBack.setGyro(event.values[0], event.values[1], event.values[2]);
				timestamp = event.timestamp;
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			Log.e(TAG, "Cyber_onSensorChanged:" + ex.getMessage());
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private void allSensorClose() {
		for (int i = 0; i < sensorList.length; i++) {
			sensorClose(sensorList[i]);
		}
	}

	/**
	 * Returns 1 if unregistering threw, else 0.
	 */
	private byte sensorClose(int sensortType) {
		byte succeed = 0;
		try {
			sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(sensortType));

			Log.d(TAG, "accelerometer is close");
		} catch (Exception ex) {
			succeed = 1;
		}
		return succeed;
	}
}
