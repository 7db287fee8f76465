/*
 * Stand-in for the cloud-streaming SDK's entry point (the client of a game's cloud server; not served by any registry).
 * initCyberSDK fetches the SDK's configuration from baseUrl over HTTP on a worker thread and answers the callback
 * there: 533 with the configuration text when the server answers 200, 534 with the reason when it cannot be
 * reached or refuses.
 */
package com.cloud.cyber;

import android.app.Application;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CyberSDK {
    public interface CyberSDKInitCallBack {
        void receiveMsg(int result, String desc);
    }

    public static final int INIT_OK = 533;
    public static final int INIT_FAILED = 534;

    private static final CyberSDK INSTANCE = new CyberSDK();

    public static CyberSDK getInstance() {
        return INSTANCE;
    }

    public void initCyberSDK(Application application, String baseUrl, int terminalType, String tenantID,
                             CyberSDKInitCallBack callBack) {
        String configUrl = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("terminalType", String.valueOf(terminalType))
                .appendQueryParameter("tenantID", tenantID).build().toString();
        new Thread(() -> {
            int result;
            String desc;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(configUrl).openConnection();
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                int code = connection.getResponseCode();
                if (code == 200) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        in.transferTo(body);
                    }
                    result = INIT_OK;
                    desc = body.toString("UTF-8");
                } else {
                    result = INIT_FAILED;
                    desc = "HTTP " + code;
                }
                connection.disconnect();
            } catch (Exception e) {
                result = INIT_FAILED;
                desc = e.toString();
            }
            Log.i("CyberSDK", "config " + configUrl + ": " + result);
            callBack.receiveMsg(result, desc);
        }, "CyberSDK-init").start();
    }
}
