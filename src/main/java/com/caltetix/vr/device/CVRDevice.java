/*
 * Forwards pose, controller key, connection, field-of-view, vibration and configuration queries to
 * one process-wide CVRDeviceBase set through setDeviceBase. It checks array lengths and returns
 * defaults or null when no base is set or the data is too short. When the base reports
 * isUseTerminalFrmRtCtrl, head-mounted display reads (index 0) first wait up to 100 ms on a shared
 * monitor until notifyUpdatePosef signals a fresh pose. Controller queries check the static
 * VRDeviceInfo.controllerEnable flag first. Connection state is cached per controller and
 * refreshed at most once a second.
 */
package com.caltetix.vr.device;

import com.caltetix.vr.CvrLog;
import com.caltetix.vr.utils.EventUtils;

import java.util.Arrays;
import java.util.concurrent.TimeoutException;

public final class CVRDevice implements VRDeviceBase {
  private static final String TAG = "CVR:CVRDevice";
  /**
   * Static, so every instance reads the same base; each query falls back to its default while this
   * is null.
   */
  private static CVRDeviceBase gDeviceBase = null;
  
  
  /**
   * Returns a pose of at least 7 floats, or null when no base is set, controllers are disabled and
   * devIndex is not 0, the fresh-pose wait times out or is interrupted, or the base returns too
   * few values. The DeltaTest is created on the first call that has a base, and it runs after each
   * read.
   */
  @Override
  public synchronized float[] getPoseState(int devIndex, float deltaTime) {
    if (gDeviceBase != null) {
      if(deltaTest ==null) {
    	  deltaTest = new DeltaTest(gDeviceBase);
      }
      // With test on, one fresh read is followed by nine cached ones. Starting from num=0, call 1
      // sets num to 1 and reads; calls 2 to 10 raise num to 10 and return poseStates; call 11
      // resets num to 1. num is shared by all devices, and devIndex must be 0 to 2.
      if(test) { // 插值测试 
    	  if(num>0 && num<10) {
    		  num++;
    		  return poseStates[devIndex];
    	  }else {
    		  num = 0;
    		  num++;
    	  }
      }
      if (!VRDeviceInfo.controllerEnable && devIndex != 0) {
        CvrLog.w(TAG, devIndex+" Controller enable = " + VRDeviceInfo.controllerEnable);
        return null;
      }
      // Only the head-mounted display waits, on mWaiter, which notifyUpdatePosef signals. A
      // timeout or interrupt gives up on this frame by returning null.
      if (gDeviceBase.isUseTerminalFrmRtCtrl() && (devIndex == 0)) {
        try {
          EventUtils.waitEvent(mWaiter, 100);
        }catch (InterruptedException e){
          return null;
        }catch (TimeoutException e){
          return null;
        }
      }

      float[] pose = gDeviceBase.getDevicePose(devIndex, deltaTime);
      deltaTest.testDelta(devIndex);
      if(test) {
    	  poseStates[devIndex] = pose;
      }
      // Seven values are required because DeltaTest reads indices 0 to 3 as rotation and 4 to 6 as
      // position.
      if (pose == null || pose.length < 7) {
        CvrLog.e(TAG, "Device pose data error length < 7." + Arrays.toString(pose));
        return null;
      } else {
        if (CvrLog.LOG_LEVEL <= CvrLog.VERBOSE)
          CvrLog.i(TAG, "Get Pose end ==>> Device: " + devIndex + " , pose " + Arrays.toString(pose));
        return pose;
      }
    } else {
      CvrLog.w(TAG, "Not set DeviceBase instance");
    }
    return null;

  }

  /**
   * Same base query as getPoseState for index 0, but it does not lock this instance and has no
   * test cache, DeltaTest step or controller check.
   */
  public float[] getHMDPoseState(float deltaTime) {
    if (gDeviceBase != null) {

      if (gDeviceBase.isUseTerminalFrmRtCtrl()) {
        try {
          EventUtils.waitEvent(mWaiter, 100);
        }catch (InterruptedException e){
          return null;
        }catch (TimeoutException e){
          return null;
        }
      }
      float[] pose = gDeviceBase.getDevicePose(0, deltaTime);
      if (pose == null || pose.length < 7) {
        CvrLog.e(TAG, "HMD pose data error length < 7." + Arrays.toString(pose));
      } else {
        return pose;
      }
    }
    return null;

  }

