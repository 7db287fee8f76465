/*
 * Plain holder for one XMPP message: public fields with no logic, set and read directly by
 * whatever fills it, and unset fields stay null or zero.
 */
package com.caltetix.vr.castscreen;

/**
 * XMPP 接口对象
 */
public class XmppData {
	public  String functionType;
	public  String platform;
	public  String userID;
	public  float posef[];
	public String mediaType;
	public String mediaCode;
	public String trickPlayControl;
	public String playByBookMark;
	public String playByTime;
	public String seekPostion;
	public String rot;
	public String action;
	public String actionSource;
	public String videoType;
	public int isVR;
	public String playUrl;
	public String fastSpeed;
	public String trickplayMode;
	public String delay;
}
