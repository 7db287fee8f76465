/*
 * Stand-in for the cloud-streaming SDK's HID report packet builder (the SDK is not served by any registry).
 */
package com.cloud.cyber.input;

public class HidReportPacket {
    public void start(int type, int len) {
    }

    public void packet(int deviceId, long handle, byte[] data, short len) {
    }

    public int getLastPacketSize() {
        return 0;
    }

    public byte[] finish() {
        return new byte[0];
    }
}
