/*
 * Bridges a Unity player to Android services and a cloud SDK: methods return plain strings or int
 * codes that a script can read, and later results are pushed back with
 * UnityPlayer.UnitySendMessage to the "cvrMsgNotify" object. Device facts come from Build,
 * PackageManager, WifiManager and system properties. Package installs run either through a system
 * installer Intent or through a background thread running "pm install -r", whose state is polled
 * with pmInstallProgress. The instance keeps state across calls: a lazily found application
 * Context used by getWifiInfo, the install status field, and the SDK and queue listener objects,
 * each made once on first use.
 */
package com.caltetix.vr;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Proxy;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.cloud.cyber.CyberSDK;
import com.cloud.queue.CyberQueue;
import com.cloud.queue.callback.CyberQueueCallBack;
import com.com.cybercloud.vr.VRCyberInfoService;
import com.caltetix.CyberConfig;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CalteTixJar {

	/**
	 * Returns the calling package's versionCode as decimal text, or an empty string if the package
	 * manager does not know the name.
	 */
	public String getVersionCode(Context context){
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo = null;
		String  version = "";
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionCode + "";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	/**
	 * Returns host:port of the HTTP proxy; on API 14 and later it reads JVM system properties, so
	 * with nothing set the result is "null:-1", since the null host is concatenated as text and a
	 * missing port becomes -1.
	 */
	public String wifiProxy(Context context) {
		String proxy = "";
		final boolean IS_ICS_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

		if (IS_ICS_OR_LATER) {
			String proxyAddress = System.getProperty("http.proxyHost");
			String portStr = System.getProperty("http.proxyPort");
			// A non-numeric port property throws NumberFormatException out of this method.
			int proxyPort = Integer.parseInt((portStr != null ? portStr : "-1"));
			proxy = proxyAddress + ":" + proxyPort;
		} else {
			String proxyAddress = Proxy.getHost(context);
			int proxyPort = Proxy.getPort(context);
			proxy = proxyAddress + ":" + proxyPort;
		}

		Log.i("ucvr", "proxy  " + proxy);
		return proxy;
	}

	/**
	 * Log tag shared by most methods here and by the inner thread and callback classes.
	 */
	public static String Tag = "ucvr CalteTixJar";
	/**
	 * URL转码
	 * 
	 * @param contextStr
	 *            待转换内容
	 * @param encode
	 *            目标编码格式
	 * @return 转码后新值
	 */
	public String UrlEncode(String contextStr, String encode) {

		// Stays null when the charset name is not supported, so callers can get null back.
		String encoded = null;
		try {
			encoded = URLEncoder.encode(contextStr, encode);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("ucvr UrlEncode error:", e.getMessage());
		}
		return encoded;
	}
	
		
	/**
	 * Null or empty input gives an empty string, as does any exception while decoding.
	 */
	public static String toURLDecoded(String input, String encode){

		if (input == null || input.equals(""))
		{
			Log.d("ucvr error:", String.valueOf(input));
			return "";
		}
  
		try
		{
			// Re-reads the input's bytes, taken in the platform default charset, as the given
			// charset before decoding; with UTF-8 on both sides this changes nothing, and "a%20b"
			// decodes to "a b".
			String text  = new String(input.getBytes(),encode);
			return URLDecoder.decode(text, encode);
		}catch (Exception e){
			
			Log.e("ucvr error:", e.getMessage());
		}
		return "";
	}



	/**
	 * Returns the lowercase hex MD5 of the named package's signing certificate, 32 characters, or
	 * null when the name is empty, unknown, or MD5 is unavailable.
	 */
	public String getAppSignature(Context context,String packageNme) {
		
		String sigNature = null;
		if(packageNme==null || packageNme.equals("")){
			Log.i(Tag,"getAppSignature error!");
			return sigNature;
		}
		try {
			
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageNme, PackageManager.GET_SIGNATURES);
			Signature[] signatures = packageInfo.signatures;
			// Only signatures[0] is hashed, so a package signed by several certificates yields the
			// digest of the first alone.
			Signature signature =  signatures[0];
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(signature.toByteArray());
			sigNature = toHex(digest.digest());

			Log.i(Tag, "sigNature:"+sigNature);
			
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(Tag,"getAppSignature NameNotFoundException!");
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			Log.e(Tag,"MessageDigest Exception!");
			e.printStackTrace();
		}

		return sigNature;
	}

	/**
	 * Each byte becomes two lowercase hex digits; a negative byte prints its unsigned value, so
	 * (byte)-1 gives "ff" with no sign.
	 */
	private String toHex(byte[] bytes) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
			buffer.append(String.format("%02x", bytes[i]));
		return buffer.toString();
	}

	public int getAndroidSDKVersion() {
		
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * Builds query-string style text such as "Device=x&Hardware=y&Model=z&Product=w"; the values
	 * are not URL-encoded.
	 */
	public String getAndroidDevInfo(){
		
		StringBuffer terminalPrivate = new StringBuffer();
		terminalPrivate.append("Device").append("=" + android.os.Build.DEVICE + "&");//获取设备名称
		terminalPrivate.append("Hardware").append("="+android.os.Build.HARDWARE + "&");
		terminalPrivate.append("Model").append("="+android.os.Build.MODEL + "&");//获取手机的型号
		terminalPrivate.append("Product").append("=" + android.os.Build.PRODUCT);//整个产品的名称
		return terminalPrivate.toString();
		
	}
	
	public String getDeviceSN(){
		
		return Build.SERIAL;
	}

	/**
	 * Application Context set by InitInstance; only getWifiInfo reads it.
	 */
	private Context instance;
	/**
	 * Asks android.app.ActivityThread.currentApplication() for the running Application so no
	 * Context has to be passed in; the lookup runs only while instance is null, and a failure is
	 * logged and leaves it null.
	 */
	public void InitInstance()
	{
		if(instance==null){
			try {
				instance=(Application)Class.forName("android.app.ActivityThread")
						.getMethod("currentApplication").invoke(null, (Object[]) null);
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the system package installer for the APK at path and returns 1 whenever it returns,
	 * whether or not the user installs. From API 24 a FileProvider content URI with read
	 * permission is used, because file URIs can't be shared there; the authority must match a
	 * provider declared in the manifest or getUriForFile throws.
	 */
	public int installApk(Activity context, String path){
		
		Log.i(Tag,"installApk");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri data;
		File file=new File(path);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0以上
			data = FileProvider.getUriForFile(context, "com.sbyvr.portal.fileprovider", file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			data= Uri.fromFile(file);
		}

		intent.setDataAndType(data, "application/vnd.android.package-archive");
		context.startActivity(intent);
		
		return 1;
	}
	
	/**
	 * Returns 1 if any of up to 100 running services has exactly this fully qualified class name,
	 * else 0.
	 */
	public int isServiceRunning(String ServiceName,Context context){
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(100);
		for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
			String className = serviceInfo.service.getClassName();
			if (className.equals(ServiceName)) {
				Log.i(Tag,"isServiceRunning:"+ServiceName+":"+true);
				return 1;
			}
		}
		Log.i(Tag,"isServiceRunning:"+ServiceName+":"+false);
		return 0;
	}
	
	/**
	 * Same flow as installApk, differing only in the FileProvider authority used on API 24 and
	 * later.
	 */
	public int installApk2(Activity context, String path){
		
		Log.i(Tag,"installApk2");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri data;
		File file=new File(path);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0以上
			data = FileProvider.getUriForFile(context, "com.pvr.filemanager.fileprovider", file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			data= Uri.fromFile(file);
		}

		intent.setDataAndType(data, "application/vnd.android.package-archive");
		context.startActivity(intent);
		
		return 1;
	
	}
	
	/**
	 * Returns false at once when the file is missing; otherwise it starts a MyInstallThread and
	 * returns true before the install ends, so the outcome must be polled with pmInstallProgress.
	 * The context argument is not used.
	 */
	public boolean pmInstall(Activity context, String installPath){
		
		Log.i(Tag,"pmInstall packageName： "+installPath);
		
		File file = new File(installPath);
		if(!file.exists())
		{
			Log.e(Tag,"install apk is not exit "+file.getAbsolutePath());
			return false;
		}
		else{
			MyInstallThread t = new MyInstallThread(file);
			t.start();
		}
		return true;
	}

	/**
	 * Runs the blocking pm install off the caller's thread and records its stage in pminstallpro.
	 */
	class MyInstallThread extends Thread {
		File file = null;
		
		public MyInstallThread(File f) {
			file = f;
		}
		public void run() {
			// Set to 3 before the blocking call so a poll during the install sees the in-progress
			// state.
			pminstallpro = 3;
			boolean result = pmInstall(file.getAbsolutePath());
			if (!result) {
				Log.e(Tag,"pmInstall failed ");
				pminstallpro = 2;
			} else {
				Log.i(Tag,"pmInstall over ");
				
				pminstallpro = 1;
			}
		}
	}

	/**
	 * volatile so the value written by the install thread is seen by the polling thread; nothing
	 * here sets it back to 0, so it keeps the last outcome until the next install.
	 */
	volatile int pminstallpro = 0;// 0:  重置状态， 1：安装成功， 2：安装失败， 3：安装中
	public int pmInstallProgress() {
		return pminstallpro;
	}

	/**
	 * Opens the system uninstall prompt; FLAG_ACTIVITY_NEW_TASK lets this start from a Context
	 * that is not an Activity.
	 */
	public void unInstall(Context context, String packageName){
		
		Log.i(Tag,"unInstall packageName： "+packageName);
		Uri packageUri = Uri.parse("package:" + packageName);
		Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * Starts the uninstall in the background and returns at once; its result is only logged, with
	 * no status field or callback.
	 */
	public void pmUnInstall(Context context, String packageName){
		
		Log.i(Tag,"pmUnInstall packageName： "+packageName);
		MyUnInstallThread t = new MyUnInstallThread(packageName);
		t.start();
	}

	class MyUnInstallThread extends Thread {
		String packageName = null;
		public MyUnInstallThread(String p) {
			packageName = p;
		}

		public void run() {
			boolean result = pmUninstall(packageName);
			if (!result) {
				Log.e(Tag,"pmUnInstall failed ");
			} else {
				Log.i(Tag,"pmUnInstall over ");
			}
		}
	}

	/**
	 * Runs "pm uninstall <package>" and counts it a success when the combined output ends in
	 * "Success" or "success", with or without a trailing newline.
	 */
	private boolean pmUninstall(String packageName) {
		String[] args = new String[] { "pm", "uninstall", packageName };
		String result = "";
		ProcessBuilder processBuilder = new ProcessBuilder(args);
		Process process = null;
		InputStream errIs = null;
		InputStream inIs = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int read = -1;
			process = processBuilder.start();
			errIs = process.getErrorStream();
			// Stderr is drained fully before stdout is read, then a newline separates them; empty
			// stderr with stdout "Success\n" gives "\nSuccess\n", which matches.
			while ((read = errIs.read()) != -1) {
				baos.write(read);
			}
			baos.write('\n');
			inIs = process.getInputStream();
			while ((read = inIs.read()) != -1) {
				baos.write(read);
			}
			byte[] data = baos.toByteArray();
			result = new String(data);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(Tag,"1" + e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(Tag,"2" + e.toString());
		} finally {
			try {
				if (errIs != null) {
					errIs.close();
				}
				if (inIs != null) {
					inIs.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// destroy runs in finally so the child process is ended even when reading fails.
			if (process != null) {
				process.destroy();
			}
		}
		Log.i(Tag,"result = " + result);
		// result starts as "" and only ever becomes the decoded output, so any exception ends in
		// false.
		if (result != null && (result.endsWith("Success") || result.endsWith("success") || result.endsWith("Success\n")|| result.endsWith("success\n"))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Same process handling and suffix test as pmUninstall, with "pm install -r" so an already
	 * installed package is replaced.
	 */
	private boolean pmInstall(String apkAbsolutePath) {
		String[] args = new String[] { "pm", "install", "-r", apkAbsolutePath };
		String result = "";
		ProcessBuilder processBuilder = new ProcessBuilder(args);
		Process process = null;
		InputStream errIs = null;
		InputStream inIs = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int read = -1;
			process = processBuilder.start();
			errIs = process.getErrorStream();
			while ((read = errIs.read()) != -1) {
				baos.write(read);
			}
			baos.write('\n');
			inIs = process.getInputStream();
			while ((read = inIs.read()) != -1) {
				baos.write(read);
			}
			byte[] data = baos.toByteArray();
			result = new String(data);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(Tag,"IOException" + e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(Tag,"Exception" + e.toString());
		} finally {
			try {
				if (errIs != null) {
					errIs.close();
				}
				if (inIs != null) {
					inIs.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (process != null) {
				process.destroy();
			}
		}
		Log.i(Tag,"pmUnInstall result = " + result);
		if (result != null && (result.endsWith("Success") || result.endsWith("success") || result.endsWith("Success\n")|| result.endsWith("success\n"))) {
			return true;
		}
		return false;
	}

	/**
	 * Returns "level|ip：a.b.c.d|mac：…|wifiName：…" for the current connection, level being 0 to 4
	 * from five signal levels, or an empty string when no BSSID is reported. The separators after
	 * ip, mac and wifiName are full-width colons.
	 */
	public String getWifiInfo(){

		InitInstance();
		String result = "";
		WifiManager wifiManager = (WifiManager)instance.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		if(info.getBSSID()!=null) {

			int rssi = info.getRssi();//获取wifi信号强度
			int strength = wifiManager.calculateSignalLevel(rssi, 5);
			int speed = info.getLinkSpeed(); //链接速度
			String units = WifiInfo.LINK_SPEED_UNITS; //链接速度单位
			String ssid = info.getSSID();//Wifi源名称
			int ipAddress = info.getIpAddress();//ip地址
			String bssid = info.getBSSID();
			String macAddress = info.getMacAddress();//mac地址
			result =strength+"|ip："+intToIp(ipAddress)
					+"|mac："+macAddress
					+"|wifiName："+ssid;
		}
		return result;
	}
	/**
	 * WifiInfo holds the IPv4 address with the first octet in the lowest byte, so octets are read
	 * low to high: 0x0100A8C0 gives 192.168.0.1. The & 0xFF after >> 24 drops the sign bits copied
	 * in for a first byte of 128 or more.
	 */
	public String intToIp(int ipAddress) {
		return (ipAddress & 0xFF) + "." +
				((ipAddress >> 8) & 0xFF) + "." +
				((ipAddress >> 16) & 0xFF) + "." +
				(ipAddress >> 24 & 0xFF);
	}
	/**
	 * Loads the file as Java Properties, so only key=value lines work and a header like [main]
	 * becomes a key of its own; returns null when the key is absent or the file can't be opened or
	 * parsed.
	 */
	public String readNoSectionFromIni(String filename, String key) {
		File file = new File(filename);
		try (FileInputStream in = new FileInputStream(file)) {
			Properties properties = new Properties();
			properties.load(in);
			if (!properties.containsKey(key)) {
				return null;
			}

			return String.valueOf(properties.get(key));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Starts the cloud SDK with the Activity's Application and one reused CyberSDKInitCall; 0
	 * means only that the call returned, 20029011 that it threw, and the real outcome arrives
	 * later through receiveMsg.
	 */
	public  int init(Activity content,String baseUrl,int terminalType,String tenantID){
		
		try {
			if(callBack==null)
				callBack = new CyberSDKInitCall(); 
			CyberSDK.getInstance().initCyberSDK(content.getApplication(), baseUrl, terminalType,tenantID,callBack);
		} catch (Exception e) {
			Log.e(Tag,"Exception"+e.getStackTrace());
			return 20029011;
		}
		return 0;
	}

	public  String getGdsUrl(){
		return CyberConfig.GDS_URL;
	}
	/**
	 * Made on the first init and kept, so repeated init calls give the SDK the same listener.
	 */
	private CyberSDKInitCall callBack;
	/**
	 * Maps SDK init results to Unity: 533 sends initConfigServiceResult "0", 534 sends "20029031",
	 * and any other code is only logged.
	 */
	public class CyberSDKInitCall implements CyberSDK.CyberSDKInitCallBack {

		@Override
		public void receiveMsg(int result, String desc) {
			
			Log.i(Tag,"CyberSDKInitCall result:"+result+";desc:"+desc);
			
			if (result == 533) {
				UnityPlayer.UnitySendMessage("cvrMsgNotify", "initConfigServiceResult", "0");
			} else if (result == 534) {
				UnityPlayer.UnitySendMessage("cvrMsgNotify", "initConfigServiceResult", "20029031");
			}
		}
	}

	private CyberQueueCall queueBack;
	/**
	 * Forwards each queue result to Unity as "result;desc", so result 3 with desc "ok" becomes
	 * "3;ok".
	 */
	public class CyberQueueCall implements CyberQueueCallBack {
		@Override
		public void queueResult(int result, String desc) {
			
			String param = result+";"+desc;
			Log.i(Tag,"queueResult"+param);
			UnityPlayer.UnitySendMessage("cvrMsgNotify", "queueResult", param);
		}
	}
	/**
	 * Code returned by the queue and ext-param methods when the SDK call throws.
	 */
	public static int unknown = 20029030;

	/**
	 * Parses ext as semicolon-separated key:value pairs, so "a:1;b:2" gives {a=1, b=2}; items
	 * without a colon are skipped, "k:v:w" keeps only "v", a repeated key keeps its last value,
	 * and a null ext passes a null map. Returns 0 once the request is handed over.
	 */
	public  int applyQueue(String appID,String userID,int userLevel,String ext){
		
		try {
			Map<String , String> mapext = null;
			if (ext!=null){
				String[] strextItem = ext.split(";");
				if(strextItem!=null){
					mapext = new HashMap<String , String>();
					for (int i = 0; i < strextItem.length;i++){
						String[] kv = strextItem[i].split(":");
						if(kv!=null&&kv.length>1)
							mapext.put(kv[0],kv[1]);
					}
				}
			}

			if(queueBack==null)
				queueBack = new CyberQueueCall(); 

			// Registers this object's listener before each request so queue results reach Unity
			// through CyberQueueCall.
			CyberQueue.getInstance().setCallBack(queueBack);
			CyberQueue.getInstance().applyQueue(appID,userID,userLevel,mapext);

		} catch (Exception e) {
			Log.e(Tag,"applyQueue Exception"+e.getStackTrace());
			return unknown;
		}
		return 0;
	}
	
	/**
	 * 0 means only that the lookup call did not throw.
	 */
	public int queryQueue(String queueCode){
		
		try {
			CyberQueue.getInstance().queryQueue(queueCode);
		} catch (Exception e) {
			Log.e(Tag,"queryQueue Exception"+e.getStackTrace());
			return unknown;
		}
		return 0;
	}
	/**
	 * 0 means only that the cancel call did not throw.
	 */
	public int cancelQueue(String queueCode){
		
		try {
			CyberQueue.getInstance().cancelQueue(queueCode);
		} catch (Exception e) {
			Log.e(Tag,"cancelQueue Exception"+e.getStackTrace());
			return unknown;
		}
		return 0;
	}

	public VRCyberInfoService getCyberInfoService(){
	    return VRCyberInfoService.get();
    }

    /**
     * Parses ext the same way as applyQueue but into a LinkedHashMap, so pairs keep their order in
     * the string; a repeated key keeps its first position with its last value.
     */
    public int cyberInfoService_addExtParam(String ext){

        try {
            LinkedHashMap<String , String> mapext = null;
            if (ext!=null){
                String[] strextItem = ext.split(";");
                if(strextItem!=null){
                    mapext = new LinkedHashMap<String , String>();
                    for (int i = 0; i < strextItem.length;i++){
                        String[] kv = strextItem[i].split(":");
                        if(kv!=null&&kv.length>1)
                            mapext.put(kv[0],kv[1]);
                    }
                }
            }

            VRCyberInfoService.get().addExtParam(mapext);

        } catch (Exception e) {
            Log.e(Tag,"applyQueue Exception"+e.getStackTrace());
            return unknown;
        }
        return 0;
    }
}
