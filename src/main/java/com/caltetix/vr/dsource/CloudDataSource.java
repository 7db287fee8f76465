/*
 * Adapts a CvrPlayer to the DataSourceBase contract. open only stores the source string, start
 * hands it to the player, and the frame reads pull encoded video and audio from the player. Early
 * video frames are also parsed for parameter sets (VPS/SPS/PPS) and size, which GetVideoFormat
 * then packs into a decoder MediaFormat, so the video format stays null until such a frame has
 * been read. Registered sub-channels are shared under a lock on their list: video reads connect
 * unconnected ones when auto-connect is on, and stop disconnects and removes them before stopping
 * the player.
 */
package com.caltetix.vr.dsource;

import android.app.Activity;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cloud.cyber.jni.CyberNative;
import com.cloud.cyber.vr.CvrPlayer;
import com.caltetix.vr.CvrLog;
import com.caltetix.vr.dsource.cloudsubchannel.SubChannel;
import com.caltetix.vr.render.CVRMsgNotify;
import com.caltetix.vr.render.CvrNotify;
import com.caltetix.vr.render.CvrRender;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CloudDataSource extends DataSourceBase {
    private static final String TAG = "CVR:CloudDataSource";
        
    private CvrPlayer mPlayer = null;
    private String mSource;
    /**
     * Scratch buffer reused by every GetAudioFrame call to receive the whole frame before its
     * payload is copied out.
     */
    private byte[] mAudioBuf = new byte[16*1024];

    /**
     * Stays -1 until set by setVideoWidthHeight, exceMateData or GetVideoFormat.
     */
    private int width = -1;
    private int height = -1;
    
    CvrNotify appNotify;
    /**
     * Filled by exceMateData with trimmed copies and null until then; vps is only needed for type
     * 3 (HEVC).
     */
    private byte[] vps;
    private byte[] sps;
    private byte[] pps;
    private MediaFormat mVideoMediaFormat;
    private MediaFormat mAudioMediaFormat;

    /**
     * The frame reads and stop synchronize on this list itself, so it serves as the lock for
     * sub-channel iteration.
     */
    private List<SubChannel> subChannelList = new ArrayList<>();
    private boolean isAutoConntionSubChannel = false;

    /**
     * Unlike the Activity constructors, this registers no callbacks on the player and leaves its
     * log level unchanged.
     */
    public CloudDataSource(CvrPlayer player){
        mPlayer = player;
        appNotify = new CvrNotify();
    }

    /**
     * Registers appNotify for messages, app status and server address, which is where the address
     * getters below read from.
     */
    public CloudDataSource(Activity activity, int deviceTypeCode) {
        mPlayer = CvrPlayer.GetInstance(activity, deviceTypeCode);
        mPlayer.SetLogLevel(CvrLog.LOG_LEVEL);
        
        appNotify = new CvrNotify();
        mPlayer.SetMsgCallback(appNotify);
        mPlayer.SetAPPStatusCallback(appNotify);
        mPlayer.SetAppServerAddressCallback(appNotify);

    }

    public CloudDataSource(Activity activity){
        this(activity, 553717761);
    }
    
    @Override
    public Boolean open(String sourceString) {
        
        // Only records the source; nothing connects until start passes it to StartPlay. Always
        // returns true.
        mSource = sourceString;
        return true;
    }
    
    @Override
    public void close() { 
    }
    
    @Override 
    public void start() {
        mPlayer.StartPlay(mSource);
    }
    
    @Override 
    public void stop() {
        // With a null player the whole stop is skipped, sub-channels included.
        if(mPlayer != null) {
            synchronized (subChannelList){
                // Walks backwards so removing by index doesn't shift entries not yet visited;
                // every channel is removed, connected or not, and the player stops only
                // afterwards.
                for (int i = subChannelList.size() - 1; i >= 0; i--) {
                    SubChannel channel = subChannelList.get(i);
                    subChannelList.remove(i);
                    if(channel.isConnection()){
                        channel.disConnect();
                    }
                }
            }
            mPlayer.Stop();
        }
    }
    
    @Override
    public int[] GetVideoFrame(byte[] vBuf, byte[] sampleInfo) {
        if (mPlayer == null) {
            return new int[]{0, 0};
        }

        int[] size = new int[2];
        size[0] = mPlayer.GetVideoFrameEx(vBuf);
        size[1] = 0;
        if(size[0] > 0 && isAutoConntionSubChannel) {
            synchronized (subChannelList) {
                for (int i = 0; i < subChannelList.size(); i++) {
                    if (!subChannelList.get(i).isConnection()) {
                        subChannelList.get(i).connect();
                    }
                }
            }
        }

        if(size[0] > 0){
            exceMateData(vBuf, size[0]);
        }

        return size;
    }



    @Override
    public int GetVideoFrameExt(byte[] vBuf){
        if (mPlayer == null) {
            return 0;
        }
        int size = mPlayer.GetVideoFrameEx(vBuf);

        if(size > 0 && isAutoConntionSubChannel) {
            synchronized (subChannelList){
                for (int i = 0; i < subChannelList.size(); i++) {
                    if(!subChannelList.get(i).isConnection()){
                        subChannelList.get(i).connect();
                    }
                }
            }
        }

       if (size > 0) {
           exceMateData(vBuf, size);
        }

        return size;
    }
    
    @Override
    public int GetAudioFrame(byte[] aBuf) {
        if (mPlayer == null) {
            return 0;
        }
        
        int size = mPlayer.GetAudioFrame(mAudioBuf);
        // Strip the 7-byte ADTS header
        if( size > 7 ){
            // Example: a 400-byte frame copies bytes 7..399 into aBuf[0..392] and returns 393. A
            // read of 7 bytes or fewer, including 0 or negative, is returned unchanged with
            // nothing copied into aBuf.
            System.arraycopy(mAudioBuf, 7, aBuf, 0, size - 7);
            size = size - 7;
        }
        return size;
    }

    @Override
    public int GetAudioFrameExt(byte[] aBuf){
        if (mPlayer == null) {
            return 0;
        }

        // Reads straight into the caller's buffer with no header stripping.
        return mPlayer.GetAudioFrame(aBuf);
    }

    /**
     * These values are overwritten by exceMateData when it parses a size and by GetVideoFormat,
     * which re-reads the size from the player.
     */
    public void setVideoWidthHeight(int w, int h){
        width = w;
        height = h;
    }

    public int getVideoStreamType(){
        return mPlayer.getVideoType();
    }


    @Override
    public MediaFormat GetVideoFormat() {
        if(sps == null || pps == null){
            return null;
        }

        int[] size = new int[2];
        mPlayer.GetVideoFrameSize( size );

        width = size[0];
        height = size[1];

        CvrLog.d(TAG, "Video Type "+mPlayer.getVideoType() +" W/H " + width +"/"+height);
        switch (mPlayer.getVideoType()) {
            case 2:
                if(sps == null || pps == null){
                    return null;
                }

                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                format.setString("KEY_MIME", MediaFormat.MIMETYPE_VIDEO_AVC);
                format.setByteBuffer("csd-0",ByteBuffer.wrap(sps,0,sps.length));
                format.setByteBuffer("csd-1",ByteBuffer.wrap(pps,0,pps.length));
                mVideoMediaFormat = format;
                break;
            case 3:
                if (vps == null || sps == null || pps == null){
                    return null;
                }

                MediaFormat hevcFormat = MediaFormat.createVideoFormat("video/hevc",width,height);
                hevcFormat.setString("KEY_MIME", "video/hevc");
                // HEVC expects VPS, SPS and PPS concatenated in csd-0
                ByteBuffer byteBuffer = ByteBuffer.allocate(vps.length + sps.length + pps.length);
                byteBuffer.put(vps,0,vps.length);
                byteBuffer.put(sps,0,sps.length);
                byteBuffer.put(pps,0,pps.length);
                byteBuffer.flip();
                hevcFormat.setByteBuffer("csd-0",byteBuffer);

                mVideoMediaFormat = hevcFormat;
                break;
            default:
                return null;
        }

        // A very high operating rate asks the codec for maximum throughput. On hardware whose name
        // contains "qcom", the raw key is also set, which covers API levels below M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mVideoMediaFormat.setInteger(MediaFormat.KEY_OPERATING_RATE, Short.MAX_VALUE);
        }
        if (Build.HARDWARE.contains("qcom")) {
            mVideoMediaFormat.setInteger("operating-rate", Short.MAX_VALUE);
        }
        return mVideoMediaFormat;
    }
    
    @Override
    public MediaFormat GetAudioFormat() {
        mAudioMediaFormat = new MediaFormat();
        mAudioMediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        
        mAudioMediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
        mAudioMediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
        mAudioMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        
        mAudioMediaFormat.setInteger(MediaFormat.KEY_IS_ADTS, 0);
        mAudioMediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        
        byte[] data = new byte[]{(byte)0x12, (byte)0x12}; // Code for AAC-LC 44100 2CH
        ByteBuffer csd_0 = ByteBuffer.wrap(data);
        mAudioMediaFormat.setByteBuffer("csd-0", csd_0);
        return mAudioMediaFormat;
    }
    
    @Override
    public long GetVideoSampleTime() {
        // No timestamps are produced by this source.
        return 0;
    }
    
    @Override
    public boolean DispatchGenericMotionEvent(MotionEvent event){
        if (mPlayer != null) {
            return mPlayer.dispatchGenericMotionEvent(event);
        }
        return false;
    }
    
    @Override
    public boolean DispatchKeyEvent(KeyEvent keyEvent){
        if (mPlayer != null) {
            return mPlayer.dispatchKeyEvent(keyEvent);
        }
        return false;
    }
    
    @Override
    public boolean DispatchTouchEvent(MotionEvent ev){
        if (mPlayer != null) {
            return mPlayer.dispatchTouchEvent(ev);
        }
        return false;
    }

    public void setMsgNotifyListenner(CVRMsgNotify listenner){
        CvrNotify.SetMsgNotifyListenner(listenner);
    }

    public String getServerAddress(){
        // Returns the host before the first ':'; for example, "host:8003" gives "host".
        return appNotify.getServerAddress().split(":")[0];
    }

    // Desktop index is the server port's offset from 8001
    public int getConnecDesktop() {
        // For example, "host:8003" gives port 8003 and desktop 2. A missing port throws
        // ArrayIndexOutOfBoundsException, and a non-numeric one throws NumberFormatException.
        String portStr = appNotify.getServerAddress().split(":")[1];
        int port = Integer.parseInt(portStr);
        return port - 8001;
    }

    @Override
    public void setDecodeStatus(int status){
        mPlayer.setDecodeStatus(status);
    }

    public void addSubChannel(SubChannel subChannel){
        // The channel is connected on a later positive video read if auto-connect is on, and
        // disconnected and removed by stop.
        subChannelList.add(subChannel);
    }

    /**
     * A setter despite its name: it turns on connecting registered sub-channels from the video
     * read path.
     */
    public void isAutoConntionSubChannel(boolean isConntion){
        isAutoConntionSubChannel = isConntion;
    }

    public void exceMateData(byte[] buff,int bufLen){
           // Parses only while both sps and pps are null, so once either has been stored no later
           // frame is parsed. bufLen is not passed to the parser.
           if( mPlayer != null && sps == null && pps == null){
                int[] t_size = new int[2];
                byte[] t_vps = new byte[1024];
                byte[] t_sps = new byte[1024];
                byte[] t_pps = new byte[1024];
                int[] t_vps_sps_pps_lens = new int[3];

                // The parser fills the three temp buffers (1024 bytes each), their lengths in
                // t_vps_sps_pps_lens[0..2] and the frame size in t_size. Types other than 2 and 3
                // leave everything untouched.
                switch (mPlayer.getVideoType()){
                    case 2:
                        CvrRender.parserVideoData(2,buff,t_size,t_vps,t_sps,t_pps,t_vps_sps_pps_lens);
                        break;
                    case 3:
                        CvrRender.parserVideoData(3,buff,t_size,t_vps,t_sps,t_pps,t_vps_sps_pps_lens);
                        break;
                    default:
                        return;
                }
                    // Only positive lengths are copied, each into an exact-length array, so the
                    // csd buffers hold just the parameter-set bytes.
                    if(t_vps_sps_pps_lens[0] > 0){
                        vps = new byte[t_vps_sps_pps_lens[0]];
                        System.arraycopy(t_vps,0,vps,0,t_vps_sps_pps_lens[0]);
                    }

                    if(t_vps_sps_pps_lens[1] > 0){
                        sps = new byte[t_vps_sps_pps_lens[1]];
                        System.arraycopy(t_sps,0,sps,0,t_vps_sps_pps_lens[1]);
                    }

                    if(t_vps_sps_pps_lens[2] > 0){
                        pps = new byte[t_vps_sps_pps_lens[2]];
                        System.arraycopy(t_pps,0,pps,0,t_vps_sps_pps_lens[2]);
                    }

                    // A zero dimension from the parser keeps the previous width or height.
                    if(t_size[0] > 0){
                        width = t_size[0];
                    }

                    if(t_size[1] > 0){
                        height = t_size[1];
                    }

           }
    }

    public void audioPlayEnable(boolean isPlay){
        // Acts on the existing native instance, not through mPlayer.
        if(isPlay){
            CyberNative.getExistInstance().audioPlay();
        }else{
            CyberNative.getExistInstance().audioPause();
        }
    }
    
}
