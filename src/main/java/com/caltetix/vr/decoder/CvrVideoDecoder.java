/*
 * Decodes video frames pulled from a DataSourceBase with MediaCodec onto a Surface built from the
 * caller's SurfaceTexture, and hands each decoded frame with its per-frame private data to
 * CvrRender. The input thread reads frames and sets up the codec when a non-empty frame arrives
 * and it is not yet set up. It strips an optional header holding private data and queues the rest
 * with the input frame count as presentation time. Output is drained by a separate thread, or from
 * the input thread after each queued frame when HaiSi or danxiancheng is set. The drain maps the
 * returned timestamp back to one of 20 private-data slots, stamps timing values into it and passes
 * it to CvrRender under its render lock; SetSurfaceTexture must precede start, and stop ends the
 * threads before releasing the codec.
 */
package com.caltetix.vr.decoder;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.view.Surface;

import com.caltetix.vr.CvrLog;
import com.caltetix.vr.dsource.DataSourceBase;
import com.caltetix.vr.render.CvrRender;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The worker threads share InFrameCount, OutFrameCount, the private-data slots and the two time
 * maps, so the input frame count used as presentation time is what ties a decoded frame back to
 * its data.
 */
@Deprecated
public class CvrVideoDecoder implements SurfaceTexture.OnFrameAvailableListener{
	private static final String TAG = "CVR:VDec";

	private DataSourceBase mDataSource;
	/**
	 * Twenty slots of 1024 bytes, made in the constructor; inject writes slot InFrameCount % 20
	 * and the drain reads slot OutFrameCount % 20, so a frame's data is overwritten once 20 later
	 * frames have been read.
	 */
	private byte[][] PrivdataBuf;
	/**
	 * Header bytes before the private data: 5 when a private-data block is present, 0 otherwise;
	 * PrivdataSize is their sum with PrivdataDlen, the offset where codec payload starts.
	 */
	private int PrivdataHlen = 0;
	private int PrivdataDlen = 0;
	private int PrivdataSize = 0;
	private Bundle bundleObj;

	protected MediaCodec mDecoder;
	private ByteBuffer[] mInputBuffers;
	private ByteBuffer[] mOutputBuffers;
	protected MediaFormat mFormat;
	private Thread mInputThread = null;
	private Thread mOutputThread = null;
	protected SurfaceTexture mSurfaceTexture = null;
	private Surface mSurface = null;
	/**
	 * Set only by stop; every worker loop tests it.
	 */
	private volatile Boolean mThreadExit = false;
	/**
	 * Presentation time given to the buffer queued by injectSpcialFrame.
	 */
	private long SpecialFrameTimestamp = 12345;
	private int outPosefIndex = 0;
	private int InFrameCount = 0;
	private int OutFrameCount = 0;
	/**
	 * Keyed by input frame count; mTimeMap holds the wall-clock ms and mDecodeTimeMap the native
	 * seconds at queueing, and addDaleyQuota removes both when the frame comes out, so concurrent
	 * maps are used across the reader and drain threads.
	 */
	private Map<Integer,Long> mTimeMap = new ConcurrentHashMap<Integer, Long>();
	private Map<Integer,Double> mDecodeTimeMap = new ConcurrentHashMap<>();

	/**
	 * Volatile because the output thread polls it before it touches mDecoder.
	 */
	private volatile boolean isInitMediaCode = false;
	/**
	 * Receive rate in kbit/s, updated by the reader about once a second and copied into private
	 * data by addDaleyQuota.
	 */
	private long recvRate = 0;

