/*
 * Decodes a video stream on a background thread with an asynchronous MediaCodec that renders onto
 * the given SurfaceTexture. start() builds the buffer proxy and thread, and run() loops: it pulls
 * a frame, strips an optional frame-info header and tail, creates the codec from the data source's
 * format on the first usable frame, then queues each payload into a free input buffer. The
 * Callback fills mAvailableInputs, which the loop waits on, and hands decoded outputs to mQueue,
 * which earlier got a tag for each input keyed by frame count. stop() only signals; the decoder
 * thread releases the codec and surface itself. About once a second the gap between the last input
 * and the last output is reported to the data source.
 */
package com.caltetix.vr.decoder;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.Surface;

import com.caltetix.vr.CvrLog;
import com.caltetix.vr.dsource.DataSourceBase;
import com.caltetix.vr.dsource.MediaBufferProxy;
import com.caltetix.vr.render.CvrRender;
import com.caltetix.vr.utils.CvrSpecialFrameUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi")
public class CvrVideoDecoderExt implements Runnable {
	private static final String TAG = "CVR:VDecExt";
	private MediaCodec mMediaCode;
	private Surface mSurface;

	private DataSourceBase mDataSource;
	private SurfaceTexture mSurfaceTexture;
	private Thread mBackgroundThread;
	/**
	 * Volatile because stop() and the codec error callback write it while the decoder thread reads
	 * it.
	 */
	private volatile boolean isStopBackgroundThread = false;
	/**
	 * Counts queued input frames; the same value is the presentation timestamp and the tag key, so
	 * outputs can be matched to tags.
	 */
	private long mInFrameCount = 0;
	/**
	 * Input buffer indices handed over by the codec callback; its own monitor guards it and is
	 * also the wait/notify object for the decode loop.
	 */
	private final List<Integer> mAvailableInputs = new LinkedList<>();
	private volatile OutputFrameQueue mQueue;
	private long recvRate = 0;
	
	private volatile OutputFrameTexture mOutputTexureFrame;
	
	private boolean isTwoEyeSeperatedEncoding = false;

	private boolean isIgnoreRightEye = false;
	private static final String KEY_CROP_LEFT = "crop-left";
	private static final String KEY_CROP_RIGHT = "crop-right";
	private static final String KEY_CROP_BOTTOM = "crop-bottom";
	private static final String KEY_CROP_TOP = "crop-top";

	/**
	 * Wall-clock milliseconds of the last queued input and the last output callback, compared by
	 * notifyDecodeStatus.
	 */
	private long inputDecoderTime = 0;
	private long outPutDecoderTime = 0;
	private final long DECODER_NORMAL_INTERVAL = 5000;
	
	private MediaBufferProxy mBufferProxy;
	private Object inputWait = new Object();

	/**
	 * Takes effect only when the codec is next created, since initMediaCode copies it into the new
	 * mQueue.
	 */
	public void isIgoreRightEye(boolean ignore) {
		isIgnoreRightEye = ignore;
	}
	
	public CvrVideoDecoderExt(DataSourceBase dataSource,SurfaceTexture surfaceTexture) {
		this.mDataSource = dataSource;
		this.mSurfaceTexture = surfaceTexture;
	}

	public void start() {
		// A set stop flag here means an earlier stop() was requested; stop() is called again
		// before the flag is cleared for the new thread.
		if(isStopBackgroundThread) { 
			stop();
		}
		CvrLog.i(TAG, "Start video decoder");
		mBufferProxy = new MediaBufferProxy(MediaBufferProxy.MediaBufferType.Video, mDataSource);
		isStopBackgroundThread = false;
		mBackgroundThread = new Thread(this);
		mBackgroundThread.setName(TAG);
		mBackgroundThread.setPriority(Thread.NORM_PRIORITY + 2);
		mBackgroundThread.start();
	}

	public void stop() {
		CvrLog.i(TAG, "Stop video decoder");
		if (mBackgroundThread != null) {
			if(mQueue != null) {
				mQueue.stop();
			}
			
			if(mOutputTexureFrame != null){
				mOutputTexureFrame.interrupt();
			}
			
			isStopBackgroundThread = true;
			// The interrupt wakes a wait in sendInputBuffer, which then returns false so the loop
			// sees the flag.
			mBackgroundThread.interrupt();
		}
	}

