/*
 * Stand-in for the cloud-streaming SDK's player (the client of a game's cloud server; not served by any registry).
 * StartPlay connects over TCP to the stream's address (the URL's AvIP=host:port, else the URL's own host:port)
 * and receives the AV stream's frames (each a 4-byte big-endian length, then the bytes); it reports through the
 * callbacks as the SDK does: the server address with a session id, then 0x10000003 once connected, clearScreen at
 * the first frame, exceptionHint 0x10000019 when it cannot connect, 0x10000004 at Stop. The SDK plays the cloud
 * audio itself, so no audio frame is handed out.
 */
package com.cloud.cyber.vr;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cloud.cyber.callback.CyberAppServerAddressNotify;
import com.cloud.cyber.callback.CyberPlayerMessageCallback;
import com.cloud.cyber.callback.PlayStatusNotify;
import com.cloud.cyber.jni.CyberNative;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CvrPlayer {
    private static final String TAG = "CyberSDK";
    private static final int CONNECTED = 0x10000003;
    private static final int EXITED = 0x10000004;
    private static final int NETWORK_EXCEPTION = 0x10000019;

    private CyberPlayerMessageCallback msgCallback;
    private CyberAppServerAddressNotify addressCallback;
    private int videoType = 2;
    private final int[] frameSize = new int[2];
    private final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    private volatile Socket socket;
    private volatile boolean stopped;
    private Thread receiver;

    public static CvrPlayer GetInstance(Activity activity, int deviceTypeCode) {
        new CyberNative();
        return new CvrPlayer();
    }

    public void SetLogLevel(int level) {
        Log.i(TAG, "log level " + level);
    }

    public void SetMsgCallback(CyberPlayerMessageCallback callback) {
        msgCallback = callback;
    }

    public void SetAPPStatusCallback(PlayStatusNotify callback) {
    }

    public void SetAppServerAddressCallback(CyberAppServerAddressNotify callback) {
        addressCallback = callback;
    }

    public void StartPlay(String url) {
        Matcher type = Pattern.compile("[?&]videotype=(\\w+)", Pattern.CASE_INSENSITIVE).matcher(url);
        videoType = type.find() && type.group(1).matches("(?i)h265|hevc") ? 3 : 2;
        Matcher av = Pattern.compile("[?&]AvIP=([^&:]+):(\\d+)").matcher(url);
        Matcher own = Pattern.compile("://([^/:?&]+):(\\d+)").matcher(url);
        Matcher address = av.find() ? av : own.find() ? own : null;
        String host = address == null ? "" : address.group(1);
        int port = address == null ? 0 : Integer.parseInt(address.group(2));
        stopped = false;
        receiver = new Thread(() -> receive(host, port), "CyberSDK-AvStream");
        receiver.start();
    }

    private void receive(String host, int port) {
        Socket s = new Socket();
        socket = s;
        try {
            if (stopped) { // Stop ran before the socket was set
                s.close();
                return;
            }
            s.connect(new InetSocketAddress(host, port), 3000);
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "cannot connect " + host + ":" + port + ": " + e);
            if (!stopped && msgCallback != null) {
                msgCallback.exceptionHint(NETWORK_EXCEPTION, 0, "cannot connect " + host + ":" + port, "0");
            }
            return;
        }
        String session = Long.toHexString(System.nanoTime());
        Log.i(TAG, "connected " + host + ":" + port + " session " + session);
        if (addressCallback != null) {
            addressCallback.cyberAddressNotify(host + ":" + port + ":" + session);
        }
        if (msgCallback != null) {
            msgCallback.normalHint(CONNECTED, 0, "connected", 0, "0");
        }
        try (DataInputStream in = new DataInputStream(s.getInputStream())) {
            for (boolean first = true; !stopped; first = false) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                if (frameSize[0] == 0) {
                    readFrameSize(frame);
                }
                frames.add(frame);
                if (first && msgCallback != null) {
                    msgCallback.clearScreen();
                }
            }
        } catch (IOException e) {
            Log.i(TAG, "stream ended: " + e);
        }
    }

    public void Stop() {
        stopped = true;
        try {
            if (socket != null) {
                socket.close();
            }
            if (receiver != null) {
                receiver.join(5000);
            }
        } catch (IOException | InterruptedException e) {
            Log.w(TAG, "stop: " + e);
        }
        frames.clear();
        Log.i(TAG, "stopped");
        if (msgCallback != null) {
            msgCallback.normalHint(EXITED, 0, "exit", 0, "0");
        }
    }

    /** The next received frame in buf, 0 when none waits (after a short wait). */
    public int GetVideoFrameEx(byte[] buf) {
        byte[] frame;
        try {
            frame = frames.poll(5, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
        if (frame == null) {
            return 0;
        }
        int len = Math.min(frame.length, buf.length);
        System.arraycopy(frame, 0, buf, 0, len);
        return len;
    }

    public int GetAudioFrame(byte[] buf) {
        return 0;
    }

    public int getVideoType() {
        return videoType;
    }

    public void GetVideoFrameSize(int[] size) {
        size[0] = frameSize[0];
        size[1] = frameSize[1];
    }

    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return dispatch(event);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return dispatch(event);
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        return dispatch(event);
    }

    private boolean dispatch(Object event) {
        if (socket != null && socket.isConnected() && !socket.isClosed()) {
            Log.i(TAG, "event to the cloud: " + event);
        }
        return true;
    }

    public void setDecodeStatus(int status) {
        Log.i(TAG, "decode status " + status);
    }

    /** Width and height from the frame's SPS (H.264 NAL 7, H.265 NAL 33), when it holds one. */
    private void readFrameSize(byte[] f) {
        // A VR private header (00 00 00 01 1A 'V' 'R' x 'H', then a little-endian length) comes first.
        boolean vrHeader = f.length > 13 && f[4] == 0x1A && f[5] == 'V' && f[6] == 'R' && f[8] == 'H';
        int from = vrHeader ? 9 + ((f[9] & 0xFF) | (f[10] & 0xFF) << 8 | (f[11] & 0xFF) << 16 | f[12] << 24) : 0;
        for (int i = Math.max(from, 0); i + 4 < f.length; i++) {
            if (f[i] != 0 || f[i + 1] != 0 || f[i + 2] != 1) {
                continue;
            }
            int start = i + 3;
            int nalType = videoType == 3 ? (f[start] >> 1) & 0x3F : f[start] & 0x1F;
            if (nalType == (videoType == 3 ? 33 : 7)) {
                Bits b = new Bits(f, start + (videoType == 3 ? 2 : 1));
                if (videoType == 3) {
                    readH265Size(b);
                } else {
                    readH264Size(b);
                }
                return;
            }
        }
    }

    private void readH264Size(Bits b) {
        int profile = b.u(8);
        b.u(16);
        b.ue();
        int chroma = 1;
        if (Pattern.matches("100|110|122|244|44|83|86|118|128|138|139|134|135", String.valueOf(profile))) {
            chroma = b.ue();
            if (chroma == 3) {
                b.u(1);
            }
            b.ue();
            b.ue();
            b.u(1);
            if (b.u(1) == 1) {
                for (int i = 0; i < (chroma == 3 ? 12 : 8); i++) {
                    for (int j = 0, last = 8, next = b.u(1) == 1 ? 8 : 0; j < (i < 6 ? 16 : 64) && next != 0; j++) {
                        next = (last + b.se() + 256) % 256;
                        last = next == 0 ? last : next;
                    }
                }
            }
        }
        b.ue();
        int pocType = b.ue();
        if (pocType == 0) {
            b.ue();
        } else if (pocType == 1) {
            b.u(1);
            b.se();
            b.se();
            for (int n = b.ue(), i = 0; i < n && i < 256; i++) {
                b.se();
            }
        }
        b.ue();
        b.u(1);
        int mbsWidth = b.ue() + 1;
        int mapHeight = b.ue() + 1;
        int frameMbsOnly = b.u(1);
        if (frameMbsOnly == 0) {
            b.u(1);
        }
        b.u(1);
        int[] crop = new int[4];
        if (b.u(1) == 1) {
            for (int i = 0; i < 4; i++) {
                crop[i] = b.ue();
            }
        }
        int cropX = chroma == 0 || chroma == 3 ? 1 : 2;
        int cropY = (chroma == 1 ? 2 : 1) * (2 - frameMbsOnly);
        frameSize[1] = (2 - frameMbsOnly) * mapHeight * 16 - cropY * (crop[2] + crop[3]);
        frameSize[0] = mbsWidth * 16 - cropX * (crop[0] + crop[1]);
    }

    private void readH265Size(Bits b) {
        b.u(4);
        int subLayers = b.u(3);
        b.u(1);
        b.u(32);
        b.u(32);
        b.u(32);
        int[] present = new int[subLayers];
        for (int i = 0; i < subLayers; i++) {
            present[i] = b.u(2);
        }
        if (subLayers > 0) {
            b.u(2 * (8 - subLayers));
        }
        for (int i = 0; i < subLayers; i++) {
            if ((present[i] & 2) != 0) {
                b.u(32);
                b.u(32);
                b.u(24);
            }
            if ((present[i] & 1) != 0) {
                b.u(8);
            }
        }
        b.ue();
        int chroma = b.ue();
        if (chroma == 3) {
            b.u(1);
        }
        int width = b.ue();
        int height = b.ue();
        if (b.u(1) == 1) {
            int subW = chroma == 1 || chroma == 2 ? 2 : 1;
            int subH = chroma == 1 ? 2 : 1;
            width -= subW * (b.ue() + b.ue());
            height -= subH * (b.ue() + b.ue());
        }
        frameSize[1] = height;
        frameSize[0] = width;
    }

    /** Bit reader over a NAL's payload that skips emulation-prevention bytes. */
    private static class Bits {
        private final byte[] data;
        private int pos;
        private int bit = 8;
        private int cur;
        private int zeros;

        Bits(byte[] data, int pos) {
            this.data = data;
            this.pos = pos;
        }

        int u(int n) {
            int v = 0;
            while (n-- > 0) {
                if (bit == 8) {
                    cur = pos < data.length ? data[pos++] & 0xFF : 0;
                    if (zeros >= 2 && cur == 3) {
                        cur = pos < data.length ? data[pos++] & 0xFF : 0;
                        zeros = 0;
                    }
                    zeros = cur == 0 ? zeros + 1 : 0;
                    bit = 0;
                }
                v = (v << 1) | ((cur >> (7 - bit++)) & 1);
            }
            return v;
        }

        int ue() {
            int n = 0;
            while (u(1) == 0 && n < 31) {
                n++;
            }
            return (1 << n) - 1 + u(n);
        }

        int se() {
            int k = ue();
            return (k & 1) != 0 ? (k + 1) / 2 : -(k / 2);
        }
    }
}
