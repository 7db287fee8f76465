/*
 * Plays a media file through two MediaExtractor instances on the same source, one for video and
 * one for audio, so that each keeps its own read position. open records the last video and last
 * audio track it finds. The getters each read one sample into the caller's buffer. When video runs
 * out, its extractor is recreated so that video loops from the start, while audio is not
 * restarted.
 */
package com.caltetix.vr.dsource;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.IOException;
import java.nio.ByteBuffer;

@Deprecated
public class LocalFileDataSource extends DataSourceBase  {
    /**
     * Separate extractors let the video and audio reads advance independently of each other.
     */
    private MediaExtractor mVExtractor, mAExtractor;
    private int mVideoIndex = -1;
    private int mAudioIndex = -1;
    private MediaFormat mVideoFormat;
    private MediaFormat mAudioFormat;
    private String mSource;

    /**
     * With several tracks of one kind, the last one found wins.
     */
    public Boolean open(String source) {

        mSource = source;
        mVExtractor = new MediaExtractor();
        mAExtractor = new MediaExtractor();
        // A failed setDataSource is printed and open returns false; the track indices stay -1.
        try {
            mVExtractor.setDataSource(source);
            mAExtractor.setDataSource(source);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        for (int i = 0; i < mVExtractor.getTrackCount(); i++) {
            MediaFormat format = mVExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                mVideoIndex = i;
                mVideoFormat = format;
            } else if (mime.startsWith("audio/")) {
                mAudioIndex = i;
                mAudioFormat = format;
            }
        }

        return true;
    }

    /**
     * Recreating the extractor puts reads back at the start of the file; GetVideoFrame selects the
     * track on every call, so no extra step is needed afterwards. A failure is only printed,
     * leaving an extractor with no data source.
     */
    private void VideoReopen() {
        mVExtractor.release();
        mVExtractor = new MediaExtractor();
        try {
            mVExtractor.setDataSource(mSource);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void AudioReopen() {
        mAExtractor.release();
        mAExtractor = new MediaExtractor();
        try {
            mAExtractor.setDataSource(mSource);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Track indices and formats are left as they were.
     */
    public void close() {
        mVExtractor.release();
        mAExtractor.release();
    }

    public void start() {
    }

    public void stop() {
    }

    public MediaFormat GetVideoFormat() {
        return mVideoFormat;
    }

    public MediaFormat GetAudioFormat() {
        return mAudioFormat;
    }

    /**
     * Time in microseconds of the current video sample, or -1 when there is none.
     */
    public long GetVideoSampleTime() {
        return mVExtractor.getSampleTime();
    }


    /**
     * ret[0] is the sample size and ret[1] is always 0. At end of stream readSampleData returns
     * -1, which is passed back to the caller while the extractor is reopened. The 20 ms sleep caps
     * reads at about 50 a second and applies even without a video track.
     */
    public int[] GetVideoFrame(byte[] bytes, byte[] frameInfo) {
        int[] ret = new int[2];

        if (mVideoIndex != -1) {
            ByteBuffer buf = ByteBuffer.wrap(bytes);
            mVExtractor.selectTrack(mVideoIndex);

            ret[1] = 0;
            ret[0] = mVExtractor.readSampleData(buf, 0);
            if (ret[0] > 0) {
                mVExtractor.advance();
            } else {
                VideoReopen();
            }
        }

        try {
            Thread.sleep(20); // throttle frame reads
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * There is no reopen here: at end of stream -1 is returned on every later call.
     */
    public int GetAudioFrame(byte[] bytes) {
        int ret = 0;

        if (mAudioIndex != -1) {
            ByteBuffer buf = ByteBuffer.wrap(bytes);
            mAExtractor.selectTrack(mAudioIndex);
            ret = mAExtractor.readSampleData(buf, 0);
            mAExtractor.advance();
        }

        return ret;
    }


    public boolean DispatchGenericMotionEvent(MotionEvent event) {return false; }
    public boolean DispatchKeyEvent(KeyEvent keyEvent) { return false;}
    public boolean DispatchTouchEvent(MotionEvent ev) { return false; }
}
