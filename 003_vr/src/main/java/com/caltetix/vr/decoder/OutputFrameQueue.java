package com.caltetix.vr.decoder;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;

import com.caltetix.vr.dsource.MediaBufferProxy;

import java.nio.ByteBuffer;

/**
 * Pairs the decoder's output buffers with the tags of the frames that were queued, and hands them
 * to the renderer. (Skeleton: filled by the cloud play session work.)
 */
public class OutputFrameQueue {

    public static class Tag {
        public Tag(long frameNum) {
        }

        public void setVRFrameInfoBytes(byte[] bytes, int len) {
        }

        public void setVREsTagBytes(byte[] bytes, int offset, int len) {
        }

        public MediaBufferProxy.VRFrameInfo getVrFrameInfo() {
            return null;
        }

        public MediaBufferProxy.VREsTag getVrEsTag() {
            return null;
        }

        public ByteBuffer getByteBuffer() {
            return null;
        }
    }

    public static class Element {
        public int[] index = new int[]{-1, -1};
        public Tag[] frameTags = new Tag[2];
        public long frameNum;
    }

    public OutputFrameQueue() {
    }

    public OutputFrameQueue(MediaCodec mediaCodec) {
    }

    public void setMediaCodec(MediaCodec mediaCodec) {
    }

    public void isIgoreRightEye(boolean ignore) {
    }

    public void pushInputBuffer(long frameNum, Tag tag) {
    }

    public void pushOutputBuffer(int index, MediaCodec.BufferInfo info) {
    }

    public Element render() {
        return null;
    }

    public void releaseOutputBuffer(int index, long frameNum, int eye) {
    }

    public Tag clearAvailable2(SurfaceTexture surfaceTexture) {
        return null;
    }

    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
    }

    public void stop() {
    }
}
