/*
 * Sends start and stop commands for a named live stream as HID reports over a fixed sub-channel
 * handle, using SubChannel's connection check and report call. Both commands share one packet
 * layout that differs only in its first byte. Each refuses to send when the channel reports no
 * connection.
 */
package com.caltetix.vr.dsource.cloudsubchannel;

import com.caltetix.vr.CvrLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StreamLiveChannel extends SubChannel {
    private static final String TAG = "Cvr:StreamLiveChannel";

    public StreamLiveChannel(){
        this(190840833);
    }

    public StreamLiveChannel(int deviceId) {
        mDeviceId = deviceId;
        REPORT_DESCRIPTOR = new byte[] {
                (byte)0x06, (byte)0x11, (byte)0xFF,(byte)0x0A, (byte)0x3A, (byte)0x12, (byte)0xFE, 0x08, (byte)0xFF, (byte)
                0x4C, (byte)0x69, (byte)0x76, (byte)0x65, (byte)0x47, (byte)0x61, (byte)0x6D, (byte)0x65, (byte)0xA1, (byte)
                0x01, (byte)0x15, (byte)0x00, (byte)0x26, (byte)0xFF, (byte)0x00, (byte)0x75, (byte)0x08, (byte)0x96, (byte)
                0x00, (byte)0x80, (byte)0x81, (byte)0x02, (byte)0x75, (byte)0x08, (byte)0x96, (byte)0x00, (byte)0x80, (byte)
                0x91, (byte)0x02, (byte)0xC0
        };

        REPORT_HANDLE = 0xB6000001L;
    }

    public boolean startStreamLive(String streamName, String action) {
        CvrLog.i(TAG, "startStreamLive :" + streamName + ";" + action);

        // Checked before the packet is built; false here is the only failure result, since report
        // returns nothing and true follows it unconditionally.
        if(!isConnection()) {
            CvrLog.e(TAG, "StreamLiveChanel not connection");
            return false;
        }

        // The lengths below count encoded bytes in the platform's default charset, not characters;
        // a null name or action throws here.
        byte[] streamNameBytes     = streamName.getBytes();
        byte[] streamActionBytes   = action.getBytes();

        // The 7 bytes are the fixed fields: 1 command byte plus three 16-bit shorts. The order is
        // command, name length, name, a zero short, action length, action, in native byte order.
        // Example: name "ab" and action "go" give 7 + 2 + 2 = 11 bytes.
        int size = 7;
        size += streamNameBytes.length;
        size += streamActionBytes.length;
        ByteBuffer byteBuffer = ByteBuffer.allocate(size);
        byteBuffer.order(ByteOrder.nativeOrder());
        byteBuffer.put((byte) 0x01);
        byteBuffer.putShort((short)streamNameBytes.length);
        byteBuffer.put(streamNameBytes);
        byteBuffer.putShort((short)0);
        byteBuffer.putShort((short)streamActionBytes.length);
        byteBuffer.put(streamActionBytes);

        report(byteBuffer.array());

        return true;
    }


    public boolean stopStreamLive(String streamName, String action) {
        CvrLog.i(TAG, "stopStreamLive :" + streamName + ";" + action);

        if(!isConnection()) {
            CvrLog.e(TAG, "StreamLiveChanel not connection");
            return false;
        }
        byte[] streamNameBytes        = streamName.getBytes();
        byte[] streamActionBytes      = action.getBytes();
        int size = 7;
        size += streamNameBytes.length;
        size += streamActionBytes.length;
        ByteBuffer byteBuffer = ByteBuffer.allocate(size);
        byteBuffer.order(ByteOrder.nativeOrder());
        // Same layout as startStreamLive; only this command byte is 0x00 instead of 0x01.
        byteBuffer.put((byte) 0x00);
        byteBuffer.putShort((short)streamNameBytes.length);
        byteBuffer.put(streamNameBytes);
        byteBuffer.putShort((short)0);
        byteBuffer.putShort((short)streamActionBytes.length);
        byteBuffer.put(streamActionBytes);

        report(byteBuffer.array());

        return true;
    }

}
