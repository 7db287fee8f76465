/*
 * Holds the latest VR device input as a process-wide singleton: setters parse or store pose, key,
 * connection, field-of-view and control values, and the getters that VRGenericDevice calls hand
 * them back. Poses are indexed by device number directly (0 to 2), while key events and connection
 * state use device minus one, so their device is 1 or 2.
 */
package com.caltetix.vr.genericdevice;

import com.caltetix.vr.CvrLog;

import java.util.Arrays;

public class VRGenericDeviceInput {

    final static String TAG = "CVR:VRGenericDeviceInput";
    
    public static VRGenericDeviceInput inputInstance = null;
    public static VRGenericDeviceInput getInistance() {
        
        CvrLog.e(TAG, " getInistance");
        if (inputInstance == null) {
            inputInstance = new VRGenericDeviceInput();
            CvrLog.e(TAG, " getInistance=null");
        }
        return inputInstance;
    }

    /**
     * Because inputInstance is assigned here, any direct construction replaces the instance that
     * getInistance returns.
     */
    public VRGenericDeviceInput() {
        inputInstance = this;
    }
    
    public void setControllTriggerVibrator(int handType, int iTime, int iSmallerPeriod, int iLargePeriod) {
    	   
    }
    
    public int[] getSupportVelocityType() {
        return new int[]{0,0,0,0};
    }
    
    float[][] devicePose = new float[3][7];

    public float[] getDevicePose(int device, float fPredictedSecondsFromNow) {
        return devicePose[device];
    }
    
    /**
     * Parses up to seven comma-separated floats: an unparsable field stays 0 and extra fields are
     * caught, logged and dropped, so 0.5,x,1 gives [0.5,0,1,0,0,0,0]; a null or empty string
     * stores null.
     */
    public void setDevicePose(int device, String posestr) {
    	if(posestr != null && !posestr.isEmpty()){
	    	String [] posestarr = posestr.split(",");
	    	float[] posef = new float[7];
	    	for(int i = 0; i< posestarr.length;i++){
	    		try{
	    		posef[i] = Float.parseFloat(posestarr[i]);
	    		}catch (Exception e) {
	        		CvrLog.e(TAG, "setDevicePose error" + e.getMessage());
	  	         }
	    	}
	
	        devicePose[device]=posef;
    	}else{
    		devicePose[device]=null;
    	}
    }


    public int[] getControllerKeyEvent(int device) {
        // Copies into a fresh eight-slot array, so callers get all zeros after an empty update and
        // cannot change the stored events.
        int[] event = new int[8];
        if(keyEvents[device-1] != null){
            for(int i=0;i<keyEvents[device-1].length;i++){
                event[i]=keyEvents[device-1][i];
            }
        }
        CvrLog.e(TAG +" getControllerKeyEvent","devIndex:;event:"+ device+Arrays.toString(event) );

        return event;
    }

    int[][] keyEvents = new  int[2][8];
    /**
     * Same parsing as setDevicePose but with up to eight integers; a null or empty string stores
     * null, which the getter turns into zeros.
     */
    public void setControllerKeyEvent(int device, String keystr) {
        if(keystr != null && !keystr.isEmpty()){
            String [] keyarr = keystr.split(",");
            int[] keyf = new int[8];
            for(int i = 0; i< keyarr.length;i++){
                try{
                    keyf[i] = Integer.parseInt(keyarr[i]);
                }catch (Exception e) {
                    CvrLog.e(TAG, "setControllerKeyEvent error" + e.getMessage());
                }
            }

            keyEvents[device-1]=keyf;
        }else{
            keyEvents[device-1]=null;
        }
    }
    
    public int getControllerConnectionState(int device) {
        return deviceConnect[device-1];
    }

   private int[] deviceConnect = new int[2];
   public void setControllerConnectionState(int device,int state) {
       deviceConnect[device-1]=state;
   }
    private float[] hmdFov;
    /**
     * The eye argument is ignored: both eyes share one array, which is null until setHMDFov is
     * called.
     */
    public float[] getHMDFov(int eye) {
        return hmdFov;
    }
    private int controllerType;
    public void setControllerType(int type) {
        controllerType=type;
    }
    public int getControllerType() {
        return controllerType;
    }

    //是否启用端上画面渲染，由RtCtrl控制
    boolean useTerminalFrmRtCtrl = false;

    public void setUseTerminalFrmRtCtrl(int ctrl){
        // Only 1 enables terminal-side rendering; any other value disables it.
        useTerminalFrmRtCtrl = (ctrl == 1);
    }

    public boolean getUseTerminalFrmRtCtrl(){
        return useTerminalFrmRtCtrl;
    }

    public void setHMDFov(float[] hmd) {

        hmdFov=hmd;
    }

}
