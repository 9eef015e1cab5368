/*
 * Tests run under NewProcessTestRunner with a hosted app. Setup binds the service through the
 * facade and records every broadcast of interest; tests then poll those records while advancing
 * the host. Some tests play the fixed local streams, others use a loopback server built by serve
 * that controls headers, ICY metadata and connection resets. Two tests drive StreamBuffering and
 * StreamPlayer directly with in-memory packet sources. Thread-state polling lines up races with
 * the reconnect thread and the buffer's readers before releasing them.
 */
package com.mirabex.media;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mirabex.media.utils.BasePacketInputStream;
import com.mirabex.media.utils.StreamBufferingListener;
import com.mirabex.media.utils.packets.DataPacketType;
import com.mirabex.media.utils.packets.EndOfStreamPacketType;
import com.mirabex.tunekast3.host.AppHost;
import com.mirabex.tunekast3.host.NewProcessTestRunner;
import com.mirabex.tunekast3.host.ShadowPcmAudioTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The streaming service as the app drives it: MediaServiceFacade binds MediaPlayerService, plays a
 * live stream through StreamPlayer and the native decoders into the host's AudioTrack, and the
 * service reports through its broadcasts.
 */
@RunWith(NewProcessTestRunner.class)
public class MediaPlayerServiceTest {
    /**
     * Base of the local server that supplies the fixed mp3 and aac streams.
     */
    private static final String STREAMS = "http://127.0.0.1:8090/";
    /** The backend stand-in's streams are made at 44.1 kHz stereo (stubs/backend/start.sh). */
    private static final int STREAM_SAMPLE_RATE = 44100;

    private AppHost host;
    private MediaServiceFacade facade;
    /**
     * The receiver thread appends while test threads read; find locks the list while iterating.
     */
    private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
    /**
     * Set by serve and closed in stopPlaying, which ends the acceptor thread's loop.
     */
    private ServerSocket server;

