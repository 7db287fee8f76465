/*
 * Stand-in for the cloud queue client (a game server's waiting queue; not served by any registry).
 * It keeps a real queue in this process, one per appID, first come first served; each answer goes to the
 * callback set last (none before one is set), at once, on the caller's thread:
 *   applyQueue  -> RESULT_OK,           "queueCode=<code>&place=<place>"  (a new code, queued at the end)
 *   queryQueue  -> RESULT_OK,           "queueCode=<code>&place=<place>"  (its current place, 1 = next)
 *   cancelQueue -> RESULT_OK,           "queueCode=<code>&place=0"        (removed from its queue)
 *   an unknown code (never given or cancelled) -> RESULT_UNKNOWN_CODE, "queueCode=<code>"
 * Queue codes are "<appID>-<n>", n counting applications in this process from 1.
 */
package com.cloud.queue;

import com.cloud.queue.callback.CyberQueueCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CyberQueue {
    public static final int RESULT_OK = 0;
    public static final int RESULT_UNKNOWN_CODE = 1;

    private static final CyberQueue INSTANCE = new CyberQueue();

    private final Map<String, List<String>> queues = new HashMap<>();
    private final Map<String, String> appOfCode = new HashMap<>();
    private int applications;
    private CyberQueueCallBack callBack;

    public static CyberQueue getInstance() {
        return INSTANCE;
    }

    public synchronized void setCallBack(CyberQueueCallBack callBack) {
        this.callBack = callBack;
    }

    public synchronized void applyQueue(String appID, String userID, int userLevel, Map<String, String> ext) {
        String code = appID + "-" + (++applications);
        List<String> queue = queues.computeIfAbsent(appID, k -> new ArrayList<>());
        queue.add(code);
        appOfCode.put(code, appID);
        answer(RESULT_OK, "queueCode=" + code + "&place=" + queue.size());
    }

    public synchronized void queryQueue(String queueCode) {
        String appID = appOfCode.get(queueCode);
        if (appID == null) {
            answer(RESULT_UNKNOWN_CODE, "queueCode=" + queueCode);
            return;
        }
        answer(RESULT_OK, "queueCode=" + queueCode + "&place=" + (queues.get(appID).indexOf(queueCode) + 1));
    }

    public synchronized void cancelQueue(String queueCode) {
        String appID = appOfCode.remove(queueCode);
        if (appID == null) {
            answer(RESULT_UNKNOWN_CODE, "queueCode=" + queueCode);
            return;
        }
        queues.get(appID).remove(queueCode);
        answer(RESULT_OK, "queueCode=" + queueCode + "&place=0");
    }

    private void answer(int result, String desc) {
        if (callBack != null) {
            callBack.queueResult(result, desc);
        }
    }
}
