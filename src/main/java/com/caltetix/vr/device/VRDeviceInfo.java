/*
 * Holds static device identity strings and the controllerEnable flag that CVRDevice checks before
 * controller queries. getDeviceClassName returns CVRDevice's class path with slashes.
 */
package com.caltetix.vr.device;

import com.caltetix.vr.CvrLog;

@Deprecated
public class VRDeviceInfo {
	static final String TAG = "CVR::VRDeviceInfo";
	static String devManufactuer = null;
	static String devProduct = null;
	static boolean controllerEnable = true;

	public static void setManufactuer(String manufactuer) {
		CvrLog.d(TAG, "VR Device's Manufactuer:" + manufactuer);
		devManufactuer = manufactuer;
	}

	public static void setProduct(String product) {
		CvrLog.d(TAG, "Product: " + product);
		devProduct = product;
	}

	public static void setControllerEnable(boolean Enable) {
		controllerEnable = Enable;

	}

	public static String getDeviceClassName() {
		return "com/caltetix/vr/device/CVRDevice";
	}

}
