/*
 * Stand-in for the cloud-streaming SDK's entry point (the client of a game's cloud server; not served by any registry).
 */
package com.cloud.cyber;

import android.app.Application;

public class CyberSDK {
    public interface CyberSDKInitCallBack {
        void receiveMsg(int result, String desc);
    }

    private static final CyberSDK INSTANCE = new CyberSDK();

    public static CyberSDK getInstance() {
        return INSTANCE;
    }

    public void initCyberSDK(Application application, String baseUrl, int terminalType, String tenantID,
                             CyberSDKInitCallBack callBack) {
    }
}
