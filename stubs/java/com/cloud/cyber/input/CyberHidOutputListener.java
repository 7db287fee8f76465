/*
 * Stand-in for the cloud-streaming SDK's HID output listener (the SDK is not served by any registry).
 */
package com.cloud.cyber.input;

public interface CyberHidOutputListener {
    void onHidOutput(long hidHandle, byte[] buf);
}
