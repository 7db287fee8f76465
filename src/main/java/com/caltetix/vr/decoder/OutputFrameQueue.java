/*
 * Matches decoder output buffers to the per-frame tags pushed at queue time, keyed by presentation
 * time, and forms whole frames of one or two eyes. pushInputBuffer and pushOutputBuffer fill a tag
 * map and a FIFO of elements under the object's monitor. render() and clearAvailable2() take from
 * that FIFO, and releaseOutputBuffer returns each codec buffer either rendered or dropped. stop()
 * empties everything, and afterwards output buffers are ignored and both consumers get null.
 */
package com.caltetix.vr.decoder;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;

import com.caltetix.vr.CvrLog;
import com.caltetix.vr.dsource.MediaBufferProxy;
import com.caltetix.vr.render.CvrRender;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * Pairs the decoder's output buffers with the tags of the frames that were queued (by presentation
 * time), and hands them to the renderer: to OutputFrameTexture's loop through render(), or on every
 * renderer refresh through clearAvailable2().
 */
public class OutputFrameQueue {
    private static final String TAG = "CVR:OutputFrameQueue";

    /**
     * Tag holds private copies of the caller's bytes, so the caller may reuse its arrays after the
     * set calls.
     */
    public static class Tag {
        private final long frameNum;
        private byte[] frameInfo;
        private int frameInfoLen;
        private byte[] esTag;

        public Tag(long frameNum) {
            this.frameNum = frameNum;
        }

        public void setVRFrameInfoBytes(byte[] bytes, int len) {
            frameInfo = new byte[len];
            System.arraycopy(bytes, 0, frameInfo, 0, len);
            frameInfoLen = len;
        }

        public void setVREsTagBytes(byte[] bytes, int offset, int len) {
            esTag = new byte[len];
            System.arraycopy(bytes, offset, esTag, 0, len);
        }

        public MediaBufferProxy.VRFrameInfo getVrFrameInfo() {
            return frameInfo == null ? null : MediaBufferProxy.transformVRFrameInfo(frameInfo, 0, frameInfoLen);
        }

        public MediaBufferProxy.VREsTag getVrEsTag() {
            return esTag == null ? null : MediaBufferProxy.transformVREsTag(esTag, 0, esTag.length);
        }

        public ByteBuffer getByteBuffer() {
            // When no frame info was set, frameInfoLen is still 0, so an empty buffer of limit 0
            // comes back.
            return ByteBuffer.wrap(frameInfo == null ? new byte[0] : frameInfo, 0, frameInfoLen);
        }
    }

    public static class Element {
        /**
         * An index of -1 marks an eye with no buffer; clearAvailable2 skips it. Slot 0 is the left
         * or only eye, and slot 1 is the right eye.
         */
        public int[] index = new int[]{-1, -1};
        public Tag[] frameTags = new Tag[2];
        public long frameNum;
    }

    private MediaCodec mMediaCodec;
    private boolean isIgnoreRightEye = false;
    private boolean isStop = false;
    private int mFrameAvailableCount = 0;
    // tags of queued frames by presentation time
    private final TreeMap<Long, Tag> mInputTags = new TreeMap<>();
    // whole frames waiting to be shown, oldest first
    private final LinkedList<Element> mElements = new LinkedList<>();
    // the left eye of a separated-eye frame, waiting for its right eye
    private Element mHalfElement;

    public OutputFrameQueue() {
    }

    public OutputFrameQueue(MediaCodec mediaCodec) {
        mMediaCodec = mediaCodec;
    }

    public void setMediaCodec(MediaCodec mediaCodec) {
        mMediaCodec = mediaCodec;
    }

    public void isIgoreRightEye(boolean ignore) {
        isIgnoreRightEye = ignore;
    }

    public synchronized void pushInputBuffer(long frameNum, Tag tag) {
        // A null tag becomes an empty Tag, so every queued frame has an entry. A repeated frameNum
        // replaces the earlier tag.
        mInputTags.put(frameNum, tag == null ? new Tag(frameNum) : tag);
    }

