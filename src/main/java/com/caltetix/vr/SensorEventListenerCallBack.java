/*
 * Receives x, y, z accelerometer and gyroscope readings; the callers shown ignore the booleans.
 */
package com.caltetix.vr;

public interface SensorEventListenerCallBack {
	public boolean setAccele(float x, float y, float z);

	public boolean setGyro(float x, float y, float z);
}
