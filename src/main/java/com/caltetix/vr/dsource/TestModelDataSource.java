/*
 * Connects to a native test source at a given address and delivers H.264 video and AAC audio from
 * it, with the audio header removed. Connection failure and startup completion are reported to the
 * app through CvrNotify. The video resolution is unknown until a frame arrives: GetVideoFrame
 * parses the first frame's header and caches width and height. GetVideoFormat returns null until
 * that happens, so callers must pull at least one video frame before building a decoder format.
 * mStarted, set only by a successful open, gates all native reads.
 */
package com.caltetix.vr.dsource;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.caltetix.vr.CvrLog;
import com.caltetix.vr.render.CvrNotify;
import com.caltetix.vr.render.CvrRender;

import java.nio.ByteBuffer;

@Deprecated
public class TestModelDataSource extends DataSourceBase {
	static {
		System.loadLibrary("CvrTestEnv");  //加载本地共享库
	}

	private static native int NativeOpen(String DstIp);
	private static native void NativeClose();
	private static native void NativeStart();
	private static native int[] NativeGetVideoFrame(byte[] Buf, byte[] frameBuf);
	private static native int NativeGetAudioFrame(byte[] Buf);

	/**
	 * Fixed codec setup bytes that GetVideoFormat hands to the decoder as csd-0 and csd-1,
	 * whatever the stream contains.
	 */
	private byte[] DummySPS = new byte[] { 0x00, 0x00, 0x00, 0x01, 0x67, 0x64, 0x00, 0x20, (byte) 0xAC, 0x2B, 0x40, 0x20, 0x02, 0x0D,
			(byte) 0x80, (byte) 0x88, 0x00, 0x00, 0x1F, 0x40, 0x00, 0x0E, (byte) 0xA6, 0x04, 0x7A, 0x55};
	private byte[] DummyPPS = new byte[] { 0x00, 0x00, 0x00, 0x01, 0x68, (byte) 0xEE, 0x3C, (byte) 0xB0};
	/**
	 * Both at -1 means no frame header has been parsed yet.
	 */
	private int width=-1;
	private int height=-1;

	private byte[] mAudioBuf = new byte[16384];
	private boolean mStarted = false;

	// sends status notifications to the app
	private CvrNotify notify = new CvrNotify();

	@Override
	public Boolean open(String DstIP) {
		if (mStarted)
			return true;

		if (NativeOpen(DstIP) != 0) {

			// report the network error to the app
			String tips = "无法连接 "+ DstIP;
			// The message names the address that failed; mStarted stays false, so the next open
			// tries again.
			notify.sendSysStatusToAPP("networkException", tips, "000001");

			return false;
		}

		mStarted = true;

		return true;
	}

	@Override
	public void close() {
		if (mStarted) {
			mStarted = false;
			NativeClose();
		}
	}

	@Override
	public void start() {
		// start does not set mStarted, so frames flow only after a successful open.
		NativeStart();

		// tell the app that startup is done
		notify.sendAppStatusToAPP("appStartDone", "0", null);
	}

	@Override
	public void stop() {

		// stop is the same as close here, so a stopped source must be opened again before it
		// yields frames.
		close();
	}

	@Override
	public int[] GetVideoFrame(byte[] Buf, byte frameBuf[]) {

		int[] frameSizeInfoRet = {0, 0};

		if (!mStarted)
		{
			return frameSizeInfoRet;
		}

		frameSizeInfoRet = NativeGetVideoFrame(Buf, frameBuf);

			// read the resolution from the first frame's header
			if (width == -1 && height == -1) {
				int[] media_resolution = new int[2];
				// Runs on each pulled frame until one parse succeeds; after that the cached size
				// is kept for the rest of the session.
				boolean parserResultRet = CvrRender.parserVideoDataHeader(2,Buf,media_resolution);
				if (parserResultRet) {
					width=media_resolution[0];
					height=media_resolution[1];
				}
			}

		return frameSizeInfoRet;
	}

	@Override
	public int GetAudioFrame(byte[] Buf) {
		if (!mStarted)
			return 0;
		// Frames of 7 bytes or fewer are reported by raw size with nothing copied; a 57-byte frame
		// copies 50 bytes from offset 7.
		int size = NativeGetAudioFrame(mAudioBuf);
		if (size > 7) {
			// skip the 7-byte ADTS header
			size -= 7;
			System.arraycopy(mAudioBuf, 7, Buf, 0, size);
		}
		return size;
	}

	@Override
	public MediaFormat GetVideoFormat() {

		// null tells the caller that no frame has supplied a resolution yet.
		if (width == -1 && height == -1)
		{
			return null;
		}

		CvrLog.d("TestData", "Video Type 2 W/H " + width + "/" + height);

		MediaFormat mVideoMediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);
		mVideoMediaFormat.setString("KEY_MIME", "video/avc");
		mVideoMediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(DummySPS,0, DummySPS.length));
		mVideoMediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(DummyPPS,0, DummyPPS.length));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// From API 23 on, the operating rate is set to Short.MAX_VALUE so the decoder is asked
			// to run as fast as it can.
			mVideoMediaFormat.setInteger(MediaFormat.KEY_OPERATING_RATE, Short.MAX_VALUE);
		}

		return mVideoMediaFormat;
	}

	@Override
	public MediaFormat GetAudioFormat() {
		MediaFormat aformat = new MediaFormat();
		aformat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
		aformat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
		aformat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
		aformat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
		aformat.setInteger(MediaFormat.KEY_IS_ADTS, 0);
		aformat.setInteger(MediaFormat.KEY_AAC_PROFILE,
				MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		byte[] data = { 0x12, 0x12 };
		ByteBuffer csd0 = ByteBuffer.wrap(data);
		aformat.setByteBuffer("csd-0", csd0);
		return aformat;
	}

	@Override
	public long GetVideoSampleTime() {
		return 0;
	}

	@Override
	public boolean DispatchGenericMotionEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean DispatchKeyEvent(KeyEvent ev) {
		return false;
	}

	@Override
	public boolean DispatchTouchEvent(MotionEvent ev) {
		return false;
	}

}
