/*
 * Provides fixed defaults and a log line for every configuration query of CVRDeviceBase. A
 * concrete device then only has to implement pose, key event, connection and field-of-view reads.
 * Both vibration methods only log, getHMDInitPosef returns null, and getSupportVelocityType
 * reports no velocity support.
 */
package com.caltetix.vr.device;

import com.caltetix.vr.CvrLog;

public abstract class SimpleDeviceAdapter implements CVRDeviceBase {

	private static final String TAG = "Cvr:SimpleDeviceAdapter";

	/*
	* 返回Hmd空间的初始位置
	*/
	@Override
	public float[] getHMDInitPosef(){
		CvrLog.i(TAG, "Call getHMDInitPosef()=null");
		return null;
	}

	/**
	 * true: 外设会自动判断当前延时时间，进行预测
	 * false: 外设不考虑HMD的pose预测问题
	 */
	@Override
	public boolean isUseTerminalPrediction(){
		CvrLog.i(TAG, "Call isUseTerminalPrediction()=true");
		return true;
	}

	/**
	 * true: 将为fov矫正使用“左右TAN值”
 	 * false: 将为fov矫正使用“四边TAN值”
	 */
	@Override
	public boolean isUseAsymmetricFovScale(){
		CvrLog.i(TAG, "Call isUseAsymmetricFovScale()=true");
		return true;
	}

	/**
	 * true：支持SDK侧提供Velocity数据
	 * false：不支持SDK侧提供Velocity数据
	 */
	@Override
	public boolean isSupportProvideVelocity(){
		CvrLog.i(TAG, "Call isSupportProvideVelocity()=false");
		return false;
	}

	/**
	 * true：支持单向发送数据
 	 * false：不支持单向发送数据
	 */
	@Override
	public boolean isSupportOnewaySendData(){
		CvrLog.i(TAG, "Call isSupportOnewaySendData()=true");
		return true;
	}

	/**
	 * true：支持SDK通过UDP socket模式发送数据
 	 * false：SDK只能使用TCP socket 模式发送数据
	 */
	@Override
	public boolean isSupportUDPDataSocket(){
		CvrLog.i(TAG, "Call isSupportUDPDataSocket()=true");
		return true;
	}

	/**
	 * true： 外设震动功能
 	 * false：不支持外设震动功能
	 */
	@Override
	public boolean isSupportVibration(){
		CvrLog.i(TAG, "Call isSupportVibration()=true");
		return true;
	}

	/**
	 * true： 外设端实时获取HMD、手柄位姿
 	 * false： Android SDK 获取
	 */
	@Override
	public boolean isUseTerminalFrmRtCtrl(){
		CvrLog.i(TAG, "Call isUseTerminalFrmRtCtrl()=false");
		// With false, CVRDevice reads poses without waiting for notifyUpdatePosef.
		return false;
	}

	/**
	 * int HMD类型
	 */
	@Override
	public int getHmdType(){
		CvrLog.i(TAG, "Call getHmdType()=1");
		return 1;
	}

	/**
	 * float 渲染时延
	 */
	@Override
	public float getPresentLatency(){
		CvrLog.i(TAG, "Call getPresentLatency()=0.011f");
		return 0.011f;
	}

	/**
	 * float HMD刷新率
	 */
	@Override
	public float getRefreshRate(){
		CvrLog.i(TAG, "Call getRefreshRate()=60.0f");
		return 60;
	}

	/**
	 * 2个元素的int数组 分辨率
	 */
	@Override
	public int[] getRes(){
		CvrLog.i(TAG, "Call getRes()=[1920, 1080]");
		// Builds a new array on each call, so a caller that changes it does not affect later
		// calls.
		return new int[]{1920, 1080};
	}

	/**
	 * int 手柄类型
	 */
	@Override
	public int getControllerType(){
		CvrLog.i(TAG, "Call getControllerType()=1");
		return 1;
	}

	/**
	 * double 瞳距，单位米
	 */
	@Override
	public double getVRDeviceIPDMeter(){
		CvrLog.i(TAG, "Call getVRDeviceIPDMeter()=0.062f");
		return 0.062f;
	}

	
	@Override
	public void setControllTriggerVibrator(int devType, int btnId,
			int durationMicroSec, int intensity) {
		CvrLog.d(TAG,  "Call controller "+ devType+" setControllTriggerVibrator");
	}
	
	@Override
	public void setHapticVibration(int devType, float [] vibrationInfo) {
		CvrLog.d(TAG,  "Call controller "+ devType+" setHapticVibration");
	}
	
	
	@Override
	public int[] getSupportVelocityType(){
		CvrLog.i(TAG, "Call getSupportVelocityType()=[0, 0, 0, 0]");
		// Four zeros make CVRDevice.isSupportVelocity return 0.
		return new int[] {0, 0, 0, 0};
	}

	public void receiptAboutGetPosef(int circle, double predictTime){
	}
}
