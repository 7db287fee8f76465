/*
 * Plays each local data source through CvrPlayer(activity, source) and checks that the recording
 * AVC decoder receives every frame whole and in order. The sources covered are the TCP server, the
 * UDP receiver, the media file and the transport-stream reader. play() starts the session before
 * running the sender, because the sender talks to the port the source opens from the URL. packet()
 * and transportStream() assemble an MPEG-TS stream by hand, whose PES packets must be split across
 * 188-byte packets and joined again by LocalTsFileDataSource.
 */
package com.caltetix.vr.dsource;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.media.MediaFormat;

import com.caltetix.vr.CvrPlayer;
import com.caltetix.vr.PlayTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class LocalSourcesTest {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Plays source through CvrPlayer(activity, source) while send delivers frames; the codec gets each whole. */
    void play(DataSourceBase source, String url, List<byte[]> frames, ThrowingRunnable send) throws Exception {
        List<byte[]> decoded = PlayTestSupport.recordingDecoder("video/avc");
        CvrPlayer player = new CvrPlayer(activity, source);
        try {
            player.Cyber_StartPlay(url);
            send.run();
            PlayTestSupport.waitFor(() -> decoded.size() >= frames.size());
            for (int i = 0; i < frames.size(); i++) assertArrayEquals(frames.get(i), decoded.get(i));
        } finally {
            player.Cyber_Stop();
            source.close();
        }
    }

    /**
     * Lets senders throw checked IO and interrupt exceptions straight through play().
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void playsFramesOfTheLocalTcpUdpAndFileSources() throws Exception {
        List<byte[]> frames = PlayTestSupport.frames(null, PlayTestSupport.SPS_PPS, 3);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // The TCP source gets only a port as its URL. Each frame is written as a 4-byte big-endian
        // length (DataOutputStream.writeInt) followed by its bytes.
        play(new LocalTcpSrv(), "23040", frames, () -> {
            Socket socket = null;
            // Connecting is retried every 20 ms, because the source may not be listening yet. Once
            // the 5 s deadline has passed, the last IOException is rethrown.
            for (long end = System.currentTimeMillis() + 5000; socket == null; Thread.sleep(20)) {
                try {
                    socket = new Socket(loopback, 23040);
                } catch (IOException e) {
                    if (System.currentTimeMillis() > end) throw e;
                }
            }
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            for (byte[] frame : frames) {
                out.writeInt(frame.length);
                out.write(frame);
            }
            out.flush();
            socket.close();
        });
        LocalUdp udp = new LocalUdp();
        // The UDP source gets one datagram per frame, with no length prefix.
        play(udp, "23041", frames, () -> {
            // The source listens once it is open (its port bound).
            PlayTestSupport.waitFor(() -> ReflectionHelpers.<Boolean>getField(udp, "mStarted"));
            try (DatagramSocket socket = new DatagramSocket()) {
                // Datagrams sent before the port is bound would be lost, which is why the wait
                // above comes first.
                for (byte[] frame : frames) socket.send(new DatagramPacket(frame, frame.length, loopback, 23041));
            }
        });
        // The device's media stack reads the file: here Robolectric's extractor, given its track by the run.
        String file = new File("clip.mp4").getAbsolutePath();
        // Registers one track for the absolute path of clip.mp4, holding only frames.get(0) as its
        // sample, so the file does not need to exist and only the first frame is expected.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file), MediaFormat.createVideoFormat("video/avc", 1024, 512),
                frames.get(0));
        play(new LocalFileDataSource(), file, frames.subList(0, 1), () -> { });
    }

    /** One 188-byte TS packet of pid carrying payload (at most 184 bytes), stuffed through its adaptation field. */
    static void packet(ByteArrayOutputStream ts, int pid, boolean unitStart, byte[] payload, int off, int len) {
        int stuffing = 184 - len;
        ts.write(0x47);
        ts.write((unitStart ? 0x40 : 0) | pid >> 8);
        ts.write(pid & 0xff);
        ts.write(stuffing > 0 ? 0x30 : 0x10);
        if (stuffing > 0) {
            ts.write(stuffing - 1);
            for (int i = 1; i < stuffing; i++) ts.write(i == 1 ? 0 : 0xff);
        }
        ts.write(payload, off, len);
    }

    /** An MPEG-TS stream: PAT, PMT (H.264 on PID 0x101), then one PES a frame with its length set. */
    static byte[] transportStream(List<byte[]> frames) {
        ByteArrayOutputStream ts = new ByteArrayOutputStream();
        byte[] pat = {0, 0, (byte) 0xb0, 13, 0, 1, (byte) 0xc1, 0, 0, 0, 1, (byte) 0xe1, 0, 1, 2, 3, 4};
        byte[] pmt = {0, 2, (byte) 0xb0, 18, 0, 1, (byte) 0xc1, 0, 0, (byte) 0xe1, 1, (byte) 0xf0, 0,
                0x1b, (byte) 0xe1, 1, (byte) 0xf0, 0, 1, 2, 3, 4};
        packet(ts, 0, true, pat, 0, pat.length);
        packet(ts, 0x100, true, pmt, 0, pmt.length);
        for (byte[] frame : frames) {
            // The PES length counts the three header-extension bytes plus the frame. For the
            // 500-byte frame it is 503, so the PES is 9 + 500 = 509 bytes, cut into 184, 184 and
            // 141 bytes.
            int length = 3 + frame.length;
            ByteArrayOutputStream pes = new ByteArrayOutputStream();
            pes.write(new byte[]{0, 0, 1, (byte) 0xe0, (byte) (length >> 8), (byte) length, (byte) 0x80, 0, 0}, 0, 9);
            pes.write(frame, 0, frame.length);
            byte[] b = pes.toByteArray();
            // Only the first packet of each PES sets the unit-start bit, which marks where the
            // reader must begin a new frame.
            for (int off = 0; off < b.length; off += 184) packet(ts, 0x101, off == 0, b, off, Math.min(184, b.length - off));
        }
        return ts.toByteArray();
    }

    @Test
    public void playsTheVideoOfATransportStreamThroughALocalTsFileDataSource() throws Exception {
        List<byte[]> frames = PlayTestSupport.frames(null, PlayTestSupport.SPS_PPS, 3);
        // Arrays.copyOf pads frame 1 with zeros up to 500 bytes.
        frames.set(1, java.util.Arrays.copyOf(frames.get(1), 500)); // spans three packets
        CountDownLatch done = new CountDownLatch(1);
        // The caller's stream: the TS, then it holds until the test ends.
        InputStream in = new SequenceInputStream(new ByteArrayInputStream(transportStream(frames)), new InputStream() {
            @Override
            public int read() throws IOException {
                try {
                    done.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                throw new IOException("end of test");
            }
        });
        // The override gives the decoder a fixed AVC format of 1024x512.
        LocalTsFileDataSource source = new LocalTsFileDataSource(in) {
            @Override
            public MediaFormat GetVideoFormat() {
                return MediaFormat.createVideoFormat("video/avc", 1024, 512);
            }
        };
        try {
            // The sender is empty because the stream already came in through the constructor.
            play(source, "ts", frames, () -> { });
        } finally {
            done.countDown();
        }
    }
}
