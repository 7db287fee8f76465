/*
 * Tests CvrVideoDecoder2 and CvrVideoDecoderExt, fed from a CloudDataSource whose player stub
 * polls the frames queue, with frames built by CvrPlaySessionTest's helpers. getVideoData is
 * driven one frame at a time through next, to check which header and tail bytes are cut and which
 * frames are refused. The other tests start the decoding threads against a recording decoder from
 * PlayTestSupport and wait, with or without moving the clock, until the expected payloads were
 * decoded, then stop and release. Codec state is reached through the decoder's fields mSurface,
 * mMediaCode and mQueue.
 */
package com.caltetix.vr.decoder;

import static com.caltetix.vr.CvrPlaySessionTest.TAIL17;
import static com.caltetix.vr.CvrPlaySessionTest.bytes;
import static com.caltetix.vr.CvrPlaySessionTest.frame;
import static com.caltetix.vr.CvrPlaySessionTest.payload;
import static com.caltetix.vr.PlayTestSupport.recordingDecoder;
import static com.caltetix.vr.PlayTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Surface;

import com.caltetix.vr.dsource.CloudDataSource;
import com.cloud.cyber.vr.CvrPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CvrVideoDecoder2Test {
    private static final String AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Filled by the tests and drained by the stub player in source, one frame per read.
     */
    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
    /**
     * 64 KB for the payload and, below, 512 bytes for the frame info; getVideoData writes into
     * both.
     */
    private final byte[] buf = new byte[1 << 16];
    private final byte[] info = new byte[512];

    private int[] next(byte[] frame, boolean removeTail, CvrVideoDecoder2 decoder) {
        frames.add(frame);
        // Returns the payload and frame-info lengths written into buf and info, or null for a
        // refused frame.
        return decoder.getVideoData(removeTail, buf, info);
    }

    private static byte[] withInfoLength(int len) {
        byte[] f = frame(0, payload(0), new byte[0]);
        // Writes len into bytes 9 to 12, low byte first, so only the frame-info length of an
        // otherwise sound frame is wrong.
        f[9] = (byte) len;
        f[10] = (byte) (len >> 8);
        f[11] = (byte) (len >> 16);
        f[12] = (byte) (len >> 24);
        return f;
    }

    /** A cloud source that hands out the frames of queue. */
    private static CloudDataSource source(BlockingQueue<byte[]> queue) {
        return new CloudDataSource(new CvrPlayer() {
            @Override
            public int GetVideoFrameEx(byte[] b) {
                byte[] f = null;
                try {
                    // Waits at most 5 ms and returns 0 when nothing came, so an empty queue reads
                    // as no frame yet.
                    f = queue.poll(5, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the calling thread still sees that it was
                    // interrupted.
                    Thread.currentThread().interrupt();
                }
                if (f == null) return 0;
                System.arraycopy(f, 0, b, 0, f.length);
                return f.length;
            }
        });
    }

    /** Waits for done while the clock moves on, so that the decoder's delayed retries run. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        waitFor(() -> {
            SystemClock.sleep(5);
            return done.getAsBoolean();
        });
    }

    private static long logged(String msg) {
        // Counts log lines whose message equals msg exactly, across all tags.
        return ShadowLog.getLogs().stream().filter(l -> msg.equals(l.msg)).count();
    }

    @Test
    public void takesOffPrivateHeaderAndSpecialTailsAndDropsBadHeaders() {
        CvrVideoDecoder2 decoder = new CvrVideoDecoder2(source(frames));
        byte[] p = payload(3);
        byte[] tail18 = bytes("000000011e48535001020304050600000100");
        byte[] f = frame(3, p, TAIL17);
        // The 17-byte tail is cut, and the 272 bytes starting at offset 5 of the frame are
        // returned as frame info.
        assertArrayEquals(new int[]{p.length, 272}, next(f, true, decoder));
        assertArrayEquals(p, Arrays.copyOf(buf, p.length));
        assertArrayEquals(Arrays.copyOfRange(f, 5, 5 + 272), Arrays.copyOf(info, 272));
        // An 18-byte tail of this form is cut as well.
        assertArrayEquals(new int[]{p.length, 272}, next(frame(3, p, tail18), true, decoder));
        // With removeTail false the tail stays: p.length + 17.
        assertArrayEquals(new int[]{p.length + 17, 272}, next(f, false, decoder));
        // 2D frame: no private header; its ES tag is cut
        byte[] twoD = Arrays.copyOf(p, p.length + 56);
        System.arraycopy("VRET".getBytes(), 0, twoD, p.length, 4);
        // No frame info, so the second length is 0, and the 56 tag bytes are not counted in the
        // payload.
        assertArrayEquals(new int[]{p.length, 0}, next(twoD, true, decoder));
        // frame info longer than 512, longer than the frame, negative; no start code
        assertNull(next(withInfoLength(509), true, decoder));
        assertNull(next(withInfoLength(400), true, decoder));
        assertNull(next(withInfoLength(-8), true, decoder));
        // The frame shifted by one byte no longer opens with the start code and is refused.
        assertNull(next(Arrays.copyOfRange(f, 1, f.length), true, decoder));
        decoder.release();
    }

    @Test
    public void buildsItsCodecOnceFormatAndSurfaceAreThereAndReleasesIt() throws Exception {
        List<byte[]> decoded = recordingDecoder(AVC);
        // a first frame without parameter sets gives no format yet
        CvrVideoDecoder2 decoder = new CvrVideoDecoder2(source(frames), new SurfaceTexture(0));
        decoder.start();
        frames.add(bytes("000000014188840001"));
        frames.add(frame(1, payload(1), TAIL17));
        // Only one frame is decoded and it is payload(1), so the first frame never went to a
        // codec.
        until(() -> decoded.size() == 1);
        assertArrayEquals(payload(1), decoded.get(0));
        Surface surface = decoder.mSurface;
        decoder.stop();
        decoder.release();
        // The Surface made from the texture becomes invalid after release.
        until(() -> !surface.isValid());
        // no surface: each frame is dropped and the decoder goes on taking frames
        BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        CvrVideoDecoder2 noSurface = new CvrVideoDecoder2(source(queue));
        noSurface.start();
        queue.add(frame(2, payload(2), TAIL17));
        queue.add(frame(3, payload(3), TAIL17));
        // An empty queue shows that the thread went on reading although every frame was dropped.
        until(queue::isEmpty);
        noSurface.stop();
        noSurface.release();
    }

    @Test
    public void takesOutputsWhileAllInputBuffersAreBusy() throws Exception {
        List<byte[]> decoded = recordingDecoder(AVC);
        Surface surface = new Surface(new SurfaceTexture(0));
        CvrVideoDecoder2 decoder = new CvrVideoDecoder2(source(frames), surface);
        MediaCodec codec = MediaCodec.createDecoderByType(AVC);
        // A codec configured outside the decoder at 320x240, on the same surface.
        codec.configure(MediaFormat.createVideoFormat(AVC, 320, 240), surface, null, 0);
        codec.start();
        for (int i = 0; i < 10; i++) { // every input buffer queued, its output not taken
            codec.queueInputBuffer(codec.dequeueInputBuffer(0), 0, 0, i, 0);
        }
        // The busy codec replaces the decoder's own, both in the decoder and in its queue, before
        // start.
        decoder.mMediaCode = codec;
        decoder.mQueue.setMediaCodec(codec);
        decoder.start();
        frames.add(frame(0, payload(0), TAIL17));
        // Eleven outputs: the ten empty inputs queued above plus the frame, which could only enter
        // once taking outputs freed an input buffer.
        until(() -> decoder.mQueue.clearAvailable2(null) == null && decoded.size() == 11);
        // The frame is the last output, after the ten empty ones.
        assertArrayEquals(payload(0), decoded.get(10));
        decoder.stop();
        decoder.release();
        surface.release();
    }

    @Test
    public void asyncDecoderStartsAgainAfterStopAndEndsOnCodecError() throws Exception {
        List<byte[]> decoded = recordingDecoder(AVC);
        CvrVideoDecoderExt decoder = new CvrVideoDecoderExt(source(frames), new SurfaceTexture(0));
        decoder.start();
        frames.add(frame(0, payload(0), TAIL17));
        waitFor(() -> decoded.size() == 1);
        decoder.stop();
        // The thread's end shows in its log line; counting the lines tells the two runs apart.
        waitFor(() -> logged("DecoderThread stopped.") == 1);
        decoder.start();
        frames.add(frame(1, payload(1), TAIL17));
        waitFor(() -> decoded.size() == 2);
        // Two codec setups: starting after stop builds a new codec.
        assertEquals(2, logged("initMediaCode"));
        // the codec holds its one input until the output is shown: the next frame waits for it
        frames.add(frame(2, payload(2), TAIL17));
        waitFor(frames::isEmpty);
        // CodecException is built by reflection, with zero codes and an empty message, and handed
        // to a new Callback of this decoder with a null codec.
        decoder.new Callback().onError(null, ReflectionHelpers.callConstructor(MediaCodec.CodecException.class,
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "")));
        // The error alone ends the thread, without a call to stop.
        waitFor(() -> logged("DecoderThread stopped.") == 2);
        // stop after the thread has already ended.
        decoder.stop();
    }
}
