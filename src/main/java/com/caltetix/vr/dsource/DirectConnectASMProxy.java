/*
 * Splits a request URL into two targets: an encoder URL handed to the data source through open,
 * and the address and parameter string for a TCP control server. start connects on a background
 * thread and resends a connect request until the state changes or time runs out. A receive thread
 * splits incoming bytes into framed messages and queues them to Parser, which runs on its own
 * thread and updates connectState and the heartbeat times; connect-ready also starts the data
 * source. A clear-screen notice sends a start-game request in the same way, and stop disconnects
 * and stops the source on yet another thread. connectState and both heartbeat times are plain
 * fields written and read by these different threads.
 */
package com.caltetix.vr.dsource;

import android.os.SystemClock;
import android.text.TextUtils;

import com.caltetix.vr.CvrLog;
import com.caltetix.vr.render.CvrNotify;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DirectConnectASMProxy implements CvrNotify.OnClearScreenListener {
    private final static String TAG = "CVR:ASMProxy";

    private String asmReqParam = "";
    private CloudDataSource source;
    private String asmServerIP;
    /**
     * Base control port; the constructor adds desktopId to it, so desktopId=2 gives 13503.
     */
    private int asmServerPort = 13501;
    private ASMComm asmComm;
    /**
     * Time the last heartbeat was received; 0 means none has arrived yet, or a timeout was already
     * reported, and either way sendHearbeat skips the timeout check.
     */
    private long recvHearbeatTime = 0;
    /**
     * Time the last heartbeat was sent; it is also stamped when the receive thread starts and on
     * StartReady, so the next heartbeat waits 300 ms after those events.
     */
    private long sendHearbeatTime = 0;

    /**
     * Puts the delimiter only between items: "" plus "a=1" gives "a=1", then "b=2" gives
     * "a=1&b=2".
     */
    private void appendASMParam(String delimiter, String param) {
        if(TextUtils.isEmpty(asmReqParam))
            asmReqParam += param;
        else
            asmReqParam += delimiter + param;
    }

    /**
     * Each pair is matched by substring in a fixed order, so a key containing "IP" is taken as the
     * IP even if it names something else. Example: "x?IP=h&desktopId=2&k=v" gives AvIP=h:13203, a
     * control server at h:13503 and ReqParam "k=v&videotype=h265&Bitrate=60000". A matched IP or
     * desktopId pair with no "=" throws ArrayIndexOutOfBoundsException, and a non-numeric
     * desktopId throws NumberFormatException.
     */
    public DirectConnectASMProxy(CloudDataSource source, String url) {
        final String EncoderReqUrlHeader = "CalteTix://0.0.0.0:00000?UserID=00001&Password=000001&StartAppID=0000001&Session=00000001";
        String EncoderReqUrl = EncoderReqUrlHeader;
        String avServerIP = "";
        int deskType = 0;
        String netParam = "nettype=udp";
        String vTypeParam = "videotype=h265";
        String bitRateParam = "Bitrate=60000";
        String reqParamDelimiter = "&";
        String delimiterIPPort = "=";

        // With no "?", indexOf gives -1 and the whole string is kept as the query.
        url = url.substring(url.indexOf("?") + 1);
        String[] params = url.split(reqParamDelimiter);
        for (int i = 0; i < params.length; i++) {
            String param = params[i];
            if (param.contains("IP")) {
                avServerIP = params[i].split(delimiterIPPort)[1];
            } else if (param.contains("desktopId")) {
                deskType = Integer.parseInt(params[i].split(delimiterIPPort)[1]);
            } else if (param.contains("nettype")) {
                netParam = param;
            } else if (param.contains("videotype")) {
                vTypeParam = param;
            } else if (param.contains("Bitrate")) {
                bitRateParam = param;
            } else {
                appendASMParam(reqParamDelimiter, param);
            }
        }

        // The AV port is 13201 plus desktopId; the encoder URL gets net and video type but not the
        // bitrate, which goes only to the control request.
        EncoderReqUrl += "&AvIP=" + avServerIP + ":" + (13201 + deskType);
        EncoderReqUrl += reqParamDelimiter + netParam + reqParamDelimiter + vTypeParam;

        asmServerIP = avServerIP;
        asmServerPort += deskType;
        appendASMParam(reqParamDelimiter, vTypeParam);
        appendASMParam(reqParamDelimiter, bitRateParam);

        this.source = source;
        this.source.open(EncoderReqUrl);
        // Registered after open, so a clear-screen notice leads to the start-game request in
        // onClearScreen.
        this.source.appNotify.setOnClearScreenListener(this);

        CvrLog.i(TAG, "url=" + url);
        CvrLog.i(TAG, "EncoderReqUrl=" + EncoderReqUrl);
        CvrLog.i(TAG, "AsmServer=" + asmServerIP + ":" + asmServerPort + " ReqParam=" + asmReqParam);
    }

    /**
     * Runs off the caller's thread because the socket connect blocks and the request loop sleeps 2
     * s per try. asmComm is created here, so start must come before stop or onClearScreen. An
     * IOException is reported through the same JSON template, with description first and code
     * second.
     */
    public void start() {
        asmComm = new ASMComm();
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    asmComm.connect();
                    asmComm.sendReqStartupMsg();
                } catch (IOException ex){
                    CvrLog.e(TAG, ex.getLocalizedMessage());
                    CvrNotify.gMsgNotify.systemStatusCallback(String.format(ErrorMsgTemplate, "ASM:连接Server或者是请求连接中网络连接异常.", EXCEPTION));
                }
            };
        });
        thread.start();
    }

    /**
     * The disconnect, which itself sleeps 100 ms, and source.stop run on a new thread; the caller
     * is only held 200 ms and does not join it.
     */
    public void stop() {
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                asmComm.disConnect();
                source.stop();
            };
        });
        thread.start();
        SystemClock.sleep(200);
    }

    /**
     * First %s is the description, second the error code, as sendErrorMsgToUser passes them.
     */
    private final static String ErrorMsgTemplate = "{\"statusDescription\":\"%s\",\"systemRetData\":{\"errCode\":\"%s\"},\"systemStatus\":\"systemException\"}";
    private final static String TIMEOUT = "0x00C00001";
    private final static String EXCEPTION = "0x00C00002";
    private final static String CLOSE = "0x00C00003";
    private void sendErrorMsgToUser(String errCode,String errDes) {
        CvrLog.i(TAG, "ErrorMsg: " + errCode + "   " + errDes);

        String errString = String.format(ErrorMsgTemplate, errDes, errCode);
        CvrNotify.gMsgNotify.systemStatusCallback(errString);
    }


    /**
     * The request loops set ReqConnec or ReqStartGame and poll for any change; Parser moves the
     * state forward when a reply arrives.
     */
    private enum ConnectState {
        Idel, ReqConnec, ConnecReady, ReqStartGame, StartReady,
    }

    private ConnectState connectState = ConnectState.Idel;


    /**
     * Message type values, carried in the byte at offset 6 of each frame.
     */
    private final static byte OP_ReqConnec = 0;
    private final static byte OP_ConnecReady = 1;
    private final static byte OP_ReqStartGame = 2;
    private final static byte OP_StartReady = 3;
    private final static byte OP_Close = 4;
    private final static byte OP_ResponClose = 5;
    private final static byte OP_Heartbeat = 6;

    /**
     * Queue of received messages drained by one worker thread that is started on demand and ends
     * when the queue is empty.
     */
    private class Parser implements Runnable {
        private List<ByteBuffer> parserList = new ArrayList<ByteBuffer>();
        private boolean isRuning = false;

        public void add(ByteBuffer byteBuffer) {
            // The flag is tested and set under the list's lock, so exactly one drain runs.
            synchronized (parserList) {
                this.parserList.add(byteBuffer);
                if (this.isRuning == false) {
                    this.isRuning = true;
                    new Thread(this).start();
                }
            }
        }

        /**
         * Clearing the flag makes a running drain loop leave at its next check, and the next add
         * starts a fresh thread.
         */
        public void clear() {
            synchronized (parserList) {
                this.parserList.clear();
                this.isRuning = false;
            }
        }

        // 类型字节位于6字节消息头之后
        private byte getType(ByteBuffer databuff) {
            return databuff.get(6);
        }

        /**
         * Messages are taken off under the lock but handled outside it; an empty queue clears the
         * flag under the same lock, so an add racing with the exit still starts a new thread.
         */
        public void run() {
            isRuning = true;
            while (isRuning) {
                ByteBuffer buff;
                synchronized (parserList) {
                    if (this.parserList.isEmpty() == true) {//没有数据，直接退出
                        this.isRuning = false;
                        break;
                    }

                    buff = parserList.get(0);
                    this.parserList.remove(0);
                }

                byte type = this.getType(buff);
                CvrLog.i(TAG, "Recv OP_type=" + String.format("%1$#04x", type));
                switch (type) {
                    // Changing the state ends the sendReqStartGameMsg loop; stamping the send time
                    // delays the next heartbeat by 300 ms.
                    case OP_StartReady: {
                        sendHearbeatTime = System.currentTimeMillis();
                        connectState = ConnectState.StartReady;

                        break;
                    }
                    // Ends the sendReqStartupMsg loop and starts the data source, from the Parser
                    // thread.
                    case OP_ConnecReady: {
                        connectState = ConnectState.ConnecReady;
                        source.start();
                        break;
                    }

                    // Only stamps the time, which arms the 10 s timeout check in sendHearbeat.
                    case OP_Heartbeat: {
                        recvHearbeatTime = System.currentTimeMillis();
                        break;
                    }

                    // Other types, including the close response, are logged above and otherwise
                    // ignored.
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Owns the control socket; its run method is the receive loop that connect starts on its own
     * thread.
     */
    private class ASMComm implements Runnable {

        /**
         * Frame layout: 0xAB, 1, a 4-byte big-endian length of type plus payload, then type and
         * payload. Example: "ab" gives len 3 and 9 bytes. The length counts the encoded payload
         * bytes, not its chars.
         */
        byte[] createMsg(byte type, String param) {
            byte[] payload = param.getBytes();
            int len = 1 + payload.length; // 类型字节 + 字符串字节数
            ByteBuffer sendMsg = ByteBuffer.allocate(6 + len);

            sendMsg.put((byte) 0xAB);
            sendMsg.put((byte) 1);
            sendMsg.putInt(len);
            sendMsg.put(type);
            sendMsg.put(payload);

            return sendMsg.array();
        }

        /**
         * Does nothing before connect or after the receive loop ends, because the channels are
         * null then; callers come from several threads.
         */
        public void sendMsg(byte type, String param) throws IOException {
            if (this.sendMsgChannel == null || param == null) {
                return;
            }

            byte[] msg = this.createMsg(type, param);
            CvrLog.d(TAG, "Send type=" + String.format("%1$#04x", type) + " dataLen=" + msg.length);

            this.sendMsgChannel.write(msg);
            this.sendMsgChannel.flush();
        }

        /**
         * Called from the receive thread after each 100 ms read timeout or end of stream, so
         * heartbeats go out roughly every 300 to 400 ms. The payload is 1000 zero bytes, so each
         * heartbeat frame is 1007 bytes.
         */
        private void sendHearbeat() throws IOException {

            long relDiff = System.currentTimeMillis() - recvHearbeatTime;
            long sendDiff = System.currentTimeMillis() - sendHearbeatTime;

            // A timeout is reported once: clearing recvHearbeatTime disarms the check until the
            // next heartbeat arrives, and heartbeats are sent again meanwhile.
            if (recvHearbeatTime != 0 && relDiff >= 10000) { //超过10s 超时
                sendErrorMsgToUser(TIMEOUT, "ASM:连接心跳超时");
                recvHearbeatTime = 0;
            } else if (sendDiff >= 300) {
                this.sendMsg(OP_Heartbeat, new String(new byte[1000]));
                sendHearbeatTime = System.currentTimeMillis();
            }
        }

        private Socket socket;
        private OutputStream sendMsgChannel = null;
        private InputStream recvMsgChannel = null;
        private Parser parser = new Parser();
        /**
         * Keeps the receive loop running, and decides whether a receive IOException is reported to
         * the user.
         */
        private boolean isRecvDat = false;

        /**
         * Must succeed before sendMsg has a channel. The 100 ms read timeout wakes the receive
         * loop often enough to drive heartbeats, and TCP_NODELAY sends small frames without delay.
         */
        public void connect() throws IOException {
            CvrLog.i(TAG, "Enter connect");
            socket = new Socket(asmServerIP, asmServerPort);
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(100);

            sendMsgChannel = socket.getOutputStream();
            recvMsgChannel = socket.getInputStream();
            isRecvDat = true;
            new Thread(this).start(); //打开监听
            CvrLog.i(TAG, "Leave connect");
        }

        /**
         * Sends close and allows 100 ms for it before stopping the receive loop. All exceptions
         * are swallowed so closing continues; if the close message fails, the loop is stopped and
         * the socket closed all the same.
         */
        public void disConnect() {
            CvrLog.i(TAG, "Enter disConnect");
            try {
                if (socket.isClosed() == false) {
                    sendMsg(OP_Close, "");
                    SystemClock.sleep(100);
                    isRecvDat = false;
                    parser.clear();
                    socket.close();
                }
            } catch (Exception e) {
                isRecvDat = false;
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }
            CvrLog.i(TAG, "Leave disConnect");
        }

        /**
         * The 3 s limit is checked only after each 2 s sleep: a send at 0 s, a check at 2 s, a
         * second send, then a check at 4 s that ends the loop. So at most two requests are sent
         * over about 4 s. Any change of state counts as success, not only ConnecReady.
         */
        public boolean sendReqStartupMsg() throws IOException {
            boolean ret = false;
            long timeMs = System.currentTimeMillis();

            connectState = ConnectState.ReqConnec;
            while (true) {
                this.sendMsg(OP_ReqConnec, asmReqParam);
                SystemClock.sleep(2000);

                if (connectState != ConnectState.ReqConnec) {
                    ret = true;
                    break;
                }

                if (System.currentTimeMillis() - timeMs >= 3000) {
                    break;
                }
            }

            if (ret == false) {
                sendErrorMsgToUser(TIMEOUT, "ASM:等待接入响应超时.");
            }

            return ret;
        }

        /**
         * Same timing as the startup request: at most two start-game requests over about 4 s,
         * succeeding when Parser moves the state away from ReqStartGame.
         */
        public boolean sendReqStartGameMsg() throws IOException {
            boolean ret = false;
            long timeMs = System.currentTimeMillis();

            connectState = ConnectState.ReqStartGame;
            while (true) {
                this.sendMsg(OP_ReqStartGame, asmReqParam);
                SystemClock.sleep(2000);

                if (connectState != ConnectState.ReqStartGame) {
                    ret = true;
                    break;
                }

                if (System.currentTimeMillis() - timeMs >= 3000) {
                    break;
                }
            }

            if (ret == false) {
                sendErrorMsgToUser(TIMEOUT, "ASM:等待启动游戏响应超时.");
            }

            return ret;
        }

        /**
         * Receive buffer reused by every read, so each message is copied out before the next read.
         */
        byte[] buff = new byte[1024];
        int recvLen = -1;

        /**
         * A do-while, so at least one read happens even if the flag is already clear; after -1 the
         * split loop below is skipped because -1 is under 7.
         */
        private void loopRecv() throws IOException {
            do {
                try {
                    recvLen = this.recvMsgChannel.read(buff);
                    // End of stream only logs and drives heartbeats, waiting out a read timeout as an
                    // idle read does; the loop ends only when isRecvDat is cleared.
                    if (recvLen == -1) {
                        CvrLog.i(TAG, "Read data length=" + recvLen);
                        this.sendHearbeat();
                        SystemClock.sleep(100);
                    }
                } catch (SocketTimeoutException ex) {
                    this.sendHearbeat(); // 空闲发送心跳
                    continue;
                }

                // A read may hold several messages, each 6 header bytes plus its length field; a
                // length that does not fit takes the rest of the read. A rest under 7 bytes cannot
                // hold the type byte at offset 6 and is dropped.
                for (int off = 0; recvLen - off >= 7; ) {
                    // The length field is big-endian at bytes 2 to 5. Example: 14 bytes holding
                    // two frames with length 1 give messages of 7 bytes at offsets 0 and 7; a
                    // length of 0 makes the message take the rest of the read.
                    int len = ByteBuffer.wrap(buff, off + 2, 4).getInt();
                    len = (len < 1 || len > recvLen - off - 6) ? recvLen - off : 6 + len;
                    // A fresh buffer per message, since buff is overwritten by the next read;
                    // Parser reads the type with an absolute get, so the position left by put does
                    // not matter.
                    ByteBuffer msg = ByteBuffer.allocate(len);
                    msg.put(buff, off, len);
                    this.parser.add(msg);
                    off += len;
                }
            } while (isRecvDat);
        }

        /**
         * Stamping the send time makes the first heartbeat wait 300 ms. An IOException is reported
         * only while receiving is still wanted, so the one caused by disConnect closing the socket
         * stays silent. Only a normal exit nulls the channels, which turns sendMsg into a no-op,
         * and resets recvHearbeatTime.
         */
        public void run() {
            CvrLog.i(TAG, "Enter ASMComm");
            sendHearbeatTime = System.currentTimeMillis();
            try {
                this.loopRecv(); // 循环处理接收数据
            } catch (IOException ex) {
                CvrLog.e(TAG, ex.getMessage());
                if (isRecvDat == true) {
                    sendErrorMsgToUser(EXCEPTION, "ASM:接收数据网络异常.");
                }
                return;
            }

            this.sendMsgChannel = null;
            this.recvMsgChannel = null;
            recvHearbeatTime = 0;
            CvrLog.i(TAG, "Leave ASMComm");
        }
    }


    @Override
    public void onClearScreen() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    asmComm.sendReqStartGameMsg();
                } catch (IOException ex){
                    sendErrorMsgToUser(EXCEPTION, "ASM:请求启动游戏中网络连接异常.");
                }
            };
        });
        thread.start();
    }

}
