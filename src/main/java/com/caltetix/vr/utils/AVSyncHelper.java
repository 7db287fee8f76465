/*
 * Paces audio and video frames against the wall clock, but only while isSync is true; otherwise
 * both methods return PLAY. syncVideo keeps delta, the gap between System.currentTimeMillis and a
 * frame's pts in milliseconds. syncAudio reuses that gap and plays unpaced until video has set it.
 * From how far a frame's scheduled time lies from now, each method returns PLAY, sleeps and then
 * returns PLAY, or returns THROW.
 */
package com.caltetix.vr.utils;

import android.os.SystemClock;

import com.caltetix.vr.CvrLog;

/**
 * 音视频同步处理(简单版本)
 * 
 *
 */
public class AVSyncHelper {
	private final static String TAG="Cvr:AVSyncHelper";
   	private static final long MAX_DELTA = 10;// 最大误差值 10ms
 
	private static final long SYNC_THRESHOLD = 25; // 25ms
    
	/**
	 * Resulting bands for diff: -25 to 25 ms plays, 26 to 55 ms sleeps until 25 ms ahead and then
	 * plays, and anything else is thrown. A frame more than 25 ms late is therefore dropped.
	 */
	private static final long SYNC_THRESHOLD_EXCEPTION_MAX = 2*SYNC_THRESHOLD + 5; // 55ms

	private static AVSyncHelper mAVSyncHelper;

	public enum Status{
		/** 正常播放  */
		PLAY,
		/** 等待一段时间*/
		WAIT,
		/** 直接丢弃*/
		THROW
	}

	private AVSyncHelper(){
	}

	public static synchronized AVSyncHelper getInstance () {
		if (mAVSyncHelper == null) {
			mAVSyncHelper = new AVSyncHelper();
		}
		return mAVSyncHelper;
	}


	private long delta;

	private static double audioPts = 0 ;
	private static boolean isSync = false;
	/**
	 * 音频同步
	 *
	 * @param pts 输出的音频帧pts(秒)
	 * @param inputNum 输入帧数
	 * @param outputNum 输出帧数
	 * @param decodeTime 解码时间
	 * @return 同步状态
	 */
	public Status syncAudio(double pts, long inputNum, long outputNum, long decodeTime) {
		audioPts = pts;
		CvrLog.i(TAG,  "Sync output A pts: "  + (long)(pts * 1000));
		if (isSync) {
			long lpts = (long)(pts * 1000);
			// delta stays 0 until syncVideo assigns it, so audio passes straight through before
			// the first video frame.
			if(delta == 0 )
				return Status.PLAY;
			long audioPlayTime = lpts + delta;

			long diff = audioPlayTime - System.currentTimeMillis();
			if(diff < -SYNC_THRESHOLD || diff > SYNC_THRESHOLD){
				CvrLog.i(TAG,  "Audio sync diff " + diff
						+ " audioPlayTime " + audioPlayTime
						+ " audio pts " + pts + " delta " + delta + " currTime " + System.currentTimeMillis()
						+ " inputNum " + inputNum + " outputNum " + outputNum + " CacheNum " + (outputNum - inputNum)
						+ " decodeTime " + decodeTime);
			}

			if (diff >= -SYNC_THRESHOLD && diff <= SYNC_THRESHOLD) { // 正常播放阶段
				return Status.PLAY;
			} else if(diff > SYNC_THRESHOLD && diff <= SYNC_THRESHOLD_EXCEPTION_MAX ) {
				// For example, diff 40 ms sleeps 15 ms, so the frame goes out at the window's 25
				// ms edge.
				long sleepValue = diff - SYNC_THRESHOLD;
				CvrLog.i(TAG,  "Audio sync wait time " + sleepValue);
				SystemClock.sleep(sleepValue);
				return Status.PLAY;
			} else {
				return Status.THROW;
			}
		}else{
			return Status.PLAY;
		}
	}

	public Status syncVideo(double pts) {
		double vaDiff = pts - audioPts;

		if (isSync) {
			long lpts = (long)(pts * 1000);
			// The offset is re-anchored only when drift exceeds MAX_DELTA. For example, pts 2.000
			// s, now 5000 ms and delta 2990 give a drift of 10, so delta is kept; diff is then
			// 4990 - 5000 = -10, which plays.
			if(Math.abs(System.currentTimeMillis() - lpts - delta) > MAX_DELTA )
				delta = System.currentTimeMillis() - lpts;

			long videoPlayTime = lpts + delta;

			long diff = videoPlayTime - System.currentTimeMillis();
			if(diff < -SYNC_THRESHOLD || diff > SYNC_THRESHOLD){
				CvrLog.i(TAG, "Video sync diff " + diff
						+ " videoPlayTime " + videoPlayTime
						+ " video pts " + pts + " delta " + delta + " currTime " + System.currentTimeMillis());
			}
			if(diff >= -SYNC_THRESHOLD && diff <= SYNC_THRESHOLD ) {
				return Status.PLAY;
			}else if(diff > SYNC_THRESHOLD && diff <= SYNC_THRESHOLD_EXCEPTION_MAX) {
				long sleepValue = diff - SYNC_THRESHOLD;
				CvrLog.i(TAG, "Video sync wait time " + sleepValue);
				SystemClock.sleep(sleepValue);
				return Status.PLAY;
			}
			else
			{
				return Status.THROW;
			}
		}else{
			return Status.PLAY;
		}
	}
}
