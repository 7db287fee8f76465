/*
 * Stand-in for the cloud-streaming SDK's HID report packet builder (the SDK is not served by any registry).
 * Its own layout, big-endian: type (int), device id (int), handle (long), data length (short), data.
 */
package com.cloud.cyber.input;

import java.nio.ByteBuffer;

public class HidReportPacket {
    private static final int HEADER = 18;
    private ByteBuffer buffer;

    public void start(int type, int len) {
        buffer = ByteBuffer.allocate(HEADER + len);
        buffer.putInt(type);
    }

    public void packet(int deviceId, long handle, byte[] data, short len) {
        buffer.putInt(deviceId);
        buffer.putLong(handle);
        buffer.putShort(len);
        buffer.put(data, 0, len);
    }

    public int getLastPacketSize() {
        return buffer.position();
    }

    public byte[] finish() {
        return buffer.array();
    }
}
