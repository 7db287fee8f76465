/*
 * Stand-in for the cloud-streaming SDK's native bridge (the SDK is not served by any registry).
 */
package com.cloud.cyber.jni;

import com.cloud.cyber.input.Hid;

public class CyberNative {
    private static CyberNative instance;

    public static CyberNative getExistInstance() {
        return instance;
    }

    public void audioPlay() {
    }

    public void audioPause() {
    }

    public void hidConnect(Hid hid) {
    }

    public void hidDisConnect(Hid hid) {
    }

    public void hidOnReport(Hid hid) {
    }

    public int hidIsConnection(int handle) {
        return 0;
    }

    public void SetUploadActionStatus(int status) {
    }
}
