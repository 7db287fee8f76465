/*
 * Hosts the Unity player and links Android system events, launch extras and a socket route to it
 * and to a CvrPlayer. onCreate registers two broadcast receivers, one for the home key and one for
 * incoming messages, and builds the HWRouteService; onDestroy unregisters the receivers and
 * destroys that service. Between startDispatchEvent and stopDispatchEvent, every key, touch and
 * generic motion event is copied to the player before the normal Unity handling runs. A partial
 * wake lock is held from onResume until onPause.
 */
package com.caltetix.vr;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.caltetix.vr.castscreen.HWRouteService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivityPico;

public class CalteTixVRActivity extends UnityPlayerNativeActivityPico {
    private boolean isDeepon = false;
    static final String TAG = "CalteTixVRActivity";
    /**
     * Key code that dispatchKeyEvent rewrites as ENTER before it is sent to the player; the
     * default of ENTER means no rewriting happens.
     */
    private int enterKeyFormUnity = KeyEvent.KEYCODE_ENTER;
    private CvrPlayer mPlayer = null;
    private HomeWatcherReceiver mHomeWatcherReceiver = null;
    /**
     * Action the message receiver listens on; registerXmppBrodcast uses it as the only action of
     * its filter.
     */
    private static String xmppReciveAction = "com.picovr.xmpp.vr.business.send";
    private static String xmppSendAction = "com.picovr.xmpp.vr.business";
    public static String Version = "1.0.0.2";
    /**
     * Set once in onCreate from the launch extras and stays null when the activity was started
     * without extras.
     */
    String login_info = null;
    private HWRouteService cast = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        {
            Log.i(TAG, "Version =" + Version);
        }
        // Both receivers are registered before anything else can fail and are unregistered in
        // onDestroy, so they live for the whole activity.
        registerXmppBrodcast();
        registerReceiver();

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            login_info = extras.getString("login_info");

