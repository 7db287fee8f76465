/*
 * Bridges a native UDP receiver on a numeric port into the DataSourceBase interface. open parses
 * the port and opens the native side, and start begins reception. mStarted is set only by a
 * successful open, so the frame getters return empty results until then. Video and audio come from
 * native code. The formats are fixed: 1920x1080 H.264 video and stereo 44.1 kHz AAC-LC audio
 * without ADTS headers.
 */
package com.caltetix.vr.dsource;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.nio.ByteBuffer;

@Deprecated
public class LocalUdp extends DataSourceBase {
	static {
		// Loaded once when the class is initialised, before any native method can run.
		System.loadLibrary("LocalUdp");
	}

	private static native int NativeOpen(int Port);
	private static native void NativeClose();
	private static native void NativeStart();
	private static native int[] NativeGetVideoFrame(byte[] Buf, byte[]frameBuf);
	private static native int NativeGetAudioFrame(byte[] Buf);

	/**
	 * Raw native audio frames land here first; only the part after the 7-byte header is copied to
	 * the caller.
	 */
	private byte[] mAudioBuf = new byte[16384];
	private boolean mStarted = false;

	@Override
	public Boolean open(String Param) {
		if (mStarted)
			return true;
		// A non-numeric Param makes Integer.parseInt throw before the native side is touched.
		int Port = Integer.parseInt(Param);
		// Any nonzero native result is a failure and leaves mStarted false, so a later open
		// retries.
		if ( NativeOpen(Port) != 0) {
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
		// Unlike open, this does not set mStarted, so frames flow only after open has succeeded.
		NativeStart();
	}

	@Override
	public void stop() {

	}

	@Override
	public int[] GetVideoFrame(byte[] Buf, byte[] frameBuf) {
		if (!mStarted) {
			int size[] = new int[2];
			size[0] = 0;
			size[1] = 0;
			return size;
		}
		return NativeGetVideoFrame(Buf,frameBuf);
	}

	@Override
	public int GetAudioFrame(byte[] Buf) {
		if (!mStarted)
			return 0;
		int size = NativeGetAudioFrame(mAudioBuf);
		// Frames of 7 bytes or fewer are reported by raw size with nothing copied; a 107-byte
		// frame copies 100 bytes from offset 7.
		if (size > 7) {
			// skip the 7-byte ADTS header
			size -= 7;
			System.arraycopy(mAudioBuf, 7, Buf, 0, size);
		}
		return size;
	}

	@Override
	public MediaFormat GetVideoFormat() {
		return MediaFormat.createVideoFormat("video/avc", 1920,
				1080);
	}

	@Override
	public MediaFormat GetAudioFormat() {
		MediaFormat aformat = new MediaFormat();
		aformat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
		aformat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
		aformat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
		aformat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
		aformat.setInteger(MediaFormat.KEY_IS_ADTS, 0);
		aformat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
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