    @Before
    public void bindService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        host = new AppHost(app);
        host.registerServices();
        // The counters shared across tests are reset before any play.
        ShadowPcmAudioTrack.reset();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{MediaPlayerService.START_CLIB_ACTION, MediaPlayerService.STOP_CLIB_ACTION,
                MediaPlayerService.STOP_ACTION, MediaPlayerService.METADATA_RECEIVED,
                MediaPlayerService.RECONNECTED_STREAM_ACTION, MediaServiceFacade.ERROR_NOTIFY_ACTION}) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        facade = RoboGuice.getInjector(app).getInstance(MediaServiceFacade.class);
        facade.initialize(app);
        // An array, so the anonymous Runnable can set it.
        final boolean[] ready = {false};
        facade.isReadyAsync(new Runnable() {
            @Override
            public void run() {
                ready[0] = true;
            }
        }, null);
        // Waits at most 100 rounds of 50 ms of host time for the bind.
        for (int i = 0; i < 100 && !ready[0]; i++) {
            host.run(50);
        }
        assertTrue("the service binds and takes the preferences", ready[0]);
    }

    @After
    public void stopPlaying() throws Exception {
        // Stopping after every test keeps one test's playback from writing samples during the
        // next.
        facade.stop(false);
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void playsTheMp3StreamWithItsTitleUntilStopped() throws Exception {
        facade.play(Arrays.asList(STREAMS + "stream.mp3"), MediaPlayerService.CONTEXT_STREAM, true);

        // Allows up to 40 s for the start broadcast.
        assertNotNull(await(MediaPlayerService.START_CLIB_ACTION, 40000));
        // The first play finds nothing playing, so it must not announce a stop.
        assertNull(find(MediaPlayerService.STOP_ACTION));
        assertNull(find(MediaPlayerService.STOP_CLIB_ACTION));
        assertPcmAtTheStreamsRate();
        Intent title = await(MediaPlayerService.METADATA_RECEIVED, 20000);
        assertNotNull(title);
        // The title must match one line of the track list as built by stationTitles; on failure,
        // the message shows the received value.
        assertTrue(title.getStringExtra(MediaPlayerService.METADATA), stationTitles().contains(title.getStringExtra(MediaPlayerService.METADATA)));

        facade.stop(false);
        assertNotNull(await(MediaPlayerService.STOP_CLIB_ACTION, 5000));
        assertEquals(MediaPlayerService.STATE_STOPPED, facade.getState());
        // The count is read after the stop and compared after a further second of host time, so
        // any writes still going on would show.
        long written = ShadowPcmAudioTrack.samplesWritten;
        host.run(1000);
        assertEquals(written, ShadowPcmAudioTrack.samplesWritten);
    }

    @Test
    public void playsTheAacStream() throws Exception {
        facade.play(Arrays.asList(STREAMS + "stream.aac"), MediaPlayerService.CONTEXT_STREAM, true);

        assertNotNull(await(MediaPlayerService.START_CLIB_ACTION, 40000));
        assertPcmAtTheStreamsRate();
    }

    @Test
    public void aStreamOfATypeNoDecoderTakesEndsInTheErrorBroadcast() throws Exception {
        // text/html with no bodies: every connection gets headers only and is then closed.
        String url = serve("text/html", 0);
        // Single-url form of play.
        facade.play("test", url, MediaPlayerService.CONTEXT_STREAM, false);

        Intent error = await(MediaServiceFacade.ERROR_NOTIFY_ACTION, 10000);
        assertNotNull(error);
        assertEquals(url, error.getStringExtra(MediaServiceFacade.ERROR_NOTIFY_URL));
        // With no url list to retry, the facade gives up and the service reports the stop.
        assertNotNull(await(MediaPlayerService.STOP_CLIB_ACTION, 5000));
        assertEquals(MediaPlayerService.STATE_STOPPED, facade.getState());
        // No decoder ran, so no samples reached the audio track.
        assertEquals(0, ShadowPcmAudioTrack.samplesWritten);
    }

    /** A new url list cancels the reconnect still waiting out its delay for the last list's url. */
    @Test
    public void aNewStreamIsNotReplacedByThePendingReconnectOfTheLastOne() throws Exception {
        facade.play(Arrays.asList(serve("text/html", 0)), MediaPlayerService.CONTEXT_STREAM, false);
        // An unplayable url makes the facade schedule a reconnect; this returns that thread once
        // it exists.
        Thread reconnect = awaitReconnect();
        facade.play(Arrays.asList(STREAMS + "stream.mp3"), MediaPlayerService.CONTEXT_STREAM, false);

        // Gives the old reconnect time to finish its delay and act, then runs the host so that any
        // replacement would already have happened.
        reconnect.join(10000);
        host.run(2000);
        assertEquals(STREAMS + "stream.mp3", facade.getUrl());
    }

    /** A stop that comes while the reconnect, its delay over, waits for the facade returns at once. */
    @Test
    public void aStopWhileTheReconnectWaitsForTheFacadeReturns() throws Exception {
        facade.play(Arrays.asList(serve("text/html", 0)), MediaPlayerService.CONTEXT_STREAM, false);
        final Thread reconnect = awaitReconnect();
        Thread stopper = new Thread(new Runnable() {
            public void run() {
                // The stopper takes the facade's monitor, waits up to 10 s until the reconnect
                // thread is BLOCKED on a monitor, and then calls stop while still holding the
                // lock.
                synchronized (facade) {
                    for (int i = 0; i < 1000 && reconnect.getState() != Thread.State.BLOCKED; i++) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    facade.stop(false);
                }
            }
        });
        stopper.start();
        stopper.join(10000);
        // A stopper still alive after 10 s means stop did not return. It is interrupted and joined
        // either way, so it cannot outlive the test.
        boolean hung = stopper.isAlive();
        stopper.interrupt();
        stopper.join();
        assertFalse("stop hangs", hung);
    }

    private Thread awaitReconnect() throws Exception {
        // Reads the facade's reconnectThread field directly, polling up to 100 rounds of 100 ms.
        for (int i = 0; i < 100 && facade.reconnectThread == null; i++) {
            host.run(100);
        }
        assertNotNull(facade.reconnectThread);
        return facade.reconnectThread;
    }

    /**
     * ICY metadata of 2 KiB and more (a length byte of 128 and up) still gives the title, and a
     * connection reset mid-stream is reconnected and announced.
     */
    @Test
    public void longIcyTitleAndADroppedConnection() throws Exception {
        byte[] mp3 = Files.readAllBytes(Paths.get("stubs/backend/out/media/stream.mp3"));
        // One metadata block follows every 16000 audio bytes, as announced in the icy-metaint
        // header.
        int metaint = 16000;
        // The first stream request gets the titled body and then a reset; the reconnect gets a
        // body with only empty blocks.
        String url = serve("audio/mpeg", metaint, withIcy(mp3, metaint, 10, "Long Block Title"), withIcy(mp3, metaint, 10, null));
        facade.play("test", url, MediaPlayerService.CONTEXT_STREAM, false);

        Intent title = await(MediaPlayerService.METADATA_RECEIVED, 20000);
        assertNotNull(title);
        assertEquals("Long Block Title", title.getStringExtra(MediaPlayerService.METADATA));
        assertNotNull(await(MediaPlayerService.RECONNECTED_STREAM_ACTION, 20000));
    }

    /**
     * The stream's buffer (the service's sizes scaled down: reading starts past 16000 bytes). The
     * download thread lets a reader in after each write past that; when a read takes one such
     * permit and waits for the buffer while the thread writes and gives another, the read drains
     * the buffer and the next read must wait for a refill. It got the empty buffer's -1 as its byte
     * count, and the player stopped on it.
     */
    @Test
    public void aReadAfterTheBufferRanDryWaitsForTheRefill() throws Exception {
        // The arrivals total 15999 after four packets, 16001 after five and 16002 after six. take
        // blocks when the queue is empty, so the download thread waits there for more, and an
        // interrupt ends the stream.
        final BlockingQueue<Integer> arrivals = new LinkedBlockingQueue<>(Arrays.asList(4000, 4000, 4000, 3999, 2, 1));
        final StreamBuffering buffering = new StreamBuffering(new BasePacketInputStream() {
            public ReadResult read(byte[] buf, int offset, int len) {
                try {
                    return new ReadResult(new DataPacketType(), arrivals.take());
                } catch (InterruptedException e) {
                    return new ReadResult(new EndOfStreamPacketType(), 0);
                }
            }

            public void close() {
            }
        }, 256000, 200000, 16000, false);
        // Counts the two reports at 100 percent; the second one, at 16002 bytes, parks on goOn
        // until released.
        final CountDownLatch reporting = new CountDownLatch(2);
        final CountDownLatch goOn = new CountDownLatch(1);
        // Holds the thread in its report of 16002 bytes: it holds the buffer and has not let readers in again.
        buffering.setBufferingListener(new StreamBufferingListener() {
            public void onBuffering(int percent) {
                if (percent >= 100) {
                    reporting.countDown();
                    try {
                        if (reporting.getCount() == 0) goOn.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        });
        final BasePacketInputStream.ReadResult[] reads = new BasePacketInputStream.ReadResult[2];
        buffering.startThread();
        // Both reports seen means the thread is parked inside the second.
        assertTrue(reporting.await(5, TimeUnit.SECONDS));
        // The first read takes the permit of 16001 bytes and waits for the buffer.
        Thread first = read(buffering, reads, 0);
        // Polls for up to about 5 s until the first reader is BLOCKED on the monitor the parked
        // thread holds.
        for (int i = 0; i < 5000 && first.getState() != Thread.State.BLOCKED; i++) Thread.sleep(1);
        goOn.countDown();
        first.join(5000);
        // The first read drains everything buffered, all 16002 bytes.
        assertEquals(16002, reads[0].getReadBytes());
        Thread next = read(buffering, reads, 1);
        // The second reader should reach WAITING for a refill, unless it has already returned.
        for (int i = 0; i < 5000 && next.isAlive() && next.getState() != Thread.State.WAITING; i++) Thread.sleep(1);
        // 12000 more bytes let the download thread refill the buffer and release the waiting
        // reader.
        arrivals.addAll(Arrays.asList(4000, 4000, 4000));
        next.join(5000);
        buffering.close();
        // A positive count means the reader waited for data instead of returning -1.
        assertTrue("read " + reads[1].getReadBytes(), reads[1].getReadBytes() > 0);
    }

    /** A stream that ends stops the player once; it read the end again and again, telling of the stop each time. */
    @Test
    public void aStreamThatEndsStopsThePlayerOnce() throws Exception {
        // Only the first 80000 bytes are used, so the stream ends quickly.
        final byte[] mp3 = Arrays.copyOf(Files.readAllBytes(Paths.get("stubs/backend/out/media/stream.mp3")), 80000);
        final int[] at = {0}, stops = {0};
        StreamPlayer player = new StreamPlayer(new AudioTrackPool(300000), STREAM_SAMPLE_RATE, 2);
        player.setOnAudioStoppedOnError(new Runnable() {
            public void run() {
                stops[0]++;
            }
        });
        // Copies the bytes in order, and answers every call after the last byte with an
        // end-of-stream packet.
        player.play(new BasePacketInputStream() {
            public ReadResult read(byte[] buf, int offset, int len) {
                int n = Math.min(len, mp3.length - at[0]);
                if (n <= 0) return new ReadResult(new EndOfStreamPacketType(), 0);
                System.arraycopy(mp3, at[0], buf, offset, n);
                at[0] += n;
                return new ReadResult(new DataPacketType(), n);
            }

            public void close() {
            }
        }, serve("audio/mpeg", 0), StreamPlayer.HQ_AUDIO_MODE);
        // Waits up to 15 s for the player to stop.
        for (int i = 0; i < 150 && !player.getStopped(); i++) Thread.sleep(100);
        assertTrue(player.getStopped());
        // Exactly one stop callback, although the source keeps answering end of stream.
        assertEquals(1, stops[0]);
        assertTrue(ShadowPcmAudioTrack.samplesWritten > 0);
    }

    /**
     * Reads up to 64 KiB on a new thread and stores the result in slot i; callers join the thread
     * before reading the slot.
     */
    private static Thread read(final StreamBuffering buffering, final BasePacketInputStream.ReadResult[] reads, final int i) {
        Thread reader = new Thread(new Runnable() {
            public void run() {
                reads[i] = buffering.read(new byte[65536], 0, 65536);
            }
        });
        reader.start();
        return reader;
    }

    /** A second of the stream reaches the sound device, not silent, at the stream's rate. */
    private void assertPcmAtTheStreamsRate() throws Exception {
        // Runs the host in 100 ms steps until 2 × 44100 samples, one second of stereo, are written
        // or 10 s of wall time have passed.
        long end = System.currentTimeMillis() + 10000;
        while (ShadowPcmAudioTrack.samplesWritten < 2 * STREAM_SAMPLE_RATE && System.currentTimeMillis() < end) {
            host.run(100);
        }
        assertTrue(ShadowPcmAudioTrack.samplesWritten >= 2 * STREAM_SAMPLE_RATE);
        // A peak above 1000 shows decoded audio rather than zeros.
        assertTrue("not silent", ShadowPcmAudioTrack.peak > 1000);
        assertEquals(STREAM_SAMPLE_RATE, ShadowPcmAudioTrack.sampleRate);
    }

    /**
     * Returns the first recorded intent with the action, so a broadcast sent before the call
     * counts too.
     */
    private Intent find(String action) {
        synchronized (broadcasts) {
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(action)) return intent;
            }
        }
        return null;
    }

    /**
     * Polls the recorded broadcasts while running the host in 100 ms steps, and returns null if
     * the action has not arrived by the deadline.
     */
    private Intent await(String action, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Intent found;
        while ((found = find(action)) == null && System.currentTimeMillis() < end) {
            host.run(100);
        }
        return found;
    }

    /** "Artist - Title" of each line of the stand-in's tracks.txt, as its stream sends them. */
    private static List<String> stationTitles() throws IOException {
        List<String> titles = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/backend/data/tracks.txt"))) {
            // Fields are split on |. Lines starting with # or with fewer than four fields are
            // skipped, and fields 2 and 3 are joined as Artist - Title.
            String[] f = line.split("\\|");
            if (!line.startsWith("#") && f.length > 3) {
                titles.add(f[2].trim() + " - " + f[3].trim());
            }
        }
        return titles;
    }

    /**
     * The first intervals of the audio, each followed by an ICY metadata block: the first block
     * pads the title to 130 blocks of 16 bytes (length byte 0x82), the rest are empty.
     */
    private static byte[] withIcy(byte[] audio, int metaint, int intervals, String title) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < intervals; i++) {
            // Each interval is metaint bytes of audio, so the audio must hold intervals × metaint
            // bytes, 10 × 16000 here.
            out.write(audio, i * metaint, metaint);
            if (i == 0 && title != null) {
                byte[] block = new byte[1 + 130 * 16];
                // 130 stored as a byte is -126 in Java; a reader taking it as unsigned gets 130 ×
                // 16 = 2080 bytes, past 2 KiB.
                block[0] = (byte) 130;
                byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                // The rest of the block stays zero, padding the title.
                System.arraycopy(text, 0, block, 1, text.length);
                out.write(block, 0, block.length);
            } else {
                // A length byte of 0 means an empty metadata block.
                out.write(0);
            }
        }
        return out.toByteArray();
    }

    /**
     * A stream server on 127.0.0.1: the player's format probe gets only the headers; the n-th
     * stream request (Icy-MetaData: 1) gets the n-th body, the first connection then being reset,
     * the others held open.
     */
    private String serve(final String contentType, final int metaint, final byte[]... bodies) throws IOException {
        // Port 0 picks a free port; the socket has a backlog of 50 and is bound to loopback only.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                int streams = 0;
                // The loop ends when stopPlaying closes the server and accept throws.
                try {
                    while (true) {
                        Socket socket = server.accept();
                        String head = readHead(socket.getInputStream());
                        OutputStream out = socket.getOutputStream();
                        // The header check is case-insensitive; only requests asking for metadata
                        // count as streams.
                        boolean icy = head.toLowerCase().contains("icy-metadata: 1");
                        // HTTP/1.0 status and content type, with icy-metaint added only for
                        // metadata requests when metaint is positive.
                        out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType
                                + (icy && metaint > 0 ? "\r\nicy-metaint: " + metaint : "") + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        // Requests without metadata, and streams beyond the last body, get the
                        // headers and then a close.
                        if (!icy || streams >= bodies.length) {
                            socket.close();
                            continue;
                        }
                        out.write(bodies[streams]);
                        out.flush();
                        // Only the first stream is closed, with SO_LINGER 0 so the close sends a
                        // reset instead of a normal end. Later sockets stay open with no further
                        // data.
                        if (streams++ == 0) {
                            socket.setSoLinger(true, 0);
                            socket.close();
                        }
                    }
                } catch (IOException e) {
                    // the server was closed
                }
            }
        }, "test-stream-server");
        // A daemon thread, so it cannot keep the JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/live";
    }

    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        // Reads one byte at a time up to the blank line that ends the headers, or to the end of
        // input, leaving the body unread.
        while (!head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0) {
            head.append((char) c);
        }
        return head.toString();
    }
}
