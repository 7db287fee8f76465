/*
 * Wraps a HID device's descriptor and handle into packets for the native Cyber layer. Each of
 * connect, disConnect and report builds a fresh HidReportPacket with start, packet and finish and
 * passes it to CyberNative. They differ in the number given to start (1, 2 or 3), the payload and
 * the native method called. Subclasses must set REPORT_DESCRIPTOR and REPORT_HANDLE first, or
 * connect and disConnect throw on the null descriptor.
 */
package com.caltetix.vr.dsource.cloudsubchannel;

import com.cloud.cyber.input.Hid;
import com.cloud.cyber.input.HidReportPacket;
import com.cloud.cyber.jni.CyberNative;

public abstract class SubChannel {
    protected byte[] REPORT_DESCRIPTOR;
    protected long REPORT_HANDLE;

    /**
     * Stays 1 unless a subclass constructor sets it.
     */
    protected int mDeviceId = 1;

    public void connect(){
        HidReportPacket reportPacket = new HidReportPacket();
        reportPacket.start(1,REPORT_DESCRIPTOR.length);
        reportPacket.packet(mDeviceId,REPORT_HANDLE,REPORT_DESCRIPTOR, (short) REPORT_DESCRIPTOR.length);
        Hid hid = new Hid();
        hid.dataSize = reportPacket.getLastPacketSize();
        hid.pdata = reportPacket.finish();

        CyberNative.getExistInstance().hidConnect(hid);
    }

    public void disConnect() {
        HidReportPacket reportPacket = new HidReportPacket();
        reportPacket.start(2,REPORT_DESCRIPTOR.length);
        reportPacket.packet(mDeviceId,REPORT_HANDLE,REPORT_DESCRIPTOR, (short) REPORT_DESCRIPTOR.length);
        Hid hid = new Hid();
        hid.dataSize = reportPacket.getLastPacketSize();
        hid.pdata = reportPacket.finish();

        CyberNative.getExistInstance().hidDisConnect(hid);
    }

    public void report(byte[] buf) {
        HidReportPacket reportPacket = new HidReportPacket();
        // Unlike connect, the payload here is the caller's buffer, not the descriptor; a null buf
        // throws.
        reportPacket.start(3,buf.length);
        reportPacket.packet(mDeviceId,REPORT_HANDLE,buf, (short) buf.length);
        Hid hid = new Hid();
        hid.dataSize = reportPacket.getLastPacketSize();
        hid.pdata = reportPacket.finish();
        CyberNative.getExistInstance().hidOnReport(hid);
    }

    public boolean isConnection(){
        int isConnection = CyberNative.getExistInstance().hidIsConnection((int) REPORT_HANDLE);
        // Only a result of exactly 1 counts as connected; any other value gives false.
        if (isConnection == 1){
            return true;
        }
        return false;
    }
}
