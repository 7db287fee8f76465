/*
 * Stand-in for the cloud-streaming SDK's native bridge (the SDK is not served by any registry).
 * The player's GetInstance makes it; it switches the SDK's own audio playback and keeps which HID
 * handles are connected, from the packets that the HidReportPacket stand-in builds
 * (type int, device id int, handle long, length short, data; big-endian).
 */
package com.cloud.cyber.jni;

import android.util.Log;

import com.cloud.cyber.input.Hid;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CyberNative {
    private static final String TAG = "CyberSDK";
    private static CyberNative instance;

    private final Set<Integer> connected = ConcurrentHashMap.newKeySet();

    public CyberNative() {
        instance = this;
    }

    public static CyberNative getExistInstance() {
        return instance;
    }

    public void audioPlay() {
        Log.i(TAG, "audio play");
    }

    public void audioPause() {
        Log.i(TAG, "audio pause");
    }

    private static int handle(Hid hid) {
        return (int) ByteBuffer.wrap(hid.pdata).getLong(8);
    }

    public void hidConnect(Hid hid) {
        connected.add(handle(hid));
        Log.i(TAG, "hid connect " + Integer.toHexString(handle(hid)));
    }

    public void hidDisConnect(Hid hid) {
        connected.remove(handle(hid));
        Log.i(TAG, "hid disconnect " + Integer.toHexString(handle(hid)));
    }

    public void hidOnReport(Hid hid) {
        ByteBuffer packet = ByteBuffer.wrap(hid.pdata, 0, hid.dataSize);
        StringBuilder data = new StringBuilder();
        for (int i = 18; i < 18 + packet.getShort(16); i++) {
            data.append(String.format("%02x", hid.pdata[i]));
        }
        Log.i(TAG, "hid report " + Integer.toHexString(handle(hid)) + " " + data);
    }

    public int hidIsConnection(int handle) {
        return connected.contains(handle) ? 1 : 0;
    }

    public void SetUploadActionStatus(int status) {
        Log.i(TAG, "upload action status " + status);
    }
}
