/*
 * Bridges a Unity-hosted Android activity to device services. It reads launch-intent extras,
 * forwards incoming broadcast messages to Unity's cvrMsgNotify object, sends outgoing JSON through
 * an HWRouteService, and starts external services by package and action. init must run first
 * because it stores the activity and creates the HWRouteService that sendBroadcast and unInit use.
 * registerXmppBrodcast and unInit pair up to add and remove the receiver.
 */
package com.caltetix.vr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.caltetix.vr.castscreen.HWRouteService;
import com.unity3d.player.UnityPlayer;

public class CVRActivityMethod {
    private boolean isDeepon = false;
    static final String TAG = "CalteTixVRActivity";
    private int enterKeyFormUnity = KeyEvent.KEYCODE_ENTER;
    private CvrPlayer mPlayer = null;

    private static String xmppReciveAction = "com.picovr.xmpp.vr.business.send";
    private static String xmppSendAction = "com.picovr.xmpp.vr.business";
    public static String Version = "1.0.0.2";
    private Activity _content;
    String login_info = null;

    public void init(Activity content) {
        Log.i(TAG, "Version ="+ Version);
        _content = content;

        // login_info is captured once here. Later changes to the intent are seen only through the
        // getIntentMapValue methods, which read the extras on every call.
        Bundle extras = _content.getIntent().getExtras();

        if (extras != null) {
            login_info = extras.getString("login_info");
            Log.i(TAG, "login_info =" + login_info);
        }

        // A relative folder string is passed to HWRouteService as its configuration folder name.
        String configFolderName = "sdcard/";
        cast = new HWRouteService(_content, configFolderName);
    }

    public  String getLogin_info()
    {
        Log.i(TAG, "getLogin_info");
        return login_info;
    }

    /**
     * Returns null both when the intent has no extras and when the key is absent.
     */
    public String getIntentMapValueStringByKey(String key)
    {
        Bundle extras = _content.getIntent().getExtras();
        String value = null;
        if (extras != null) {
            value = extras.getString(key);
            Log.i(TAG, key+" ="+ value);
        }
        return value;
    }


    /**
     * Returns -1 when extras are missing and, through getInt's default, when the key is missing or
     * not an int, so callers cannot tell these cases apart.
     */
    public int getIntentMapValueIntByKey(String key)
    {
        Bundle extras = _content.getIntent().getExtras();
        int value = -1;
        if (extras != null) {
            value = extras.getInt(key, -1);
            Log.i(TAG, key+" ="+ value);
        }
        return value;
    }

    private CVRActivityMethod.HeartBeatLoop heartBeatLoop = null;
    /**
     * Logs and sleeps 300 ms per pass until HeatBeatRuning becomes false. If that flag is already
     * false when the thread starts, it exits at once. The shown code never sets _HeartBeatMsg to
     * null, so only the flag ends the loop.
     */
    class HeartBeatLoop extends Thread {
        @Override
        public void run() {
            super.run();

            while(_HeartBeatMsg!=null)
            {
                if(!HeatBeatRuning)
                    break;

                Log.i(TAG, "== HeartBeatMsg ==");
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            HeatBeatRuning = false;
        }
    }

    public void startDispatchEvent(CvrPlayer pl,int enterKey)
    {
        Log.i(TAG, "ucvr startDispatchEvent");
    }


    public void stopDispatchEvent()
    {
        Log.i(TAG, "ucvr startDispatchEvent");
    }

    private String _HeartBeatMsg = "HeartBeatMsg";
    private boolean HeatBeatRuning = false;

    /**
     * Stops the loop flag, destroys the HWRouteService and unregisters the receiver. If
     * unregistering throws, the exception is only printed and isRegistered stays true.
     */
    protected void unInit() {
        HeatBeatRuning = false;
        cast.onDestroy();
        if(isRegistered)
        {
            try {
                _content.unregisterReceiver(mReceiver);
                isRegistered = false;
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private MyXmppReceiver mReceiver = null;
    boolean isRegistered = false;

    /**
     * A new receiver replaces mReceiver on each call, and unInit unregisters only the one held
     * last.
     */
    public void registerXmppBrodcast() {
        mReceiver = new MyXmppReceiver();
        String actionName = xmppReciveAction;
        IntentFilter filter = new IntentFilter();
        filter.addAction(actionName);
        isRegistered = true;
        _content.registerReceiver(mReceiver, filter);
    }

    public  class MyXmppReceiver extends BroadcastReceiver {
        public MyXmppReceiver() {
            Log.i(TAG, "MyXmppReceiver");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The message extra is forwarded unchanged to Unity and is null if the broadcast did
            // not carry it.
            String message = intent.getStringExtra("message");
            UnityPlayer.UnitySendMessage("cvrMsgNotify", "OnReceiveXMPPPMessage", message);
        }
    }
    private HWRouteService cast = null;

    /**
     * The payload goes out through the HWRouteService's sendSocket, which requires init to have
     * created it.
     */
    public void sendBroadcast(String jsonData)
    {
        Intent intent = new Intent();
        intent.setAction(xmppSendAction);
        intent.putExtra("message",jsonData);
        cast.sendSocket(jsonData);
    }

    /**
     * Targets the service by action and explicit package. Any failure, such as a missing service
     * or a background start being refused, is logged and not rethrown.
     */
    public void startMyService(String pakageName,String actionName)
    {
        try {
            Intent startIntent = new Intent();
            startIntent.setAction(actionName);
            startIntent.setPackage(pakageName);
            _content.startService(startIntent);
            Log.d(TAG, "ucvr 3startMyService:" + pakageName + ";actionName:" + actionName);
        }catch (Exception e)
        {
            Log.e(TAG, "ucvr startMyService failed");
        }
    }
}
