/*
 * Stand-in for the cloud queue client (a game server's waiting queue; not served by any registry).
 */
package com.cloud.queue;

import com.cloud.queue.callback.CyberQueueCallBack;

import java.util.Map;

public class CyberQueue {
    private static final CyberQueue INSTANCE = new CyberQueue();

    public static CyberQueue getInstance() {
        return INSTANCE;
    }

    public void setCallBack(CyberQueueCallBack callBack) {
    }

    public void applyQueue(String appID, String userID, int userLevel, Map<String, String> ext) {
    }

    public void queryQueue(String queueCode) {
    }

    public void cancelQueue(String queueCode) {
    }
}