  /**
   * The controller type is passed straight through as the device index. There is no wait for a
   * fresh pose here.
   */
  public synchronized float[] getControllerPoseState(int controllerType,float daltaTime) {
    if (gDeviceBase != null) {
      if (!VRDeviceInfo.controllerEnable)
        return null;

      float[] pose = gDeviceBase.getDevicePose(controllerType, daltaTime);
      if (pose == null || pose.length < 7) {
        CvrLog.e(TAG, "Controller pose data error length < 7." + Arrays.toString(pose));
      } else {
        return pose;
      }
    }
    return null;

  }

  /**
   * Returns eight zeros when controllers are disabled. It returns null when there is no base or
   * fewer than 8 values.
   */
  @Override
  public int[] getControllerEvent(int devIndex) {
    if (gDeviceBase != null) {
      if (!VRDeviceInfo.controllerEnable)
        return new int[8];

      int[] event = gDeviceBase.getControllerKeyEvent(devIndex);
      if (event == null || event.length < 8) {
        CvrLog.e(TAG, "Controller Key Event data error " + Arrays.toString(event));
      } else {
        // Changes the base's array in place. For example, event[7]=200 zeroes event[3], while 128
        // leaves it unchanged.
        if (event[7] > 128) {
          event[3] = 0;
        }
        if (CvrLog.LOG_LEVEL <= CvrLog.VERBOSE)
          CvrLog.d(TAG, "Get Controller Event ==>> Device: " + devIndex + " , event: " + Arrays.toString(event));
        return event;
      }
    } else {
      CvrLog.w(TAG, "Not set DeviceBase instance");
    }
    return null;
  }

  /**
   * Start at 0, so the first call for each side always queries the base.
   */
  private long leftControllerUpdateTime = 0;
  private long rightControllerUpdateTime = 0;
  private int leftControllerState = 0;
  private int rightControllerState = 0;

  // 1 = left controller, 2 = right controller; state is refreshed at most once per second
  public int getControllerConnection(int devIndex) {
    if (devIndex == 1) {
      // Example: last update at 4500 ms; a call at 5200 returns the cached value, and one at 5600
      // queries again. Indices other than 1 and 2 return 0 without a query.
      if ((System.currentTimeMillis() - leftControllerUpdateTime) > 1000) {
        leftControllerState =  getControllerState(devIndex);
        leftControllerUpdateTime = System.currentTimeMillis();
      }
      return leftControllerState;
    } else if (devIndex == 2) {
      if ((System.currentTimeMillis() - rightControllerUpdateTime) > 1000) {
        rightControllerState =  getControllerState(devIndex);
        rightControllerUpdateTime = System.currentTimeMillis();
      }
      return rightControllerState;
    }
    return 0;
  }

  /**
   * Accepts only 0 or 1. Other values are logged and mapped to 0, the same result as having no
   * base.
   */
  private int getControllerState(int devIndex){
    if (gDeviceBase != null) {

      int state = gDeviceBase.getControllerConnectionState(devIndex);
      if (state == 0 || state == 1) {
        return state;
      } else {
        CvrLog.e(TAG, "Controller Connection State data error " + state);
      }
    }
    return 0;
  }

  /**
   * Falls back to four 1.0 values when the base is missing or returns fewer than 4.
   */
  @Override
  public float[] getHMDFov(int eye) {
    if (gDeviceBase != null) {
      float[] fov = gDeviceBase.getHMDFov(eye);
      if (fov == null || fov.length < 4) {
        CvrLog.e(TAG, "HMD Fov  data error " + Arrays.toString(fov));
      } else {
        if (CvrLog.LOG_LEVEL <= CvrLog.DEBUG)
          CvrLog.d(TAG, "Get HMDFov ==>> Eye: " + eye + " , fov: " + Arrays.toString(fov));
        return fov;
      }
    } else {
      CvrLog.w(TAG, "Not set DeviceBase instance");
    }
    return new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
  }