	@Override
	public void run() {
		try {
			decodeLoop();
		} catch (IOException | IllegalStateException e) {
			String errorContent = "DecoderThread stopped by Exception. ";
			if(e != null){
				errorContent += e.toString();
			}
			CvrLog.e(TAG, errorContent);
		} finally {
			CvrLog.d(TAG, "Stopping decoder.");
			// The codec is stopped and released on the decoder thread, whether the loop ended
			// normally or by exception. A codec that cannot stop (in error, or never configured) is
			// still released, and the cleared fields let a later start() build a new codec.
			if (mMediaCode != null) {
				try {
					mMediaCode.stop();
				} catch (IllegalStateException e) {
					CvrLog.e(TAG, "MediaCodec stop failed. " + e);
				}
				mMediaCode.release();
				mMediaCode = null;
				synchronized (mAvailableInputs) {
					mAvailableInputs.clear();
				}
			}
			if (mSurface != null) {
				mSurface.release();
				mSurface = null;
			}
		}
		CvrLog.i(TAG,"DecoderThread stopped.");
	}

	/**
	 * Returns {payload length, frame-info length}, or null when nothing was pulled or the data is
	 * malformed; on success the payload has been moved to the start of frame and any header copied
	 * into frameInfo.
	 */
	private int[] getVideoFrameData(byte[] frame, byte[] frameInfo) {
		if(!mBufferProxy.Pull()){
			return null;
		}

        int threedIndex = 0;
        int threedSize = 0;
        int payloadSize = 0;
        int tailSize = 0;
        int[] sizes = new int[2];

		// Holds the raw pulled length until it is replaced by the payload length below.
		sizes[0] = mBufferProxy.getBuffer(frame);
		// Start code followed by NAL type 26 carries a private VR frame-info header
		if (frame[0] == 0 && frame[1] == 0 && frame[2] == 0 && frame[3] == 1
				&& frame[4] == 26) {
			if (frame[5] == 86 && frame[6] == 82 && frame[8] == 72) {
				threedIndex = 5;
				// The header length is read little-endian from bytes 9 to 12, then 4 is added; for
				// example bytes 0x10,0,0,0 give 16 + 4 = 20, so bytes 5 to 24 go to frameInfo and
				// the payload starts at 25.
				threedSize = ((0xFF & frame[9])
						| ((frame[10] << 8) & 0xFF00)
						| ((frame[11] << 16) & 0xFF0000) | ((frame[12] << 24) & 0xFFFFFF00));
				threedSize = threedSize + 4;

				// Rejects lengths that went negative or too small, that overflow frameInfo, or
				// that run past the pulled data.
				if (threedSize < 4 || threedSize > frameInfo.length
						|| threedSize > sizes[0] - threedIndex) {
					CvrLog.e(TAG, "error frame info size " + threedSize);
					return null;
				}

				System.arraycopy(frame, threedIndex, frameInfo, 0, threedSize);
			} else {
				// TODO: check is sw enc frame
				CvrLog.e(TAG, "Is sw enc frame?");
			}

		} else if (frame[0] == 0 && frame[1] == 0 && frame[2] == 0
				&& frame[3] == 1) {
			// 2D mode
			threedIndex = 0;
			threedSize = 0;
			CvrLog.d(TAG, "Is 2d mode");
		} else {
			CvrLog.e(TAG, "error frame data!");
			return null;
		}

		tailSize = CvrSpecialFrameUtils.checkSpecialTailLen(frame, sizes[0]);
		// Example: 1000 raw bytes, header at 5 of size 20 and no tail give 975 payload bytes,
		// copied down from offset 25; when the marker bytes do not match, the whole frame is
		// payload.
		payloadSize = sizes[0] - (threedIndex + threedSize) - tailSize;
		if (payloadSize < 0) {
			CvrLog.e(TAG, "error frame data size " + payloadSize);
			return null;
		}

		System.arraycopy(frame, (threedIndex + threedSize), frame, 0, payloadSize);

		sizes[0] = payloadSize;
		sizes[1] = threedSize;		
		
		return sizes;
	}
	
