package com.caltetix.vr.device;

/**
 * Supplied by the device layer. CVRDevice treats a pose shorter than 7, a FOV shorter than 4 or a
 * key event shorter than 8 as an error.
 */
public interface CVRDeviceBase {

  // get Pose.
  // getDevicePose.

  /**
   * 
   * @描述 获取设备PoseState
   * @param devIndex
   * @param delta
   * @return
   * 
   */
  public float[] getDevicePose(int devIndex, float delta);

  // get Controller Key Event
  public int[] getControllerKeyEvent(int devIndex);

  /**
   * CVRDevice accepts only 0 or 1 here and reads any other value as 0.
   */
  public int getControllerConnectionState(int devIndex);

  // get HMD Fov
  public float[] getHMDFov(int eye);

  /**
   * @描述 控制器震动
   * @param devType 动手柄类型
   * @param btnId  Button ID
   * @param txBitmapMsec   Enable时间,单位ms
   * @param iEnableLow    振动强度
   * @deprecated
   * 
   */
  @Deprecated
  public void setControllTriggerVibrator(int devType, int btnId, int txBitmapMsec, int iEnableLow);
  
  /**
   * @描述 使用此函数控制震动
   * @param devType device type
   * @param info	float[] info[0]  fStartSecondsFromNow;
   * 			   ...	 info[1]  fDurationSeconds;
   * 			   ...	 info[2]  fFrequency;
   * 			   ...	 info[3]  fAmplitude
   *  
   */
  public void setHapticVibration(int devType, float []info);
  
  
  // 你的手柄是否运动学？ 默认不支持
  public int[] getSupportVelocityType();
  
  
  public boolean isUseTerminalPrediction();
  public boolean isUseAsymmetricFovScale();
  public boolean isSupportProvideVelocity();
  public boolean isSupportOnewaySendData();
  public boolean isSupportUDPDataSocket();
  public boolean isSupportVibration();
  /**
   * When true, CVRDevice waits up to 100 ms for notifyUpdatePosef before reading a pose at index
   * 0.
   */
  public boolean isUseTerminalFrmRtCtrl();
  
  
  
  
  public float[] getHMDInitPosef();
  
  public int getHmdType();
  
  public float getPresentLatency();
  
  public float getRefreshRate();
  
  public int[] getRes();
  
  public int getControllerType();
  
  public double getVRDeviceIPDMeter();
  
  
}