  /**
   * Any exception from the base is caught and only logged. Without a base the call does nothing.
   */
  public void setControllerPulse(int devType, int circle, int msec, int intensity) {
    CvrLog.d(TAG, "TriggerVibrator [ " + devType + " ]" + " axisId " + circle + " duration " + msec + " intensity "
        + intensity);
    try {
      if (gDeviceBase != null)
        gDeviceBase.setControllTriggerVibrator(devType, circle, msec, intensity);
    } catch (Exception e) {
      CvrLog.e(TAG, "setControllerPulse error ");
    }
  }

  /**
   * Returns 1 if any of the first four entries equals 1, for example [0,0,1,0]. A null or shorter
   * array gives 0.
   */
  @Deprecated
  public int isSupportVelocity() {
    if(gDeviceBase != null){
      int type[] = gDeviceBase.getSupportVelocityType();
      if(type == null || type.length < 4){
        return 0;
      }
      for (int i=0;i<4;i++){
        if(type[i] == 1){
          return 1;
        }
      }
    }
    return 0;
  }

  /**
   * Passes the base's array through unchanged; the result is null when there is no base or the
   * base returns none.
   */
  public float[] getInitPosef(){
	  CvrLog.i(TAG, "Enter getInitPosef");
	  float[] data = null;
	  if(gDeviceBase!=null){
		  data = gDeviceBase.getHMDInitPosef();
	    if(data == null){
	    	CvrLog.e(TAG, "getInitPosef Fail");
	    }else{
	    	if(CvrLog.LOG_LEVEL <= CvrLog.DEBUG)
	    		CvrLog.d(TAG, "getInitPosef=" + Arrays.toString(data));
	    }
	  }
	  CvrLog.i(TAG, "getInitPosef Leave");
	  return data;
  }
  
  /**
   * The seven flags keep this fixed order, so callers read each flag by its index 0 to 6.
   */
  public boolean[] getDeviceInfoFlag(){
	  CvrLog.i(TAG, "Enter getDeviceInfoFlag");
	  boolean[] data = null;
	  if(gDeviceBase!=null){
		  data = new boolean[] { 
				  gDeviceBase.isUseTerminalPrediction(),
				  gDeviceBase.isUseAsymmetricFovScale(),				  
				  gDeviceBase.isSupportProvideVelocity(),
				  gDeviceBase.isSupportOnewaySendData(),
				  gDeviceBase.isSupportUDPDataSocket(),
				  gDeviceBase.isSupportVibration(),
				  gDeviceBase.isUseTerminalFrmRtCtrl()};
	    if(data == null){
	    	CvrLog.e(TAG, "getDeviceInfoFlag Fail");
	    }else{
	    	if(CvrLog.LOG_LEVEL <= CvrLog.DEBUG)
	    		CvrLog.d(TAG, "getDeviceInfoFlag=" + Arrays.toString(data));
	    }
	  }
	  CvrLog.i(TAG, "getDeviceInfoFlag Leave");
	  return data;  
  }
  
  /**
   * Defaults to 1 when no base is set.
   */
  public int getHmdType(){
	  CvrLog.i(TAG, "Enter getHmdType");
	  int data = 1;
	  if(gDeviceBase!=null){
		  data = gDeviceBase.getHmdType();
		  if(CvrLog.LOG_LEVEL <= CvrLog.DEBUG)
	    		CvrLog.d(TAG, "getHmdType=" + data);
	  }
	  CvrLog.i(TAG, "getHmdType Leave");
	  return data;  
  }
  
  public int getControllerType(){
	  CvrLog.i(TAG, "Enter getControllerType");
	  int data = 1;
	  if(gDeviceBase!=null){
		  data = gDeviceBase.getControllerType();
		  if(CvrLog.LOG_LEVEL <= CvrLog.DEBUG)
	    		CvrLog.d(TAG, "getControllerType=" + data);
	  }
	  CvrLog.i(TAG, "getControllerType Leave");
	  return data;  
  }
  
