/*
 * Stand-in for the cloud queue client's result callback (the SDK is not served by any registry).
 */
package com.cloud.queue.callback;

public interface CyberQueueCallBack {
    void queueResult(int result, String desc);
}
