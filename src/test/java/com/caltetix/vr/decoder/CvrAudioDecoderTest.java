/*
 * Runs CvrAudioDecoder against Robolectric's shadow MediaCodec. A stub test-model source hands out
 * ADTS frames built around the given AAC payloads, and a registered fake "audio/mp4a-latm" decoder
 * turns each input into a known amount of PCM. The tests then check what the codec was fed and the
 * single byte total logged under the CvrAudioPlayer tag. playAll starts the decoder, waits until
 * the source has been read once past its last frame (10 s at most), then stops it; the last test
 * instead stops while a slow codec still holds a frame.
 */
package com.caltetix.vr.decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltetix.vr.dsource.TestModelDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CvrAudioDecoderTest {
    /** An ADTS frame of the stream: 7-byte header, the AAC payload, then the 56-byte ES tag with its pts. */
    static byte[] audioFrame(byte[] aac, double pts) {
        // The tag is 56 bytes in native order: "VRET", then the pts as a double, with the
        // remaining 44 bytes left zero.
        ByteBuffer tag = ByteBuffer.allocate(56).order(ByteOrder.nativeOrder());
        tag.put(new byte[]{'V', 'R', 'E', 'T'}).putDouble(pts);
        // With an 8-byte payload the frame is 7 + 8 + 56 = 71 bytes; the seven header bytes are
        // fixed and do not follow the payload length.
        return ByteBuffer.allocate(7 + aac.length + 56).put(new byte[]{-1, -15, 80, -128, 0, 0, -4})
                .put(aac).put(tag.array()).array();
    }

    /** A test-model source that hands out the AAC payloads as stream frames, counting its reads. */
    static TestModelDataSource source(List<byte[]> aac, AtomicInteger reads) {
        return new TestModelDataSource() {
            @Override
            public int GetAudioFrameExt(byte[] buf) {
                // The counter goes up on every call, also past the end, which is how playAll tells
                // that the decoder asked once more after the last frame.
                int i = reads.getAndIncrement();
                if (i >= aac.size()) return 0;
                // Frame i gets pts i * 0.023, so three frames carry 0, 0.023 and 0.046.
                byte[] frame = audioFrame(aac.get(i), i * 0.023);
                // buf must hold the whole frame; the copy does not check its length.
                System.arraycopy(frame, 0, buf, 0, frame.length);
                return frame.length;
            }
        };
    }

    /** Plays the frames through a decoder, stopping it once the source has been read past its end. */
    private static void playAll(List<byte[]> aac) throws Exception {
        AtomicInteger reads = new AtomicInteger();
        CvrAudioDecoder decoder = new CvrAudioDecoder(source(aac, reads));
        decoder.start();
        long deadline = System.currentTimeMillis() + 10000;
        while (reads.get() <= aac.size() && System.currentTimeMillis() < deadline) Thread.sleep(10);
        decoder.stop();
    }

    @Test
    public void aacFramesReachTheAudioPlayerAsPcm() throws Exception {
        List<byte[]> aac = new ArrayList<>();
        // Three 8-byte payloads that differ in their third byte, so each decoded input can be
        // matched to its frame.
        for (int i = 0; i < 3; i++) aac.add(new byte[]{0x21, 0x10, (byte) i, 5, 5, 5, 5, 5});
        List<byte[]> decoded = Collections.synchronizedList(new ArrayList<>());
        // The host's AAC decoder: four PCM bytes for each byte it is given.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            byte[] b = new byte[in.remaining()];
            in.get(b);
            decoded.add(b);
            out.put(new byte[b.length * 4]);
        }));
        playAll(aac);

        // Each frame reaches the codec as exactly its AAC payload and in order: the ADTS header
        // and the ES tag are gone.
        assertEquals(3, decoded.size());
        for (int i = 0; i < 3; i++) assertArrayEquals(aac.get(i), decoded.get(i));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CvrAudioPlayer");
        // 3 frames x 8 bytes x 4 = 96 bytes, logged as one total in the only line under that tag.
        assertTrue(logs.toString(), logs.size() == 1 && logs.get(0).msg.equals("played 96 bytes of PCM"));
    }

    @Test
    public void playsFramesOfMoreThanSixteenKilobytesOfPcm() throws Exception {
        // Six channels of 2048 samples: 24 KB of PCM a frame; twelve frames, more than the codec's buffers.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 1 << 15, (in, out) -> {
            // Marks the whole input consumed without copying it.
            in.position(in.limit());
            out.put(new byte[24576]);
        }));
        List<byte[]> aac = Collections.nCopies(12, new byte[]{0x21, 0x10, 5, 5});
        playAll(aac);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CvrAudioPlayer");
        // 12 x 24576 = 294912 bytes in total.
        assertTrue(logs.toString(), logs.size() == 1 && logs.get(0).msg.equals("played 294912 bytes of PCM"));
    }

    @Test
    public void stopWaitsForTheFrameInsideTheCodec() throws Exception {
        CountDownLatch inCodec = new CountDownLatch(1);
        // A slow codec: some 300 ms on a frame, whatever interrupts the thread meanwhile.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            inCodec.countDown();
            for (int i = 0; i < 30; i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // keeps decoding
                }
            }
            out.put(new byte[in.remaining() * 4]);
        }));
        // One 8-byte zero payload; the read counter is not looked at here.
        CvrAudioDecoder decoder = new CvrAudioDecoder(source(Collections.singletonList(new byte[8]), new AtomicInteger()));
        decoder.start();
        // stop is called only once the codec is inside the frame, so it overlaps the roughly 300
        // ms of decoding.
        assertTrue(inCodec.await(10, TimeUnit.SECONDS));
        decoder.stop();

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CvrAudioPlayer");
        // 8 x 4 = 32 bytes: the frame taken before stop still reaches the player.
        assertTrue(logs.toString(), logs.size() == 1 && logs.get(0).msg.equals("played 32 bytes of PCM"));
    }
}