  /**
   * Defaults to 0.020 when no base is set.
   */
  public float getPresentLatency(){
	  CvrLog.i(TAG, "Enter getPresentLatency");
	  float data = 0.020f;
	  if(gDeviceBase!=null){
		  data = gDeviceBase.getPresentLatency();
		  if(CvrLog.LOG_LEVEL <= CvrLog.DEBUG)
	    		CvrLog.d(TAG, "getPresentLatency=" + data);
	  }
	  CvrLog.i(TAG, "getPresentLatency Leave");
	  return data;  
  }
  
  /**
   * Defaults to 60 when no base is set.
   */
  public float getRefreshRate(){
	  CvrLog.i(TAG, "Enter getRefreshRate");
	  float data = 60;
	  if(gDeviceBase!=null){
		  data = gDeviceBase.getRefreshRate();
		  if(CvrLog.LOG_LEVEL <= CvrLog.DEBUG)
	    		CvrLog.d(TAG, "getRefreshRate=" + data);
	  }
	  CvrLog.i(TAG, "getRefreshRate Leave");
	  return data;  
  }
  
  /**
   * Returns null when no base is set.
   */
  public int[] getRes(){
	  CvrLog.i(TAG, "Enter getRes");
	  int[] data = null;
	  if(gDeviceBase!=null){
		  data = gDeviceBase.getRes();
	      if(data == null){
	    	  CvrLog.e(TAG, "getRes Fail");
	      }else{
	    	  if(CvrLog.LOG_LEVEL <= CvrLog.DEBUG)
	    		CvrLog.d(TAG, "getRes=" + Arrays.toString(data));
	      }
	  }
	  CvrLog.i(TAG, "getRes Leave");
	  return data;  
  }
  
  public double getIPDMeters(){
	  CvrLog.i(TAG, "Enter getIPDMeters");
	  double data = 0;
	  if(gDeviceBase!=null){
		  data = gDeviceBase.getVRDeviceIPDMeter();
		  if(CvrLog.LOG_LEVEL <= CvrLog.DEBUG)
	    		CvrLog.d(TAG, "getIPDMeters=" + data);
	  }
	  CvrLog.i(TAG, "getIPDMeters Leave");
	  return data;  
  }
  
  /**
   * Packs the values in the order start, duration, frequency and amplitude that
   * CVRDeviceBase.setHapticVibration documents. Reserved is not passed on.
   */
  public void setHapticVibration (int circle, float fStartSecondsFromNow, float fDurationSeconds, float fFrequency,
                              float fAmplitude, float Reserved){
	  CvrLog.v(TAG, "Enter setHapticVibration");
	  if(gDeviceBase!=null){
		  float []s=new float[4];
		  s[0]=fStartSecondsFromNow;
		  s[1]=fDurationSeconds;
		  s[2]=fFrequency;
		  s[3]=fAmplitude;
		  gDeviceBase.setHapticVibration(circle, s);
	  }else{
		  CvrLog.w(TAG, "Not setting devicebase instance");
	  }
	  CvrLog.v(TAG, "setHapticVibration Leave");
  }

  public void receiptAboutGetPosef(int circle, double predictTime){
  	if(gDeviceBase instanceof SimpleDeviceAdapter) {
  		return;
	}
  }
  
  /**
   * Replaces the shared base for all instances.
   */
  public static void setDeviceBase(CVRDeviceBase devicebase) {
    CvrLog.i(TAG, "SetDevice " + devicebase);
    gDeviceBase = devicebase;
  }

  public static CVRDeviceBase getDeviceBase(){
	  return gDeviceBase;
  }


  /**
   * Signals mWaiter, which releases a pose read waiting in getPoseState or getHMDPoseState.
   */
  public static void notifyUpdatePosef(){
    EventUtils.notifyEvent(mWaiter);
  }

  /**
   * Static so that the static notifier and the instance waits use the same monitor.
   */
  private static Object mWaiter = new Object();
  
  
  // 以下为插值测试 默认为false
  int num = 0;
  /**
   * One cached pose per device index 0 to 2. It is filled only while test is true.
   */
  private float[][] poseStates = new float[3][7];

  boolean test = false;
  
  private DeltaTest deltaTest = null; // 单例延迟测试
  
  
}
