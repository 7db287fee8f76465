/*
 * Stand-in for the cloud-streaming SDK's play-status callback (the SDK is not served by any registry).
 */
package com.cloud.cyber.callback;

public interface PlayStatusNotify {
    void StatusSync(int id, String url);
}
