/*
 * For each sensor type numbered below 12 that is present on the device, registers this object as
 * listener for that type's default sensor at the fastest rate and keeps one map entry per type.
 * The constructor fetches the full sensor list and calls init. init builds the map, opens each
 * type once, and passes the array of opened type numbers to a native method. onSensorChanged then
 * routes each event's values and timestamp to the entry for its type. onDestory unregisters every
 * mapped type and clears the shared instance.
 */
package com.caltetix.vr.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CyberSensorManager implements SensorEventListener{
	public int SENSOR_TYPE_ACCELEROMETER = 1;
	public int SENSOR_TYPE_MAGNETIC_FIELD = 2;
	public int SENSOR_TYPE_ORIENTATION = 3;
	public int SENSOR_TYPE_GYROSCOPE = 4;
	public int SENSOR_TYPE_LIGHT = 5;
	public int SENSOR_TYPE_PRESSURE = 6;
	public int SENSOR_TYPE_TEMPERATURE = 7;
	public int SENSOR_TYPE_PROXIMITY = 8;
	
	public int SENSOR_TYPE_GRAVITY = 9;
	public int SENSOR_TYPE_LINEAR_ACCELERATION = 10;
	public int SENSOR_TYPE_ROTATION_VECTOR = 11;
		
	/**
	 * Indexed by sensor type number: entry 0 has no matching constant, and indices 1 to 11 match
	 * the SENSOR_TYPE_* values of the same number.
	 */
	String[] sensorDescList = new String[]{
			"未知0","加速度","磁力","方向","陀螺仪","光线感应","压力","温度","接近","重力","线性加速度","旋转矢量"} ;

	
	public static String TAG ="cvr:CyberSensorManager";
	SensorManager sensorManager;
	Context _context;
	List<Sensor> sensors;
	Map<Integer,SensorVo> sensorvos;
	native private static void initSensorValue(int[] typeArray);

	public static CyberSensorManager _inistance= null;
	private CyberSensorManager(Context context){
		_context =  context;
		//获取SensorManager
		sensorManager = (SensorManager)_context.getSystemService(_context.SENSOR_SERVICE);
		//获取设备上支持的Sensor的列表,Sensor的type取值为Senor.TYPE_ALL时,此处获得设备上所有Sensor
		sensors = sensorManager.getSensorList(Sensor.TYPE_ALL); 
		init();
	}
	
	/**
	 * Creates the shared instance on the first call. The context from that call is kept and later
	 * arguments are ignored until onDestory resets the instance.
	 */
	public static CyberSensorManager  getInistance(Context context){
		if(_inistance == null){
			_inistance = new CyberSensorManager(context);
			
		}
		return _inistance;
	}
	private void init() {

		if(sensors!=null){
			int size = sensors.size();
			sensorvos = new HashMap<Integer, SensorVo>();
			int[] valuesTemp = new int[11];
			//有效SensorSize
			int TempSize =0;
			for (int i = 0; i < size; i++) {
				Sensor sensor = sensors.get(i);
				// This bound keeps the lookup inside sensorDescList, which has 12 entries for
				// types 0 to 11.
				if(sensor.getType()<12){  //11及以下都是CyberVR使用的
					SensorVo vo = new SensorVo();
					vo.init(sensor);
					vo.Sensordesc = sensorDescList[sensor.getType()];
					Integer key = sensor.getType();
					// A device can list several sensors of one type. Only the first is kept and
					// opened, so each type appears once in the map and in the native array. For
					// example, with two gyroscopes the second is skipped.
					if(!sensorvos.containsKey(key)){
						valuesTemp[TempSize] = key;
						//默认都是打开状态
						sensorOpen(sensor.getType(), SensorManager.SENSOR_DELAY_FASTEST);
						TempSize++;
						sensorvos.put(key,vo);
					}
				}else{
					Log.i(TAG, "unkonwon name="+sensor.getName() );
				}
			}
			// The map size equals TempSize, so every slot is filled from valuesTemp in discovery
			// order.
			int[] values = new int[sensorvos.size()];
			for(int j=0;j <TempSize; j++){
				values[j] = valuesTemp[j];
			}
			try{
				initSensorValue(values);
			} catch(Exception e) {
				Log.e(TAG, "initSensorValue Exception" + e.getStackTrace());
			}
		}else{
			Log.e(TAG, "sensors.size null"  );
		}
	}
	/**
	 * Returns 0 when registerListener succeeds and 1 when it fails.
	 */
	private byte sensorOpen(int sensorType,int sensorDelay){
		return (byte) (sensorManager.registerListener(this,  
                sensorManager.getDefaultSensor(sensorType),  
                sensorDelay) ? 0 : 1);
	}
	
	/**
	 * Events are matched to entries by type alone. Any exception is logged and dropped, so this
	 * callback never throws.
	 */
	public void onSensorChanged(SensorEvent event){
		try {
			Integer type = event.sensor.getType();
			SensorVo vo = sensorvos.get(type);
			if(vo!=null){
				vo.updateSensorValue(event.values, event.timestamp);
			}
		} catch (Exception e) {
			Log.e(TAG, "Cyber_onSensorChanged:" + e.getMessage());
		}
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	/**
	 * Unregisters first and then clears the shared instance, so a later getInistance builds and
	 * registers a new one.
	 */
	public void onDestory (){
		allSensorClose();
		_inistance=null;
	}
	private void allSensorClose(){
		for (Integer key : sensorvos.keySet()) {
			sensorClose(key);
        }
	}
	/**
	 * Returns 0 when unregisterListener completes and 1 if it throws. The log text names the
	 * accelerometer whatever the type.
	 */
	private byte sensorClose(int sensortType){
		try {  
            sensorManager.unregisterListener(this,  
                    sensorManager.getDefaultSensor(sensortType));  
            Log.d(TAG, "accelerometer is close");  
            return 0;  
        } catch (Exception ex) {  
            return 1;  
        }  
	}
}
