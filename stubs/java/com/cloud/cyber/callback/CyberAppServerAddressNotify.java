/*
 * Stand-in for the cloud-streaming SDK's server-address callback (the SDK is not served by any registry).
 */
package com.cloud.cyber.callback;

public interface CyberAppServerAddressNotify {
    void cyberAddressNotify(String addr);
}