	private class LooperThead extends Thread{
		@Override
		public void run() {
			while(!mThreadExit){
				// stop sets mThreadExit before quitting this looper, so when Looper.loop returns
				// the while test ends the thread; the handler only logs.
				Looper.prepare();
				mHandler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						CvrLog.d(TAG, "Looper message");
					}
				};
				Looper.loop();
			}
		}
	}

	private class InputThread extends Thread {
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		/**
		 * Allocated once per thread and reused for every frame read.
		 */
		byte[] frameBuf = new byte[2 * 1024 * 1024];
		byte[] frameInfo = new byte[128];
		private long frameStartTime;
		private long frameEndTime;
		private final int FRAME_SPACE = 0;

		@Override
		public void run() {
			CvrLog.i(TAG, "Thread start");
			long TimeLast = 0;
			long FrameNum = 0;
			long recvSize = 0;
			long mCashTime = System.currentTimeMillis();
			while (!mThreadExit) {
				long TimeNow;

				frameStartTime = System.currentTimeMillis();
				// size[0] is the frame length; zero or less means nothing was ready, so the thread
				// sleeps 1 ms.
				int[] size = mDataSource.GetVideoFrame(frameBuf, frameInfo);
				if (size[0] > 0) {

					// If GetVideoFormat has no format yet the flag stays false, this frame is not
					// queued but is still counted, and the next frame tries again.
					if(!isInitMediaCode){
						initMediaCode();
					}

					// Without an output thread (HaiSi or danxiancheng), one drain is attempted
					// after each frame queued.
					if (isInitMediaCode && inject(frameBuf, size[0])) {
						if( HaiSi || danxiancheng ){
							output();
						}
					}

					InFrameCount++;

					FrameNum++;
					TimeNow = System.currentTimeMillis();
					recvSize += size[0];

					// Once a second logs the fps and recomputes recvRate with integer division
					// over whole seconds: 1,280,000 bytes over 1500 ms gives 10,240,000 / 1024 / 1
					// = 10000. TimeLast starts at 0, so the first rate is near zero.
					if (TimeNow - TimeLast > 1000) {
						CvrLog.i(TAG, "Decoder input fps " + FrameNum);
						FrameNum = 0;

						recvRate = recvSize * 8 / 1024 / ((TimeNow - TimeLast) / 1000);
						recvSize = 0;
						TimeLast = TimeNow;
					}
				} else {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// After 20 s since mCashTime the reader pauses for 10 s, reading no frames, then
				// restarts the count.
				if (System.currentTimeMillis() - mCashTime >= 20 * 1000) {
					try {
						Thread.sleep(10 * 1000);
						mCashTime = System.currentTimeMillis();
					} catch (Exception e) {
					}
				}
			}
		}

		/**
		 * Queues the fixed 11-byte buffer with SpecialFrameTimestamp, retrying with a 1 ms dequeue
		 * timeout until an input buffer is free.
		 */
		private synchronized void injectSpcialFrame() {
			int inputBufferIndex;
			byte[] sp_end_hw = {
					0x00, 0x00, 0x01,
					0x61, (byte) 0xE0, 0x22, 0x13,
					(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
			};

			do {
				inputBufferIndex = mDecoder.dequeueInputBuffer(1000);
				if (inputBufferIndex >= 0) {
					mInputBuffers[inputBufferIndex].clear();
					mInputBuffers[inputBufferIndex].put(sp_end_hw, 0, sp_end_hw.length);
					mDecoder.queueInputBuffer(inputBufferIndex, 0, sp_end_hw.length,
							SpecialFrameTimestamp, 0);
					CvrLog.d(TAG, "input sp frame, time:" + System.currentTimeMillis());
				}
			} while (inputBufferIndex < 0);
		}

		/**
		 * Requires a 00 00 00 01 start code. If byte 4 is 0x1A and bytes 5, 6 and 8 match, a
		 * little-endian length at bytes 9..12 plus 4 is copied from offset 5 into the slot, and
		 * the codec gets the rest: length bytes 2C 01 00 00 give 300 + 4 = 304, PrivdataSize 309,
		 * and a 10,000-byte frame queues 9,691 bytes.
		 */
		private boolean inject(byte[] b, int size) {
			long timeoutUs = 1000;
			CvrLog.d(TAG, "inject " + InFrameCount);
			int posefIndex = InFrameCount % 20;

			if ((b[0] == 0x00 && b[1] == 0x00 && b[2] == 0x00 && b[3] == 0x01)
					&& (b[4] == 0x1A)) {
				if (b[5] == (byte) 0x56 && b[6] == (byte) 0x52
						&& b[8] == (byte) 0x48) {

					int dataLen = ((b[9] & 0x000000ff))
							| ((b[10] << 8) & (0x0000ff00))
							| ((b[11] << 16) & (0x00ff0000))
							| ((b[12] << 24) & (0xff000000));
					dataLen += 4;
					// A negative value (top bit set), one beyond the 1024-byte slot or one beyond
					// the bytes after the 5-byte header is rejected; returning false skips both
					// queueing and the drain.
					if (dataLen < 0 || dataLen > PrivdataBuf[posefIndex].length
							|| dataLen > size - 5) {
						CvrLog.e(TAG, "Invalid private data length " + dataLen);
						return false;
					}
					PrivdataHlen = 5;
					PrivdataDlen = dataLen;
					CvrLog.v(TAG, "PrivdataDlen " + PrivdataDlen);
					System.arraycopy(b, PrivdataHlen,
							PrivdataBuf[posefIndex], 0,
							PrivdataDlen);
				} else {
					CvrLog.e(TAG, "Is sw enc frame?");
				}
			} else if (b[0] == 0x00 && b[1] == 0x00 && b[2] == 0x00
					&& b[3] == 0x01) {
				// A start code without the 0x1A marker carries no private data, so the whole frame
				// goes to the codec.
				PrivdataDlen = 0;
				PrivdataHlen = 0;
				CvrLog.d(TAG, "Is 2d mode");
			} else {
				CvrLog.e(TAG, "Incomplete h264 frame!!!");
				return false;
			}

			PrivdataSize = PrivdataHlen + PrivdataDlen;

			int inputBufferIndex;
			CvrLog.d(TAG, "Add Frame data");
			do {
				inputBufferIndex = mDecoder.dequeueInputBuffer(timeoutUs);
				if (inputBufferIndex >= 0) {
					mInputBuffers[inputBufferIndex].clear();
					mInputBuffers[inputBufferIndex].put(b, PrivdataSize, size - PrivdataSize);

					long presentationTimeUs = mDataSource.GetVideoSampleTime();
					// The value queued is the input frame count, which the drain reads back to
					// find the map entries and slot.
					presentationTimeUs = InFrameCount;
					CvrLog.i(TAG, "input frame timestamp " + presentationTimeUs
							+ ", Frame size: " + (size - PrivdataSize));

					// Recorded before queueing so the drain can measure queue-to-output delay.
					mTimeMap.put(InFrameCount,System.currentTimeMillis());
					mDecodeTimeMap.put(InFrameCount,CvrRender.getNativeTimeSeconds());

					mDecoder.queueInputBuffer(inputBufferIndex, 0, size
							- PrivdataSize, presentationTimeUs, 0);
					CvrLog.d(TAG, "Input frame " + InFrameCount + " size: " + size);
					return true;
				} else {
					// No free input buffer within 1 ms: sleep and retry until one frees or stop is
					// called.
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} while (inputBufferIndex < 0 && !mThreadExit);
			CvrLog.d(TAG, "Add Frame data complate!");
			return true;
		}

		/**
		 * Waits up to 10 ms for a decoded frame, then drains any others without waiting, rendering
		 * each older one directly so only the newest takes the pose path. Returns false on
		 * INFO_TRY_AGAIN_LATER; other negative codes loop again.
		 */
		private boolean output() {
			int outputBufferIndex;
			if (mThreadExit) {
				CvrLog.e(TAG, "mediacodec had stop stop output");
				return false;
			}
			while (!mThreadExit) {
				outputBufferIndex = mDecoder.dequeueOutputBuffer(info, 10000);
				if (outputBufferIndex >= 0) {

					int indx = outputBufferIndex;
					OutFrameCount = (int) info.presentationTimeUs;

					while ((outputBufferIndex = mDecoder.dequeueOutputBuffer(info, 0)) >= 0) {
						mDecoder.releaseOutputBuffer(indx, true);
						indx = outputBufferIndex;
						OutFrameCount = (int) info.presentationTimeUs;
					}
					outputBufferIndex = indx;

                    // With no native render handle the frame is rendered straight to the surface
                    // with no private data.
                    if(CvrRender.NativeHandle == 0){
                        CvrLog.i(TAG, "Output frame " + OutFrameCount+" time:"+System.currentTimeMillis());
                        mDecoder.releaseOutputBuffer(outputBufferIndex, true);
                        return true;
                    }
					CvrLog.d(TAG, "Output frame " + OutFrameCount);
					// Spins until renderLock(1) returns 0; the lock is held across setPoseState
					// and released with renderLock(0) before onFrameAvailable.
					int st = CvrRender.renderLock(1);
					while (st != 0) {
						CvrLog.d(TAG, "releaseOutputBuffer ( " + outputBufferIndex + ", false )");
						st = CvrRender.renderLock(1);
					}

					// Same slot inject filled, since the timestamp is the input count: frame 47
					// uses slot 7 on both sides.
					outPosefIndex = OutFrameCount % 20;
					// The long overload renders the buffer with OutFrameCount passed as its render
					// timestamp.
					mDecoder.releaseOutputBuffer(outputBufferIndex, OutFrameCount);

					byte[] dataBuf = PrivdataBuf[outPosefIndex];
					addDaleyQuota(dataBuf);
					CvrRender.setPoseState(OutFrameCount, dataBuf,
							PrivdataDlen);
					CvrRender.renderLock(0);

					CvrRender.onFrameAvailable(CvrRender.NativeHandle, null,
							dataBuf, PrivdataDlen, OutFrameCount);

					CvrLog.i(TAG, "OnFrameAvailable " + OutFrameCount);
					return true;
				} else {
					CvrLog.e(TAG, "mediacodec outputerror outputBufferIndex:" + outputBufferIndex);
					// No frame within 10 ms: the codec may need more input first, so the next
					// frame is read before trying again.
					if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
						return false;
					}
				}
			}
			return true;
		}
	}

	private boolean danxiancheng = false;

	private class OutputThread extends Thread {
		long timeoutUs = 1000;
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		@Override
		public void run() {
			// Polls every 5 ms until the codec is set up, since mDecoder is null before that.
			while (!mThreadExit ) {
				if(isInitMediaCode){
					break;
				}else{
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
					}
				}
			}

			long TimeLast = 0;
			long FrameNum = 0;

			long decodeLastOutTime = System.currentTimeMillis();
			while (!mThreadExit) {
				int outputBufferIndex;
				outputBufferIndex = mDecoder.dequeueOutputBuffer(info, timeoutUs);
				if (outputBufferIndex >= 0) {
					CvrLog.d(TAG,"Decode Out frame space time "+ (System.currentTimeMillis() - decodeLastOutTime) + " ms");
					 decodeLastOutTime = System.currentTimeMillis();

					OutFrameCount = (int)info.presentationTimeUs;

					if(CvrRender.NativeHandle == 0){
						CvrLog.d(TAG, "Output frame " + OutFrameCount+" time:"+System.currentTimeMillis());
						mDecoder.releaseOutputBuffer(outputBufferIndex, true);
						continue;
					}
					CvrLog.d(TAG, "Output frame " + OutFrameCount);

					// Unlike output, a busy render lock is not waited on: the frame is dropped
					// unrendered.
					int st = CvrRender.renderLock(1);
					if (st != 0) {
						mDecoder.releaseOutputBuffer(outputBufferIndex, false);
						continue;
					}
					FrameNum++;
					long TimeNow = System.currentTimeMillis();
					if (TimeNow - TimeLast > 1000) {
						CvrLog.d(TAG, "Decoder output fps " + FrameNum);
						FrameNum = 0;
						TimeLast = TimeNow;
					}

					outPosefIndex = OutFrameCount % 20;

					// The timestamped release needs API 21; older devices render without a
					// timestamp.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						mDecoder.releaseOutputBuffer(outputBufferIndex, OutFrameCount);
					} else {
						mDecoder.releaseOutputBuffer(outputBufferIndex, true);
					}

					byte[] dataBuf = PrivdataBuf[outPosefIndex];
					addDaleyQuota(dataBuf);
					CvrRender.setPoseState(OutFrameCount, dataBuf,
							PrivdataDlen);
					CvrRender.renderLock(0);
					CvrRender.onFrameAvailable(CvrRender.NativeHandle, null,
							dataBuf, PrivdataDlen, OutFrameCount);
				}
			}
		}
	}

	/**
	 * Looks up and removes the frame's map entries and logs the delay. Only when a queue time
	 * exists does it write two little-endian doubles at byte 160 (decode start and now, in native
	 * seconds) and recvRate at byte 264; these offsets fit the 1024-byte buffers. deCoderData
	 * records no decode start, so the current time is used for both.
	 */
	private void addDaleyQuota(byte[] dataBuf) {
		long delta = 0;
		Long t = mTimeMap.get(OutFrameCount);
		Double decodeStartTime = mDecodeTimeMap.get(OutFrameCount);
		if (t != null) {
			delta = System.currentTimeMillis() - t;
			mTimeMap.remove(OutFrameCount);
			mDecodeTimeMap.remove(OutFrameCount);
		}
		CvrLog.i(TAG, "Output frame " + OutFrameCount
				+ " ........................... " + delta + " ms");
		if (t != null) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(16);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			if(decodeStartTime == null){
				decodeStartTime = CvrRender.getNativeTimeSeconds();
			}
			byteBuffer.putDouble(decodeStartTime);
			byteBuffer.putDouble(CvrRender.getNativeTimeSeconds());
			System.arraycopy(byteBuffer.array(), 0, dataBuf, 160, 16);

			ByteBuffer recvRateBuffer = ByteBuffer.allocate(8);
			recvRateBuffer.order(ByteOrder.LITTLE_ENDIAN);
			recvRateBuffer.putDouble(recvRate);
			System.arraycopy(recvRateBuffer.array(), 0, dataBuf, 264, 8);
		}
	}

	// Single-thread variant: reads, decodes and renders each frame in turn
	private class StreamThread extends Thread {
		/**
		 * Allocates a new 10 MiB buffer each pass; InFrameCount wraps at 12000, so timestamps stay
		 * in 0..11999, and a frame read skips the sleep via continue.
		 */
		@Override
		public void run() {
			long TimeLast = 0;
			long FrameNum = 0;
			long recvSize = 0;
			long mCashTime = System.currentTimeMillis();
			while (!mThreadExit) {
				long TimeNow;

				byte[] frameBuf = new byte[10 * 1024 * 1024];
				byte[] frameInfo = new byte[128];
				int[] size = mDataSource.GetVideoFrame(frameBuf, frameInfo);
				if (size[0] > 0) {

					if(!isInitMediaCode){
						initMediaCode();
					}

					if (isInitMediaCode) {
						deCoderData(frameBuf, size[0]);
					}

					InFrameCount++;
					if (InFrameCount >= 12000) {
						InFrameCount = 0;
					}

					FrameNum++;
					TimeNow = System.currentTimeMillis();
					recvSize += size[0];

					if (TimeNow - TimeLast > 1000) {
						CvrLog.i(TAG, "Decoder input fps " + FrameNum);
						FrameNum = 0;

						recvRate = recvSize * 8 / 1024 / ((TimeNow - TimeLast) / 1000);
						recvSize = 0;
						TimeLast = TimeNow;
					}
					continue;
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
			}
		}

		/**
		 * Parses the same header, but into a 1024-byte array local to this call. It then waits for
		 * an input buffer without a limit and for output 100 ms per attempt, retrying only on
		 * format or buffer changes. It returns after the first real buffer or a timeout, handing
		 * CvrRender the header parsed in this call.
		 */
		private void deCoderData(byte[] b, int size) {
			long timeoutUs = 1000;
			byte[] headerByte = new byte[1024];

			if ((b[0] == 0x00 && b[1] == 0x00 && b[2] == 0x00 && b[3] == 0x01)
					&& (b[4] == 0x1A)) {
				if (b[5] == (byte) 0x56 && b[6] == (byte) 0x52
						&& b[8] == (byte) 0x48) {

					int dataLen = ((b[9] & 0x000000ff))
							| ((b[10] << 8) & (0x0000ff00))
							| ((b[11] << 16) & (0x00ff0000))
							| ((b[12] << 24) & (0xff000000));
					dataLen += 4;
					if (dataLen < 0 || dataLen > headerByte.length
							|| dataLen > size - 5) {
						CvrLog.e(TAG, "Invalid private data length " + dataLen);
						return;
					}
					PrivdataHlen = 5;
					PrivdataDlen = dataLen;
					CvrLog.v(TAG, "PrivdataDlen " + PrivdataDlen);
					System.arraycopy(b, PrivdataHlen,
							headerByte, 0,
							PrivdataDlen);
				} else {
					CvrLog.e(TAG, "Is sw enc frame?");
				}
			} else if (b[0] == 0x00 && b[1] == 0x00 && b[2] == 0x00
					&& b[3] == 0x01) {
				PrivdataDlen = 0;
				PrivdataHlen = 0;
				CvrLog.d(TAG, "Is 2d mode");
			} else {
				CvrLog.e(TAG, "Incomplete h264 frame!!!");
				return;
			}

			PrivdataSize = PrivdataHlen + PrivdataDlen;

			int inBufferId;
			for (inBufferId = mDecoder.dequeueInputBuffer(timeoutUs); inBufferId < 0;
					inBufferId = mDecoder.dequeueInputBuffer(timeoutUs)) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
			}
			if (inBufferId >= 0) {
				ByteBuffer inputBuffer = mDecoder.getInputBuffer(inBufferId);
				// Uses getInputBuffer rather than the cached array.
				inputBuffer.put(b, PrivdataSize, size - PrivdataSize);
				mTimeMap.put(InFrameCount, System.currentTimeMillis());
				mDecoder.queueInputBuffer(inBufferId, 0, size - PrivdataSize,
						InFrameCount, 0);
				CvrLog.d(TAG, "input frame timestamp " + InFrameCount
						+ ", Frame size: " + (size - PrivdataSize));
			}

			int outBufferId;
			do {
				MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
				outBufferId = mDecoder.dequeueOutputBuffer(bufferInfo, 100000);
				long outFramCount = bufferInfo.presentationTimeUs;
				CvrLog.d(TAG, "Output frame timestamp " + outFramCount + "    " + outBufferId + " ...................");
				if (outBufferId >= 0) {
					if (CvrRender.NativeHandle == 0) {
						mDecoder.releaseOutputBuffer(outBufferId, true);
					} else {
						int st = CvrRender.renderLock(1);
						if (st == 0) {
							mDecoder.releaseOutputBuffer(outBufferId, outFramCount);
							byte[] dataBuf = headerByte;
							addDaleyQuota(dataBuf);
							CvrRender.setPoseState((int) outFramCount, dataBuf,
									PrivdataDlen);
							CvrRender.renderLock(0);
							CvrRender.onFrameAvailable(CvrRender.NativeHandle, null,
									dataBuf, PrivdataDlen, (int) outFramCount);
						} else {
							mDecoder.releaseOutputBuffer(outBufferId, false);
						}
					}
					return;
				}
			} while (outBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
					|| outBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED);
		}
	}

	private static boolean HaiSi = false;

	/**
	 * The looper thread starts here, so mHandler is set asynchronously.
	 */
	public CvrVideoDecoder(DataSourceBase source) {
		mDataSource = source;
		PrivdataBuf = new byte[20][1024];
		bundleObj = new Bundle();
		LooperThead mLooperThead = new LooperThead();
		mLooperThead.start();
	}

	public void SetSurfaceTexture(SurfaceTexture st) {
		mSurfaceTexture = st;
	}

	public void SetSurface(Surface sf) {
		mSurface = sf;
	}

	/**
	 * Open input/output threads.
	 */
	public void start(int nStreamWidth, int nStreamHeight) {
		// A Surface from SetSurface alone is not enough: initMediaCode builds its own Surface from
		// the texture.
		if (mSurfaceTexture == null) {
			CvrLog.e(TAG, "Please set SurfaceTexture or Surface.");
			return;
		}

		try{
			// Any exception leaves HaiSi false; being static, once set it stays set for later
			// instances.
			String hardware = SystemProperties.get("ro.hardware");
			CvrLog.i(TAG, "My ro.hardware:" + hardware);
			if(hardware != null && hardware.contains("kirin980")){
				HaiSi = true;
			}
		}catch(Exception e){
			CvrLog.e(TAG, "My ro.hardware error:" + e.getMessage());
		}

		// The output thread is always created but may never start; joining an unstarted thread in
		// stop returns at once.
		mInputThread = new InputThread();
		mOutputThread = new OutputThread();
		mInputThread.setName("CVR:VDecIn");
		mOutputThread.setName("CVR:VDecOut");

		// Start input thread
		mInputThread.setPriority(Thread.NORM_PRIORITY + 2);
		mInputThread.start();

		// Start output thread unless output is drained from the input thread
		if( !HaiSi && !danxiancheng){
			mOutputThread.start();
		}
	}

	private Thread mStreamThream = null;


	/**
	 * 1.Open media code stream
	 * 2.Get video frame/resolution
	 */
	@SuppressLint("WrongConstant")
	private void initMediaCode() {
		// A null format returns with isInitMediaCode false, so the caller retries on a later
		// frame.
		mFormat = mDataSource.GetVideoFormat();

		if (mFormat == null) {
			return;
		}

		// MediaCodec setup
		try {
			mDecoder = MediaCodec.createDecoderByType(mFormat.getString(MediaFormat.KEY_MIME));
		} catch (IOException e) {
			e.printStackTrace();
			// As with no format: isInitMediaCode stays false and the next frame tries again.
			return;
		}


		// Extra format keys are set for hardware-name matches before configure, so they reach the
		// codec.
		if(Build.HARDWARE.contains("qcom")){
			CvrLog.e(TAG, "QCOM, Set Max frame rate.");
			mFormat.setInteger("operating-rate", Short.MAX_VALUE);
		}else if(HaiSi){
			CvrLog.i(TAG, "== HUAWEI ==");
			String cloudPcSceneReq = "vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-req";
			String cloudPcSceneRdy = "vendor.hisi-ext-video-dec-avc.video-scene-for-cloud-pc-rdy";
			mFormat.setInteger(cloudPcSceneReq, 1);
			mFormat.setInteger(cloudPcSceneRdy, -1);
		}

		// The stream size goes to the renderer and the texture's buffer size before the Surface is
		// made from it.
		int width = mFormat.getInteger(MediaFormat.KEY_WIDTH);
		int height = mFormat.getInteger(MediaFormat.KEY_HEIGHT);
		CvrRender.setVideoFrameSize(width, height);
		mSurfaceTexture.setDefaultBufferSize(width, height);
		mSurface = new Surface(mSurfaceTexture);

		// One manufacturer match passes flags 2 to configure, others 0; @SuppressLint covers the
		// literal.
		if (android.os.Build.MANUFACTURER.toUpperCase().contains("Hisilicon".toUpperCase())) {
			mDecoder.configure(mFormat, mSurface, null, 2);
		} else {
			mDecoder.configure(mFormat, mSurface, null, 0);
		}
		mDecoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
		mDecoder.start();
		// Cached legacy buffer arrays used by inject and injectSpcialFrame.
		mInputBuffers = mDecoder.getInputBuffers();
		mOutputBuffers = mDecoder.getOutputBuffers();

		// Set last, so the output thread sees true only after start and the buffers are cached.
		isInitMediaCode = true;
	}

	/**
	 * Stop input/output threads.
	 */
	public void stop() {
		mThreadExit = true;
		// The short sleep lets the loops see mThreadExit before the threads are interrupted; the
		// codec is stopped and released once they have ended.
		try {
			Thread.sleep(50);
			if (null != mInputThread) {
				mInputThread.interrupt();
				mInputThread.join();
			}
			if (null != mOutputThread) {
				mOutputThread.interrupt();
				mOutputThread.join();
			}
		} catch (Exception e) {
			CvrLog.e(TAG, e.getLocalizedMessage());
		}
		// The codec exists only if initMediaCode got past createDecoderByType.
		if (null != mDecoder) {
			mDecoder.stop();
			mDecoder.release();
		}
		if (isInitMediaCode) {
			// The Surface that initMediaCode made for the codec.
			mSurface.release();
		}
		// Quitting the looper lets LooperThead exit, as mThreadExit is already true.
		if (null != mHandler) {
			mHandler.getLooper().quit();
		}
	}

	private Handler mHandler ;

	// OnFrameAvailableListener.onFrameAvailable
	public void onFrameAvailable(SurfaceTexture st) {
		// Only counts calls and logs the count about once a second; the codec and renderer are not
		// touched. ttTimeLast starts at 0, so the first call logs.
		CvrLog.v(TAG, "1 onFrameAvailable start " + st.getTimestamp() + "," + outPosefIndex);

		ttFrameNum++;
		ttTimeNow = System.currentTimeMillis();
		if (ttTimeNow - ttTimeLast > 1000) {
			CvrLog.d(TAG, "onFrameAvailable fps " + ttFrameNum);
			ttFrameNum = 0;
			ttTimeLast = ttTimeNow;
		}

		CvrLog.v(TAG, "1 onFrameAvailable end");
	}

	private long ttTimeLast = 0;
	private long ttTimeNow = 0;
	private long ttFrameNum = 0;
}
