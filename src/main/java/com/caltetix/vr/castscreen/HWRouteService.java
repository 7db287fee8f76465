/*
 * Bridges local Android broadcasts and a TCP link to a paired terminal on port 8992. The
 * constructor reads config.ini from the given directory and calls onStartCommand. Unless
 * SimulationDoublePass is 1, onStartCommand starts a listener thread that takes one message per
 * connection and rebroadcasts Set_Top_Box commands inside this app, then announces startup through
 * sendSocket. Outgoing commands go through sendSocket or sendSocketTemp onto worker threads that
 * run sendCmd, which prefixes the terminal name and writes to the configured peer. isService gates
 * the listener loop; onDestroy clears it and closes the server socket to unblock accept.
 */
package com.caltetix.vr.castscreen;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HWRouteService{
	private ServerSocket serversocket;
	private Socket socket;
	/**
	 * Set once by onStartCommand so repeated calls do nothing, and cleared by onDestroy to end the
	 * accept loop.
	 */
	private boolean isService = false;
	private String TAG = "ucvr:HWRouteService";
	/**
	 * When true, sendCmd targets HelmetIp with the name Set_Top_Box instead of the values from
	 * config.ini.
	 */
	private boolean isSet_Top_Box = false;
	private String HelmetIp = null;

	private String fileName;
	private boolean isTest = false;
	
	public static String OnHelmetStartCommandEvent = "OnHelmetStartCommandEvent";
	Context _context;
	/**
	 * The directory passed here must hold config.ini, since every later lookup rebuilds that path;
	 * a missing file makes each lookup return null, and an absent or empty sendAction or
	 * receiveAction falls back to a fixed action name.
	 */
	public HWRouteService(Context context,String _fileName ){
		Log.d(TAG, "ucvr version 20191127-003");
		_context=context;
		fileName = _fileName;
		String configname = fileName + "/config.ini";
		String sendAction = readNoSectionFromIni(configname, "sendAction");
		if(sendAction == null || "".equals(sendAction)){
			sendAction = "com.picovr.xmpp.vr.business";
		}
		String receiveAction = readNoSectionFromIni(configname, "receiveAction");
		if(receiveAction == null || "".equals(receiveAction)){
			receiveAction = "com.picovr.xmpp.vr.business.send";
		}

		Log.i(TAG, " send action " + sendAction);
		Log.i(TAG, " recive action " + receiveAction);
		Log.i(TAG, " file = " + fileName);
		onStartCommand();
	}
	public void onStartCommand() {
		Log.i(TAG, "onStartCommand isService:" + isService);
		// The isService guard means a second call only logs, starting no second listener and
		// sending no second start event.
		if (!isService) {
			isService = true;
			String configname = fileName + "/config.ini";
			String SimulationDoublePass = readNoSectionFromIni(configname, "SimulationDoublePass");
			// With SimulationDoublePass=1 no listener runs, and sendCmd instead fakes the peer's
			// replies locally.
			if (SimulationDoublePass != null && SimulationDoublePass.equals("1")) {
				Log.i(TAG, "SimulationDoublePass :" + SimulationDoublePass);
			} else {
				startThread();
			}
			// The start event is sent even in simulation mode, through the same path as any other
			// command.
			sendSocket(OnHelmetStartCommandEvent);
			
		}
	}

	private String getAppName(Context context) {
		String applicationName = "";
		try {
	        final PackageManager packageManager = context.getPackageManager();
	        final PackageInfo packageInfo = packageManager.getPackageInfo(
	                context.getPackageName(), 0);
	         int labelRes = packageInfo.applicationInfo.labelRes;
	          applicationName = context.getResources().getString(labelRes);
	    } catch (Throwable e) {
	    	e.printStackTrace();
	    }
	    return applicationName;
		}
	/**
	 * Local action on which incoming peer commands and simulated replies are broadcast.
	 */
	private static String xmppReciveAction = "com.picovr.xmpp.vr.business.send";
	private void startThread() {
		Log.e(TAG, "startThread" );
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				int port = 8992;
				Log.i(TAG, "startThread port" + port);
				try {
					// If binding fails, for example because the port is in use, the thread ends
					// and nothing is ever received.
					serversocket = new ServerSocket(port);
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				while (isService) {
					try {
						// Blocks until a client connects; closing serversocket from onDestroy
						// makes this throw, the exception is logged and the loop re-checks
						// isService.
						socket = serversocket.accept();
						Log.e(TAG, "accept client");
						InputStream inputStream = socket.getInputStream();
						DataInputStream input = new DataInputStream(inputStream);
						// Only one read of at most 10000 bytes is taken per connection, so a
						// longer or split message is cut at whatever that first read returned.
						byte[] b = new byte[10000];
						// a client that closes without sending anything yields an empty message
						int length = Math.max(input.read(b), 0);
						String Msg = new String(b, 0, length, "gb2312");
						Log.e(TAG, "data = " + Msg);

						// Messages with the Helmet; marker are dropped, and this check wins when
						// both markers appear.
						if (Msg.indexOf("Helmet;") > -1) {
							Log.e(TAG, "头盔端指令不处理！！" + Msg);
						} else if (Msg.indexOf("Set_Top_Box;") > -1) {
							// With limit -1 the split keeps empty pieces and takes the text
							// between the first marker and any second one: Set_Top_Box;openVRSTB
							// yields openVRSTB, and Set_Top_Box; alone yields an empty message.
							String message = Msg.split("Set_Top_Box;", -1)[1];
							Log.i(TAG, "message :" + message);
							sendBroadcast(message,xmppReciveAction);
						} else {
							Log.e(TAG, "不存在该指令！！" + Msg);
						}

					} catch (UnknownHostException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					try {
						// null when onDestroy closed the server before any client came
						if (socket != null) socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
				// onDestroy may have run before the server socket existed
				try { serversocket.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		});
		thread.start();
		
	}
	ExecutorService pool= null;
	private String _cmd;
	/**
	 * The pool of 10 threads is built on the first call and reused; commands can run concurrently,
	 * so their order on the wire can differ from call order.
	 */
	public void sendSocket(String message) {
		Log.i(TAG, "  yitiji: ;onReceive:" + message);
		_cmd = message;
		if(pool==null){
			
			pool =Executors.newFixedThreadPool(10);
			Log.i(TAG, "创建线程池");
		}
		Runnable myRunnable = new MyThread(message);
		pool.execute(myRunnable);
	}

	/**
	 * Does the same as sendSocket but on a new dedicated thread, so it does not use the pool.
	 */
	public void sendSocketTemp(String message) {
		Log.i(TAG, "  yitiji: ;onReceive:" + message);
		_cmd = message;
		Thread thread = new MyThreadTemp(message);
		thread.start();
	}

	/**
	 * setPackage limits delivery to receivers inside this app's own package.
	 */
	public void sendBroadcast(String jsonData,String xmppSendAction) {
		Log.i(TAG, "onReceive sendBroadcast"+jsonData);
		Intent intent = new Intent();  
		intent.setAction(xmppSendAction);  
		intent.putExtra("message",jsonData);  
		intent.setPackage(_context.getPackageName());
		_context.sendBroadcast(intent);
		
	}
	public class MyThreadTemp extends Thread {
		public String cmd = null;
		public MyThreadTemp(String name) {
			cmd = name;
		}

		public void run() {
			Log.i(TAG, "onReceive thread" + cmd);
			sendCmd(cmd);
		}
	}

	public class  MyThread implements Runnable  {
		public String cmd = null;
		public MyThread(String name) {
			cmd = name;
		}

		public void run() {
			Log.i(TAG, "onReceive thread" + cmd + ";thread num:"+Thread.currentThread().getName());
			sendCmd(cmd);
		}
	}

	/**
	 * Runs on a worker thread and re-reads config.ini on every call, so edits take effect on the
	 * next command.
	 */
	private void sendCmd(String cmd){
		String configname = fileName + "/config.ini";
		Log.i(TAG, " configname = " + configname);
		String bindTerminalIph = isSet_Top_Box == true ? HelmetIp : readNoSectionFromIni(configname, "bindTerminalIp");
		String terminalName = isSet_Top_Box == true ? "Set_Top_Box" : readNoSectionFromIni(configname, "terminalName");
		// The wire format is name;command, matching the markers the listener checks; terminalName
		// Helmet and command VRHeadInfo give Helmet;VRHeadInfo.
		cmd = terminalName + ";" + cmd;
		Log.i(TAG, " sendCmd = " + cmd+";targetIP:"+bindTerminalIph);
		Log.i(TAG, "bindTerminalIph = " + bindTerminalIph);
		if (bindTerminalIph == null || bindTerminalIph.equals("")) {
			Log.e(TAG, "bindTerminalIph is null cannot start castscreen");
		} else {
			int port = 8992;
			boolean sendResult = true;
			try {
				Socket client = new Socket();
				// The 1000 ms connect timeout limits the wait on an unreachable peer to about a
				// second; any IOException only marks sendResult false.
				client.connect(new InetSocketAddress(bindTerminalIph, port), 1000);
				client.setSoTimeout(1000);
				// The writer uses the platform default charset, while the listener decodes
				// incoming bytes as gb2312.
				Writer writer = new OutputStreamWriter(client.getOutputStream());
				writer.write(cmd);
				writer.flush();
				writer.close();
				client.close();
			} catch (IOException e) {
				Log.e(TAG, " sendCmd  error= " + e.getMessage());
				sendResult = false;
				e.printStackTrace();
			}
			Log.i(TAG, "cmd send over ");
			String SimulationDoublePass = readNoSectionFromIni(configname, "SimulationDoublePass");
			// Simulated replies follow only a successful send from a Helmet terminal and are
			// checked in this order: openVRSTB answers VRSTBReady, VRVideoInfo answers
			// VRVideoReady, VRHeadInfo answers CalteTixHeartBeat.
			if (sendResult && SimulationDoublePass != null && SimulationDoublePass.equals("1") && "Helmet".equals(terminalName)) {
				Log.i(TAG, "SimulationDoublePass = " + SimulationDoublePass);
				if (cmd.indexOf("openVRSTB") > -1) {
					sendBroadcast("VRSTBReady", xmppReciveAction);
				} else if (cmd.indexOf("VRVideoInfo") > -1) {
					sendBroadcast("VRVideoReady", xmppReciveAction);
				} else if (cmd.indexOf("VRHeadInfo") > -1) {
					sendBroadcast("CalteTixHeartBeat", xmppReciveAction);
				}
			}
		}
	}
	/**
	 * When the package has no launcher intent, this only logs.
	 */
	public void goToApp(String packagename) {
		Intent launchIntent = _context.getPackageManager().getLaunchIntentForPackage(packagename);
		if (launchIntent != null) {
			Log.i(TAG, "goToApp->packagename：" + packagename);
			Intent intent = new Intent();
			PackageManager packageManager = _context.getPackageManager();
			intent = packageManager.getLaunchIntentForPackage(packagename);
			_context.startActivity(intent);
		} else {
			Log.i(TAG, "没有找到：" + packagename);
		}
	}

	/**
	 * The package must have a launcher intent even though its component is then replaced by the
	 * named activity; value travels as the login_info extra.
	 */
	public void goToActivity(String packagename, String activityname, String value) {
		Intent launchIntent = _context.getPackageManager().getLaunchIntentForPackage(packagename);
		Log.i(TAG, "goToActivity->packagename：" + packagename);
		Log.i(TAG, "goToActivity->activityname：" + activityname);
		if (launchIntent != null) {
			Intent intent = new Intent();
			PackageManager packageManager = _context.getPackageManager();
			intent = packageManager.getLaunchIntentForPackage(packagename);
			ComponentName comp = new ComponentName(packagename, activityname);
			intent.setComponent(comp);
			intent.putExtra("login_info", value);
			_context.startActivity(intent);
		} else {
			Log.e(TAG, "没有找到：" + packagename);
		}
	}
	/**
	 * Loads the file with java.util.Properties, so it reads key=value lines with no section
	 * handling; a missing file, a missing key or any read error all give null.
	 */
	public String readNoSectionFromIni(String filename, String key) {
		try {
			File fileFile = new File(filename);
			if (!fileFile.exists()) {
				return null;
			} else {
				Properties proper = new Properties();
				try (FileInputStream in = new FileInputStream(fileFile)) {
					proper.load(in);
				}
				if (proper.containsKey(key)) {
					return String.valueOf(proper.get(key));
				} else {
					return null;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	/**
	 * Shutting down the pool lets queued sends finish but rejects new ones; closing the server
	 * socket unblocks accept, so the listener sees isService false and exits.
	 */
	public void onDestroy(){
		Log.i(TAG, "service onDestroy");
		isService = false;
		if (pool != null) pool.shutdown();
		try {
			if (serversocket != null) serversocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
