/*
 * Sets up a HID sub-channel with a fixed report descriptor and handle, and hands HID output for
 * that handle to one listener. It uses SubChannel's connect and report calls. The constructor must
 * fill both fields, since SubChannel reads them on every call.
 */
package com.caltetix.vr.dsource.cloudsubchannel;

import com.cloud.cyber.input.CyberHidOutputListener;

public class AudioChannel extends SubChannel implements CyberHidOutputListener {

    private OnOutputListener onOutputListener;

    public AudioChannel(){
        this(189792257);
    }

    public AudioChannel(int deviceId){
        mDeviceId = deviceId;

        REPORT_DESCRIPTOR = new byte[] {
                (byte)0x06, (byte)0x11, (byte)0xFF,(byte)0x0A, (byte)0x3A, (byte)0x12, (byte)0xFE, (byte)0x05, (byte)0xFF, (byte)0x41,
                (byte)0x75, (byte)0x64, (byte)0x69, (byte)0x6F, (byte)0xA1, (byte)0x01, (byte)0x15, (byte)0x00, (byte)0x26, (byte)0xFF,
                (byte)0x00, (byte)0x75, (byte)0x08, (byte)0x96, (byte)0x00, (byte)0x80, (byte)0x81, (byte)0x02, (byte)0x75, (byte)0x08,
                (byte)0x96, (byte)0x00, (byte)0x80, (byte)0x91, (byte)0x02, (byte)0xC0
        };

        // int literal, sign-extended to a negative long handle
        REPORT_HANDLE = 0xB4000001;
    }

    public void setOnOutputListener(OnOutputListener onOutputListener) {
        // Holds a single listener; a later call replaces it and null stops delivery.
        this.onOutputListener = onOutputListener;
    }


    @Override
    public void onHidOutput(long hidHandle, byte[] buf) {

        // Output for any other handle, or output that arrives while no listener is set, is dropped
        // without notice.
        if (hidHandle == REPORT_HANDLE&&onOutputListener!=null) {
            onOutputListener.OnOutput(buf);
        }
    }

    public interface OnOutputListener{
        void OnOutput(byte[] buf);
    }
}
