/*
 * Registers this device with a remote platform over HTTP and then keeps it alive with periodic
 * heartbeats, all on one background thread started by sendRequest. register posts the device
 * serial and a random six-digit terminal code. It retries every second with a fresh code until the
 * reply carries retCode 0 and a heartbeat interval, then reports the code through initResult and
 * hands off to startHeartBeat. Each heartbeat reply with a connected status carries a command,
 * which is given an entry URL with query parameters and passed to messageCallBack. The volatile
 * flags stopRegist and stopHeartBeat are shared between that thread and callers of
 * stopAdaptPlatform, and they also let the heartbeat end itself to force a new registration.
 */
package com.caltetix.vr;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AdaptivePlatformRequest  {
    public static  String TAG= "ucvr AdaptivePlatform";

    /**
     * Read from Build.SERIAL on each sendRequest and sent as terminalMac in every registration
     * body.
     */
    String SERIAL = "";
    public void sendRequest(String requstUrl,IAdaptPlatformCallback callBack)
    {
        _callBack = callBack;
        _requstUrl = requstUrl;
        // Both flags are cleared so that an instance stopped earlier with stopAdaptPlatform can be
        // started again.
        stopHeartBeat = false;
        stopRegist = false;
        SERIAL = Build.SERIAL;
        (new Thread() {
            public void run() {
                // register returns either when stopRegist is set or when startHeartBeat exits. The
                // loop repeats only if the heartbeat set stopHeartBeat itself while stopRegist is
                // still false.
                do {
                    register();
                } while (stopHeartBeat && !stopRegist); // a heartbeat that stopped itself registers again
            }
        }).start();
    }

    /**
     * Setting both flags ends the registration retry loop, the heartbeat loop and the outer
     * do-while. A thread that is sleeping or waiting on a request finishes that step before it
     * checks the flags.
     */
    public void stopAdaptPlatform()
    {
        stopHeartBeat = true;
        stopRegist = true;
    }
    private void register()
    {
        String registUrl = _requstUrl + "/terminal/register";
        // Math.random() is in [0,1), so the product lies in [100000, 1000000) and the cast
        // truncates it to a six-digit code. For example, 0.5 gives 5.5 * 100000 = 550000.
        _terminalCode = (int)((Math.random() * 9 + 1) * 100000);
        Log.i(TAG, "registUrl:" + registUrl + "terminalCode:"+ _terminalCode);
        JSONObject requestParamObj = new JSONObject();
        try {
            Log.i(TAG, "SERIAL:" + SERIAL);
            requestParamObj.put("terminalCode", _terminalCode);
            requestParamObj.put("terminalMac", SERIAL);
            requestParamObj.put("terminalType", "VR");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject requestResposeObj = urlRequestPost(registUrl,requestParamObj);
        String retCode = null;
        String hbInterval = null;
        if(requestResposeObj!=null)
        {
            // optString returns an empty string rather than null for a missing key, so retCode is
            // non-null whenever the response is. That lets the retry condition call equals safely
            // after its null check. The values come from the response's data object, into which
            // urlRequestPost copies the top-level retCode.
            retCode = requestResposeObj.optString("retCode");
            hbInterval = requestResposeObj.optString("hbInterval");
            Log.i(TAG, "" + requestResposeObj.toString()+" retCode:"+retCode+";hbInterval:"+hbInterval);
        } else
        {
            Log.e(TAG, " register return null");
        }
        // Retries until a reply has retCode "0" and a non-empty hbInterval. A null reply (an
        // exception or a non-200 status) short-circuits before retCode is read.
        while((requestResposeObj == null || !retCode.equals("0") || TextUtils.isEmpty(hbInterval)) && !stopRegist)
        {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                // Every retry posts a newly drawn terminal code in the same request object. The
                // code reported later is the one from the attempt that succeeded.
                _terminalCode = (int)((Math.random() * 9 + 1) * 100000);
                Log.i(TAG, "terminalCode:"+ _terminalCode);
                requestParamObj.put("terminalCode", _terminalCode);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "register");
            }
            Log.e(TAG, "requestResposeObj null repeat request");
            requestResposeObj = urlRequestPost(registUrl,requestParamObj);
            if(requestResposeObj!=null)
            {
                retCode = requestResposeObj.optString("retCode");
                hbInterval = requestResposeObj.optString("hbInterval");
                Log.i(TAG, "" + requestResposeObj.toString()+" retCode:"+retCode+";hbInterval:"+hbInterval);
            }
        }
        // Once stopped there is no callback and no heartbeat. Because stopRegist is also set, the
        // outer do-while ends and the thread exits.
        if(stopRegist)
            return;
        _callBack.initResult(0, String.valueOf(_terminalCode));
        // Cleared before the heartbeat loop starts, because a heartbeat that ended itself left
        // this flag set.
        stopHeartBeat = false;
        startHeartBeat(hbInterval);
    }
    private IAdaptPlatformCallback _callBack;
    private String _requstUrl;
    /**
     * Shared by register and startHeartBeat: the heartbeat body carries the code fixed by the last
     * successful registration.
     */
    private int _terminalCode;
    /**
     * Both flags are volatile because callers write them while the worker thread reads them in its
     * loops.
     */
    private volatile boolean stopRegist = false;
    private volatile boolean stopHeartBeat = false;
    private void startHeartBeat(String hbInterval)
    {
        // hbInterval is in seconds, so "30" becomes 30000 ms. A value of 0 skips the loop
        // entirely, and with stopHeartBeat false the outer do-while ends the thread.
        int ihbInterval = Integer.parseInt(hbInterval) * 1000;
        String heartbeatUrl = _requstUrl + "/terminal/heartbeat";
        // The keepalive body is built once and reused for every beat.
        JSONObject requestParamObj = new JSONObject();
        try {
            requestParamObj.put("terminalCode", _terminalCode);
            requestParamObj.put("action", "keepalive");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        while( ihbInterval!=0 )
        {
            if(stopHeartBeat)
            {
                break;
            }
            try {
                // Sleeping before the post means the first heartbeat goes out one full interval
                // after registration.
                Thread.sleep(ihbInterval);

                JSONObject requestResposeObj = urlRequestPost(heartbeatUrl,requestParamObj);
                // A null reply or a non-zero retCode leaves the flags alone, and the next beat is
                // tried after another interval.
                if (requestResposeObj != null) {
                    String retCode = requestResposeObj.optString("retCode");
                    String status = requestResposeObj.optString("status");
                    if(retCode.equals("0"))
                    {
                        if(status.equals("connected"))
                        {
                            // getJSONObject throws JSONException when command is missing. The
                            // catch below logs it and the loop continues with the next beat.
                            JSONObject command = requestResposeObj.getJSONObject("command");
                            String StartAppID = command.optString("appID");
                            String UserID = command.optString("userID");
                            String Resolution = command.optString("resolution");
                            String FrameRate = command.optString("frameRate");
                            String StartDstResCode = command.optString("startDstResCode");
                            String StartExtParam = command.optString("startExtParam");
                            String calteTixEnterUrl = command.optString("calteTixEnterUrl");
                            String cyberEdgeCode = command.optString("cyberEdgeCode");
                            String cyberZoneCode = command.optString("cyberZoneCode");
                            // Each non-empty field adds "Key=value&". For example, appID "7" and
                            // userID "u1" give "StartAppID=7&UserID=u1&", with the trailing
                            // ampersand kept.
                            String tempCalteTix = "";
                            if(!TextUtils.isEmpty(StartAppID))
                            {
                                tempCalteTix+=("StartAppID=" + StartAppID + "&");
                            }
                            if(!TextUtils.isEmpty(UserID))
                            {
                                tempCalteTix+=("UserID=" + UserID + "&");
                            }
                            if(!TextUtils.isEmpty(StartDstResCode))
                            {
                                tempCalteTix+=("StartDstResCode=" + StartDstResCode + "&");
                            }

                            if(!TextUtils.isEmpty(StartExtParam))
                            {
                                tempCalteTix+=("StartExtParam=" + StartExtParam + "&");
                            }
                            if(!TextUtils.isEmpty(Resolution))
                            {
                                tempCalteTix+=("Resolution=" + Resolution + "&");
                            }
                            if(!TextUtils.isEmpty(FrameRate))
                            {
                                tempCalteTix+=("FrameRate=" + FrameRate + "&");
                            }
                            if(!TextUtils.isEmpty(cyberEdgeCode))
                            {
                                tempCalteTix+=("CyberEdgeCode=" + cyberEdgeCode + "&");
                            }
                            if(!TextUtils.isEmpty(cyberZoneCode))
                            {
                                 tempCalteTix+=("CyberZoneCode=" + cyberZoneCode + "&");
                            }
                            // With base entry URL E the result is "E?StartAppID=7&UserID=u1&". If
                            // no fields are present it is just "E?".
                            calteTixEnterUrl = calteTixEnterUrl + "?"+tempCalteTix;
                            // The whole command object, including the rewritten calteTixEnterUrl
                            // and all its other keys, is passed on as a JSON string.
                            command.put("calteTixEnterUrl",calteTixEnterUrl);
                            _callBack.messageCallBack(command.toString());
                        }else if(!stopHeartBeat){
                            stopHeartBeat = true;
                        }
                    }
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e(TAG, "startHeartBeat");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "startHeartBeat");
            }
        }
    }
    /**
     * Posts requestParamObj as a JSON body with 3-second connect and read timeouts. It returns the
     * response's data object with the top-level retCode added. The result is null on any
     * exception, including malformed JSON, and also on any status other than 200, since data is
     * then never assigned. A 200 reply with no data object yields an object holding only retCode.
     */
    public JSONObject urlRequestPost (String requestUrl, JSONObject requestParamObj) {
        Log.i(TAG, "RequstGetUrl:" + requestUrl);

        HttpURLConnection connection = null;
        InputStream is = null;
        OutputStream os = null;
        JSONObject resultJSONbject = null;
        JSONObject data = null;
        String retCode;
        try {
            URL url = new URL(requestUrl);
            // 通过远程url连接对象打开连接
            connection = (HttpURLConnection) url.openConnection();
            // 设置连接请求超时时间
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            //设置可以输出
            connection.setDoOutput(true);
            //可读取
            connection.setDoInput(true);
            //禁止使用缓存
            connection.setUseCaches(false);
            //设置请求参数为post形式
            connection.setRequestMethod("POST");

            connection.setRequestProperty("Charset", "utf-8");
            connection.setRequestProperty("Content-type", "application/json");

            String requestParamJsonString = "";

            if (requestParamObj != null) {
                requestParamJsonString = requestParamObj.toString();
            }
            Log.i(TAG, "requst param json : " + requestParamJsonString);

            //发送数据到服务器端
            os = connection.getOutputStream();
            // String.getBytes uses the platform default charset, which is UTF-8 on Android.
            os.write(requestParamJsonString.getBytes());

            os.flush();
            os.close();
            int responseCode = connection.getResponseCode();   //调用此方法就不必再使用conn.connect()方法

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // 返回200， 代表服务器响应成功
                //得到服务器返回的输入流
                is = connection.getInputStream();

                final ByteArrayOutputStream response = new ByteArrayOutputStream();

                byte[] bytes = new byte[1024];
                int len = -1;
                // Reads the body in chunks of up to 1024 bytes until end of stream, collecting
                // everything before parsing.
                while ((len = is.read(bytes)) != -1) {
                    response.write(bytes, 0, len);
                }

                is.close();

                // A body that is not a JSON object throws JSONException here. The general catch
                // turns that into a null return.
                resultJSONbject = new JSONObject(response.toString("utf-8"));

                data = resultJSONbject.optJSONObject("data");
                retCode = resultJSONbject.optString("retCode");

                if (data == null) {
                    Log.e(TAG, "data null");
                    data = new JSONObject();
                }

                data.put("retCode",retCode);

                Log.i(TAG, response.toString("utf-8")+"retCode:"+retCode);

            }
        }catch (Exception e) {
            Log.e(TAG, e.toString());
            Log.e(TAG, "urlRequestPost");
            return null;
        } finally {
            // Runs on success, failure and the early null return alike, so the connection is
            // always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return data;
    }
}
