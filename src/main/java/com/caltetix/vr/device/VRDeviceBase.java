package com.caltetix.vr.device;

/**
 * Pose, key event and FOV getters that CVRDevice implements.
 */
@Deprecated
public interface VRDeviceBase {

	// poseState.
	// getPoseState.
	public float[] getPoseState(int devIndex, float delta);

	// get Controller Key Event
	public int[] getControllerEvent(int devIndex);

	// get HMD Fov
	public float[] getHMDFov(int eye);
	
}