	/**
	 * Reports 0 when the last input and last output are within 5000 ms of each other, else 1; both
	 * times start equal, so the first report is 0.
	 */
	private void notifyDecodeStatus(){
		// notify Cloud
		if( Math.abs(outPutDecoderTime - inputDecoderTime) <= DECODER_NORMAL_INTERVAL){;
			CvrLog.d(TAG, "Nofity Cloud decode normal. " + Math.abs(outPutDecoderTime - inputDecoderTime) );
			mDataSource.setDecodeStatus(0);
		}else {
			CvrLog.e(TAG, "Nofity Cloud decode exception.");
			mDataSource.setDecodeStatus(1);
		}
	}

	private void decodeLoop() throws IOException {
		CvrLog.i(TAG, "Into decodeLoop");
		long frameCount = 0;
		long startWhen = 0;
		
		startWhen = System.currentTimeMillis();
		// Both buffers are reused for every frame; frameInfo's size caps the header length through
		// the check in getVideoFrameData.
		byte[] frame = new byte[0x200000];
		byte[] frameInfo = new byte[0x200];
		
		long lastNotifyDecodeStateTime = System.currentTimeMillis();
		
		inputDecoderTime = outPutDecoderTime = System.currentTimeMillis();
		while (!isStopBackgroundThread) {
			int[] sizes = getVideoFrameData(frame, frameInfo);
			// Unusable frames are skipped and the loop pulls again at once.
			if (sizes == null || sizes[0] <= 0) {
				continue;
			}
			if (mMediaCode == null) {
				// Returns false while the data source has no format yet, so the frame is dropped
				// and creation is retried with the next one.
				if (!initMediaCode(frame, frameInfo, sizes))
					continue;
				
				// reset the notify timer once the decoder is created
				lastNotifyDecodeStateTime = System.currentTimeMillis();
			}
			
			if (sendInputBuffer(frame, frameInfo, sizes)) {
				mInFrameCount += 1;
			}
			
			// Status is reported only from this loop, so no reports are made while it is blocked
			// waiting for an input buffer.
			if ((System.currentTimeMillis() - lastNotifyDecodeStateTime) >= 1000) {
				notifyDecodeStatus();
				lastNotifyDecodeStateTime = System.currentTimeMillis();
			}
			
		}

		CvrLog.i(TAG,"Leave decodeLoop");
	}

	/**
	 * Blocks under the mAvailableInputs monitor until the callback adds an index, and returns
	 * false without queuing on stop or interrupt, leaving mInFrameCount unchanged.
	 */
	private boolean sendInputBuffer(byte[] frame, byte[] frameInfo,
			int[] sizes) {
		CvrLog.v(TAG,"Input Data to MediaCode.");
		int bufferIndex = 0;
		synchronized (mAvailableInputs) {
			while (true) {
				if (isStopBackgroundThread) {
					return false;
				}

				if (mAvailableInputs.size() > 0) {
					break;
				}
				try {
					mAvailableInputs.wait();
				} catch (InterruptedException e) {
					return false;
				}
			}
			// Indices are taken oldest first.
			bufferIndex = mAvailableInputs.get(0);
			mAvailableInputs.remove(0);
		}

		ByteBuffer buffer = mMediaCode.getInputBuffer(bufferIndex);
		buffer.put(frame, 0, sizes[0]);

		ByteBuffer frameInfoByteBuffer = null;
		OutputFrameQueue.Tag frameTag = null;
		
		// Only frames with a frame-info header get a tag; 2D frames push a null tag.
		if(sizes[1] > 0){
			frameTag = new OutputFrameQueue.Tag(mInFrameCount);
			frameTag.setVRFrameInfoBytes(frameInfo, sizes[1]);
			
			MediaBufferProxy.VREsTag vrEsTag = mBufferProxy.getEsTag();
			if(vrEsTag != null){
				vrEsTag.setPkgSize(sizes[0]);
				ByteBuffer tmpByteBuffer = vrEsTag.getByteBuffer();
				frameTag.setVREsTagBytes(tmpByteBuffer.array(), tmpByteBuffer.position(), tmpByteBuffer.limit() - tmpByteBuffer.position());
			}						
		}
		
		CvrLog.v(TAG,"Decode Opratear injectSize " + sizes[0]);
		// Registered before queueInputBuffer, so the tag exists before the codec can produce the
		// output for this frame.
		mQueue.pushInputBuffer(mInFrameCount, frameTag);
		
		inputDecoderTime = System.currentTimeMillis();
		// The timestamp is the frame count, not microseconds: the first frame gets 0, the second
		// 1.
		mMediaCode.queueInputBuffer(bufferIndex, 0, sizes[0], mInFrameCount, 0);
		return true;
	}
	