            Log.i(TAG, "login_info =" + login_info);
        }
        String configFolderName = "sdcard/";
        // The relative "sdcard/" path is passed as the config folder; the same instance later
        // carries sendBroadcast traffic and is destroyed in onDestroy.
        cast = new HWRouteService(this, configFolderName);
    }

    public String getLogin_info() {
        Log.i(TAG, "getLogin_info");
        return login_info;
    }

    /**
     * Returns null when the launch intent has no extras or the key is absent; each found value is
     * logged.
     */
    public String getIntentMapValueStringByKey(String key) {
        Bundle extras = this.getIntent().getExtras();
        String value = null;
        if (extras != null) {
            value = extras.getString(key);
            Log.i(TAG, key + " =" + value);
        }
        return value;
    }


    /**
     * Returns -1 both when there are no extras and when the key is absent, so a stored -1 cannot
     * be told apart from a missing key.
     */
    public int getIntentMapValueIntByKey(String key) {
        Bundle extras = this.getIntent().getExtras();
        int value = -1;
        if (extras != null) {
            value = extras.getInt(key, -1);
            Log.i(TAG, key + " =" + value);
        }
        return value;
    }


    android.os.PowerManager.WakeLock wakeLock = null;

    @SuppressLint("InvalidWakeLockTag")
    private void acquire() {
        Log.i(TAG, "add WAKE_LOCK");
        try {
            // A lock is created only when none is held, so repeated onResume calls do not stack
            // locks; release() clears the field so the next resume creates a fresh one.
            if (null == wakeLock) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MyService");
                if (null != wakeLock) {
                    wakeLock.acquire();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "acquire =" + e.getStackTrace());
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with acquire() in onResume, so the lock is held only while the activity is in the
        // foreground.
        release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        acquire();
    }

    private HeartBeatLoop heartBeatLoop = null;
    private String _HeartBeatMsg = "HeartBeatMsg";
    private boolean HeatBeatRuning = false;

    public void setHeadBeatMSG(String HeartBeatMsg) {
        this._HeartBeatMsg = HeartBeatMsg;
    }

    /**
     * Logs every 300 ms while a message is set and HeatBeatRuning is true; clearing either one
     * ends the loop within one sleep, and the flag is reset on exit.
     */
    class HeartBeatLoop extends Thread {
        @Override
        public void run() {
            super.run();
            while (_HeartBeatMsg != null && HeatBeatRuning) {

                {
                    Log.i(TAG, "== HeartBeatMsg ==");
                }
                try {
                    sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            HeatBeatRuning = false;
        }
    }


    private void release() {
        if (null != wakeLock) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Listens for ACTION_CLOSE_SYSTEM_DIALOGS, which the system broadcasts with a reason extra
     * when the home key is pressed.
     */
    private void registerReceiver() {
        mHomeWatcherReceiver = new HomeWatcherReceiver();
        final IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mHomeWatcherReceiver, homeFilter);
    }

    public class HomeWatcherReceiver extends BroadcastReceiver {
        private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
        private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            Log.i(TAG, "intentAction =" + intentAction);
            if (TextUtils.equals(intentAction, Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                Log.i(TAG, "reason =" + reason);
                // Only the home-key reason is passed to the Unity object cvrMsgNotify; any other
                // reason is just logged.
                if (TextUtils.equals(SYSTEM_DIALOG_REASON_HOME_KEY, reason)) {
                    UnityPlayer.UnitySendMessage("cvrMsgNotify", "onSystemHome", "home down");
                }
            }
        }
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "ucvr onstop");
        // Unity is told before super.onStop runs, so it is notified while the player is still
        // active.
        UnityPlayer.UnitySendMessage("cvrMsgNotify", "activityStop", "stop");
        super.onStop();
    }

    /**
     * Until stopDispatchEvent clears mPlayer, every dispatch override below copies events to this
     * player.
     */
    public void startDispatchEvent(CvrPlayer player, int enterKeyFormUnity) {
        mPlayer = player;
        this.enterKeyFormUnity = enterKeyFormUnity;
    }

    public void stopDispatchEvent() {
        mPlayer = null;
    }


    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        if (mPlayer != null) {
            mPlayer.Cyber_DispatchGenericMotionEvent(ev);
        }
        // The event is always passed on to normal handling as well, so the return value reflects
        // only the local handling.
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When enabled, touch down and up become ENTER press and release for the player; moves and
        // scrolls produce no key event.
        if (isDeepon) {
            KeyEvent tempEvent = null;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    tempEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
                    break;
                case MotionEvent.ACTION_UP:
                    tempEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
                    break;
                case MotionEvent.ACTION_SCROLL:
                case MotionEvent.ACTION_MOVE:
                    break;
                default:
                    break;
            }
            if (mPlayer != null && tempEvent != null) {
                Log.d(TAG, "ucvr deepon onTouchEvent");
                mPlayer.Cyber_DispatchKeyEvent(tempEvent);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        Log.e(TAG, "ucvr event.getKeyCode():" + event.getKeyCode());
        if (mPlayer != null) {
            // Escape is handled only locally and is never sent to the player.
            if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                Log.d(TAG, "ucvr esc 忽略不向云端上传");
            } else {
                KeyEvent tempEvent = event;
                // For example, with enterKeyFormUnity set to KEYCODE_BUTTON_A, an A press is sent
                // as ENTER with the same action; the new event carries only action and code, not
                // repeat count, meta state or time.
                if (event.getKeyCode() == enterKeyFormUnity && enterKeyFormUnity != KeyEvent.KEYCODE_ENTER) {
                    tempEvent = new KeyEvent(event.getAction(), KeyEvent.KEYCODE_ENTER);
                }
                mPlayer.Cyber_DispatchKeyEvent(tempEvent);
            }

        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mPlayer != null) {
            mPlayer.Cyber_DispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "==onDestroy==");
        // The heartbeat flag is cleared first so any running loop ends on its next check.
        HeatBeatRuning = false;
        super.onDestroy();
        cast.onDestroy();
        if (mHomeWatcherReceiver != null) {
            try {
                // Unregistering a receiver that is no longer registered throws
                // IllegalArgumentException, which is caught here so teardown continues.
                this.unregisterReceiver(mHomeWatcherReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mReceiver != null) {
            try {
                this.unregisterReceiver(mReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private MyXmppReceiver mReceiver = null;

    //用于注册广播   广播名在软件启动的时候就定义了
    private void registerXmppBrodcast() {
        mReceiver = new MyXmppReceiver();
        String actionName = xmppReciveAction;
        IntentFilter filter = new IntentFilter();
        filter.addAction(actionName);
        registerReceiver(mReceiver, filter);
    }

    /**
     * 广播内部类
     */
    public class MyXmppReceiver extends BroadcastReceiver {

        public MyXmppReceiver() {
            Log.i(TAG, "MyXmppReceiver");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The message extra may be null, and it is passed to Unity unchanged.
            String message = intent.getStringExtra("message");

            UnityPlayer.UnitySendMessage("cvrMsgNotify", "OnReceiveXMPPPMessage", message);
        }
    }

    /**
     * jsonData goes out through the HWRouteService socket.
     */
    public void sendBroadcast(String jsonData) {
        Intent intent = new Intent();
        intent.setAction(xmppSendAction);
        intent.putExtra("message", jsonData);
        this.cast.sendSocket(jsonData);
    }

    public void startMyService(String pakageName, String actionName) {
        try {
            Intent intent = new Intent();
            intent.setAction(actionName);
            // Setting the package makes the implicit action resolve only within that app; a failed
            // start is logged and otherwise ignored.
            intent.setPackage(pakageName);
            startService(intent);
            Log.d(TAG, "ucvr 3startMyService:" + pakageName + ";actionName:" + actionName);
        } catch (Exception e) {
            Log.e(TAG, "ucvr startMyService failed");
        }

    }

}
