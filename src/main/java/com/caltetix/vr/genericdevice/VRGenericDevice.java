/*
 * Device adapter that answers every pose, controller, key and field-of-view query by delegating to
 * the shared VRGenericDeviceInput instance, which is created on first use; this class keeps no
 * state of its own.
 */
package com.caltetix.vr.genericdevice;

import com.caltetix.vr.CvrLog;
import com.caltetix.vr.device.SimpleDeviceAdapter;

public class VRGenericDevice extends SimpleDeviceAdapter {

    final static String TAG = "CVR:VRGenericDevice";
    
    public VRGenericDevice()
    {
        CvrLog.i(TAG, "VRGenericDevice init");
    }

    public int[] getSupportVelocityType() {
        return VRGenericDeviceInput.getInistance().getSupportVelocityType();
    }

    /**
     * Returns the stored array itself, which is null after an empty pose update.
     */
    public float[] getDevicePose(int device, float fPredictedSecondsFromNow) {
        return VRGenericDeviceInput.getInistance().getDevicePose(device, fPredictedSecondsFromNow);
    }

    public int[] getControllerKeyEvent(int device) {
        return VRGenericDeviceInput.getInistance().getControllerKeyEvent(device);
    }

    public int getControllerConnectionState(int device) {
        return VRGenericDeviceInput.getInistance().getControllerConnectionState(device);
    }

    public float[] getHMDFov(int eye) {
        return VRGenericDeviceInput.getInistance().getHMDFov(eye);
    }

    public int getControllerType() {
        return VRGenericDeviceInput.getInistance().getControllerType();
    }

    public boolean isUseTerminalFrmRtCtrl() {
        return VRGenericDeviceInput.getInistance().getUseTerminalFrmRtCtrl();
    }

	/**
	 * Any exception from the input layer is logged and swallowed, so a vibration request does not
	 * pass an exception to its caller.
	 */
	@Override
	public void setControllTriggerVibrator(int devType, int btnId, int durationMicroSec, int intensity) {
		/* vibrate only when a positive duration is given */
		try
		{
			if (durationMicroSec>0)  {
			     VRGenericDeviceInput.getInistance().setControllTriggerVibrator(devType, btnId, durationMicroSec, intensity);
			}
		}
		catch (Exception e) {
			CvrLog.e(TAG, "setControllTriggerVibrator error");
		}
	 
	}

}