	/**
	 * Creates, configures and starts the codec, output queue and output texture, and sizes the
	 * surface and renderer from the data source's format.
	 */
	private boolean initMediaCode(byte[] frame, byte[]frameInfo ,int[] sizes) throws IOException {

        CvrLog.i(TAG, "initMediaCode");
		if (sizes[0] > 0) {
			MediaFormat mediaFormat = mDataSource
					.GetVideoFormat();
			if(mediaFormat == null) {
				return false;
			}

			mMediaCode = MediaCodec.createDecoderByType(mediaFormat
					.getString(MediaFormat.KEY_MIME));
			
			// 264 bytes are needed to read an 8-byte little-endian value at offset 256; a nonzero
			// value selects split-eye encoding and render mode 2.
			if (sizes[1] >= 256 + 8) {
				ByteBuffer vrFrameInfoByteBuffer = ByteBuffer.wrap(frameInfo, 0, sizes[1]);
				vrFrameInfoByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
				long frameCmbineType = vrFrameInfoByteBuffer.getLong(256); 
				CvrLog.d(TAG, "Frame Combine Type(0-combine;1/2-split) "+ frameCmbineType);
				if( frameCmbineType != 0){
					isTwoEyeSeperatedEncoding = true;
				}
			}
			
			// The operating rate is raised only when the hardware name contains "qcom".
			if(Build.HARDWARE.contains("qcom")){
				CvrLog.e(TAG,"QCOM, Set Max frame rate.");
				mediaFormat.setInteger(MediaFormat.KEY_OPERATING_RATE, Short.MAX_VALUE);
			}
			
			mQueue = new OutputFrameQueue(mMediaCode);
			mQueue.isIgoreRightEye(isIgnoreRightEye);
			mOutputTexureFrame = new OutputFrameTexture(mMediaCode, mQueue);

			int width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
			int height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);			
			CvrRender.setVideoFrameSize(width, height);
			CvrRender.surfaceTextureSizeChange(width, height);

			mSurfaceTexture.setDefaultBufferSize(width, height);;
			mOutputTexureFrame.setSurfaceTexureFrameAvailableListener(mSurfaceTexture);
			
			if(isTwoEyeSeperatedEncoding){
				CvrRender.setFrameRenderMode(2);;	
			}			
			
			CvrLog.i(TAG, "MediaCodec is null = " + (mMediaCode == null) + "MediaFormat=" + mediaFormat);
			// The callback must be set before configure to put the codec in asynchronous mode.
			mMediaCode.setCallback(new Callback());
			mSurface = new Surface(mSurfaceTexture);
			mMediaCode.configure(mediaFormat, mSurface, null, 0);
			mMediaCode.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
			mMediaCode.start();
			
			return true;
		}
		return false;
	}

	/**
	 * Fills codec-specific data and dimensions from headers parsed out of frame: HEVC joins the
	 * three parsed parts into one csd-0, while AVC needs both the second and third parts for csd-0
	 * and csd-1. Returns true if either headers or positive dimensions were found.
	 */
	private boolean appendMediaFormatSet(byte[] frame, MediaFormat mediaFormat) {
		boolean headersMeet = false;
		int width_height[] = new int[2];
		byte[] vpsBuf = new byte[1024];
		byte[] spsBuf = new byte[1024];
		byte[] ppsBuf = new byte[1024];
		int vpsBufLen[] = new int[3];

		if (MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mediaFormat
				.getString(MediaFormat.KEY_MIME))) {
			CvrRender.parserVideoData(3, frame, width_height, vpsBuf, spsBuf,
					ppsBuf, vpsBufLen);
			if ((vpsBufLen[0] + vpsBufLen[1] + vpsBufLen[2]) > 0) {
				ByteBuffer csd = ByteBuffer.allocate(vpsBufLen[0]
						+ vpsBufLen[1] + vpsBufLen[2]);
				csd.put(vpsBuf, 0, vpsBufLen[0]);
				csd.put(spsBuf, 0, vpsBufLen[1]);
				csd.put(ppsBuf, 0, vpsBufLen[2]);
				mediaFormat.setByteBuffer("csd-0", csd);
				headersMeet = true;
			}
		} else if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mediaFormat
				.getString(MediaFormat.KEY_MIME))) {
			CvrRender.parserVideoData(2, frame, width_height, vpsBuf, spsBuf,
					ppsBuf, vpsBufLen);
			if (vpsBufLen[1] > 0 && vpsBufLen[2] > 0) {
				mediaFormat.setByteBuffer("csd-0",
						ByteBuffer.wrap(spsBuf, 0, vpsBufLen[1]));
				mediaFormat.setByteBuffer("csd-1",
						ByteBuffer.wrap(ppsBuf, 0, vpsBufLen[2]));
				headersMeet = true;
			}
		}

		// Parsed dimensions override those already in the format.
		if (width_height[0] > 0 && width_height[1] > 0) {
			mediaFormat.setInteger(MediaFormat.KEY_WIDTH, width_height[0]);
			mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, width_height[1]);
			headersMeet = true;
		}

		CvrLog.d(TAG,
				"initializationData MiniType "
						+ mediaFormat.getString(MediaFormat.KEY_MIME)
						+ " Width/Height "
						+ mediaFormat.getInteger(MediaFormat.KEY_WIDTH) + "/"
						+ mediaFormat.getInteger(MediaFormat.KEY_HEIGHT) + " "
						+ width_height[0] + "/" + width_height[1]
						+ " vpsLen " + vpsBufLen[0] + " spsLen "
						+ vpsBufLen[1] + " ppsLen " + vpsBufLen[2]);

		// The hex dump of each header is built only at debug log level or lower.
		if (CvrLog.LOG_LEVEL <= android.util.Log.DEBUG) {
			String loginfo = "initializationData vps len: " + vpsBufLen[0]
					+ " -- ";
			for (int i = 0; i < vpsBufLen[0]; i++) {
				loginfo += String.format("0x%02x ", vpsBuf[i]);
			}
			CvrLog.d(TAG, loginfo);

			loginfo = "initializationData sps len: " + vpsBufLen[1] + " -- ";
			for (int i = 0; i < vpsBufLen[1]; i++) {
				loginfo += String.format("0x%02x ", spsBuf[i]);
			}
			CvrLog.d(TAG, loginfo);

			loginfo = "initializationData pps len: " + vpsBufLen[2] + " -- ";
			for (int i = 0; i < vpsBufLen[2]; i++) {
				loginfo += String.format("0x%02x ", ppsBuf[i]);
			}
			CvrLog.d(TAG, loginfo);
		}
		return headersMeet;
	}
	/**
	 * Shares state with the decode thread only through mAvailableInputs under its monitor and
	 * through the volatile fields.
	 */
	class Callback extends MediaCodec.Callback {
		public void onInputBufferAvailable(@NonNull MediaCodec codec,
				int index) {
			synchronized (mAvailableInputs) {
				mAvailableInputs.add(index);
				mAvailableInputs.notifyAll();
			}
		}
		public void onOutputBufferAvailable(@NonNull MediaCodec codec,
				int index, @NonNull MediaCodec.BufferInfo info) {
			// Updates the output time that notifyDecodeStatus compares with the input time, then
			// passes the buffer to mQueue.
			outPutDecoderTime = System.currentTimeMillis();
			mQueue.pushOutputBuffer(index, info);
		}

		public void onError(@NonNull MediaCodec codec,
				@NonNull MediaCodec.CodecException e) {
			CvrLog.d(TAG, " MediaCodec error " + e.getLocalizedMessage());
			// The codec gives no more buffers, so the decode loop ends and releases it.
			synchronized (mAvailableInputs) {
				isStopBackgroundThread = true;
				mAvailableInputs.notifyAll();
			}
		}

		/**
		 * Once the decoder reports its real output format, the renderer gets the new size and the
		 * scaling mode changes from plain scale-to-fit to scale-to-fit with cropping.
		 */
		public void onOutputFormatChanged(@NonNull MediaCodec codec,
				@NonNull MediaFormat format) {
			CvrLog.d(TAG, "Crop [ L/R/T/B ] " + "[" + 
					format.getInteger(KEY_CROP_LEFT) + "/" +
					format.getInteger(KEY_CROP_RIGHT) + "/" +
					format.getInteger(KEY_CROP_TOP) + "/" +
					format.getInteger(KEY_CROP_BOTTOM) + " ]");
			
			CvrRender.surfaceTextureSizeChange(format.getInteger(
					MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
			mMediaCode.setVideoScalingMode(
					MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
		}
	}
}
