/*
 * Records an Android sensor's properties once through init, then forwards each reading to native
 * code, tagged with the sensor type. Call init first: until then the type passed to native code is
 * 0.
 */
package com.caltetix.vr.sensor;

import android.hardware.Sensor;
import android.util.Log;

public class SensorVo {
	String TAG = "cvr: SensorVo";
	/**
	 * Nanoseconds to seconds. For example, 2,500,000,000 ns becomes 2.5 s.
	 */
	private static final double NS2S = 1.0 / 1000000000.0;  
	private double LastTimestamp;  
	public float[] SensorValues;
	public String SensorName;
	public float SensorRange;
	public float SensorPower;
	public float SensorResol;
	public int   SensorType;
	public String Sensordesc;
	public String SensorVendor;
	public int SensorVersion;

	/**
	 * Takes the sensor type, the latest values and a timestamp in seconds.
	 */
	native static private void updateSensorValue(int sensortype,float[] sensorValue,double timestamp);
	public void init(Sensor sensor){
		 this.SensorName = sensor.getName();
		 this.SensorRange= sensor.getMaximumRange();
		 this.SensorPower= sensor.getPower();
		 this.SensorResol= sensor.getResolution();
		 this.SensorType = sensor.getType();
		 this.SensorVendor = sensor.getVendor();
		 this.SensorVersion= sensor.getVersion();

		 Log.i(TAG, "SensorType:"+this.SensorType+"; SensorName:"+this.SensorName+";SensorRange:" +this.SensorRange +
				 ";SensorPower:" + this.SensorPower+";SensorResol:"+ this.SensorResol+ ";SensorVendor:" + this.SensorVendor+
				 ";SensorVersion:" +this.SensorVersion);
	}
	/**
	 * Stores the values, then passes type, values and time in seconds to native code; an Exception
	 * there is logged, not rethrown.
	 */
	public void updateSensorValue(float[] values,Long timestamp){
		// Keeps a reference to the caller's array, so later changes to that array show here.
		this.SensorValues = values;
		// 纳秒转换为秒
		double timestampS = timestamp * NS2S;
		// A null timestamp throws while unboxing on the line above, outside this try.
		try{
			SensorVo.updateSensorValue(this.SensorType, this.SensorValues, timestampS);
		} catch(Exception e) {
			Log.e(TAG, " updateSensorValue Exception" + e.getStackTrace());
		}
	}
}