    public void pushOutputBuffer(int index, MediaCodec.BufferInfo info) {
        boolean dropRightEye = false;
        synchronized (this) {
            if (isStop) {
                return;
            }
            long frameNum = info.presentationTimeUs;
            Tag tag = mInputTags.remove(frameNum);
            // Tags of frames that the decoder did not output are dropped with them.
            mInputTags.headMap(frameNum).clear();
            if (tag == null) {
                tag = new Tag(frameNum);
            }
            MediaBufferProxy.VRFrameInfo frameInfo = tag.getVrFrameInfo();
            // A non-zero eye type marks one half of a separated-eye frame. Such halves are paired
            // in arrival order: the first waits in mHalfElement and the next one completes it.
            boolean separated = frameInfo != null && frameInfo.getFrameEyeType() != 0;

            if (separated && mHalfElement != null) {
                // right eye of the waiting frame
                if (isIgnoreRightEye) {
                    dropRightEye = true;
                } else {
                    mHalfElement.index[1] = index;
                    mHalfElement.frameTags[1] = tag;
                }
                // The pair is queued under the left eye's frameNum, even when the right eye was
                // dropped and slot 1 stays -1.
                mElements.add(mHalfElement);
                mHalfElement = null;
            } else {
                // A whole frame, or the left half of a separated one. A whole frame arriving while
                // a left half waits is queued ahead of it, and the half keeps waiting.
                Element element = new Element();
                element.index[0] = index;
                element.frameTags[0] = tag;
                element.frameNum = frameNum;
                if (separated) {
                    mHalfElement = element;
                } else {
                    mElements.add(element);
                }
            }
            // Wakes a render() call waiting for a frame.
            notifyAll();
        }
        if (dropRightEye) {
            // The codec call happens outside the monitor; -1 makes releaseOutputBuffer discard the
            // buffer without rendering it.
            releaseOutputBuffer(index, -1, 1);
        }
    }

    /** The next whole frame for OutputFrameTexture's loop, or null after a short wait. */
    public synchronized Element render() {
        // The wait happens at most once for 10 ms, so a caller polling in a loop is never blocked
        // longer. After stop it does not wait at all.
        if (mElements.isEmpty() && !isStop) {
            try {
                wait(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return mElements.poll();
    }

    /** Renders the buffer to the surface at frameNum, or drops it when frameNum is -1. */
    public void releaseOutputBuffer(int index, long frameNum, int eye) {
        CvrLog.v(TAG, "release buffer " + index + " frame " + frameNum + " eye " + eye);
        if (frameNum == -1) {
            mMediaCodec.releaseOutputBuffer(index, false);
        } else {
            // The eye argument is used only in the log line.
            mMediaCodec.releaseOutputBuffer(index, frameNum);
        }
    }

    /**
     * Called on every renderer refresh: shows the oldest waiting frame and hands its frame info to
     * the renderer. Returns its tag, or null when no frame waits or the queue is stopped.
     */
    public Tag clearAvailable2(SurfaceTexture surfaceTexture) {
        Element element;
        synchronized (this) {
            // The element is taken under the lock, and the codec and renderer calls below run
            // outside it.
            element = isStop ? null : mElements.poll();
        }
        if (element == null) {
            return null;
        }
        for (int i = 0; i < 2; i++) {
            if (element.index[i] == -1) {
                continue;
            }
            // Each present eye is rendered at the element's frameNum, and that eye's frame info
            // bytes go to CvrRender. For a dropped right eye only slot 0 is handled.
            releaseOutputBuffer(element.index[i], element.frameNum, i);
            ByteBuffer buffer = element.frameTags[i].getByteBuffer();
            CvrRender.setPoseState((int) element.frameNum, buffer.array(), buffer.limit());
            CvrRender.onFrameAvailable(CvrRender.NativeHandle, null, buffer.array(), buffer.limit(), (int) element.frameNum);
            CvrRender.NotifyUpdate();
        }
        return element.frameTags[0];
    }

    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The count is used only for the log line.
        mFrameAvailableCount++;
        CvrLog.v(TAG, "frame available " + mFrameAvailableCount);
    }

    public synchronized void stop() {
        // Setting the flag makes later pushOutputBuffer calls return at once, and notifyAll
        // releases a waiting render(), which then finds the list empty.
        isStop = true;
        mInputTags.clear();
        mElements.clear();
        mHalfElement = null;
        notifyAll();
    }
}
