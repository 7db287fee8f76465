/*
 * Callback contract reporting an init result as code plus message, and plain text messages.
 */
package com.caltetix.vr;

public interface IAdaptPlatformCallback {
	public void initResult(int code, String msg);

	public void messageCallBack(String msg);
}
