/*
 * Plays a network audio stream on a worker thread started by play(). run() sends an HTTP GET to
 * learn the stream's Content-Type, maps it to a format and then a decoder type, probes the sample
 * rate and channel count when they are not given, and then inits and prepares the decoder in a
 * retry loop. The decode loop pulls bytes from the shared BasePacketInputStream through
 * fillBuffer(), decodes into one of three pooled sample buffers guarded by a semaphore, and hands
 * each buffer to a WavePlayer, whose callback returns it to the pool. stop() sets stopping,
 * interrupts the thread and joins it; run()'s finally block stops the WavePlayer, releases the
 * decoder and sets stopped.
 */
package com.mirabex.media;

import android.os.Build;

import com.mirabex.media.decoder.Decoder;
import com.mirabex.media.decoder.DecoderFactory;
import com.mirabex.media.decoder.ffmpeg.AACDecoder;
import com.mirabex.media.decoder.ffmpeg.MP3Decoder;
import com.mirabex.media.utils.BasePacketInputStream;
import com.mirabex.media.utils.packets.DataPacketType;
import com.mirabex.media.utils.packets.FatalPacketType;
import com.mirabex.media.utils.packets.ReconnectedPacketType;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class StreamPlayer implements Runnable, StoppedState {

    public static final int LQ_AUDIO_MODE = 2;
    public static final int HQ_AUDIO_MODE = 1;
    public static final int AACP_FORMAT = 1;
    public static final int AAC_FORMAT = 2;
    public static final int MP3_FORMAT = 3;
    public static final int UNKNOWN_FORMAT = 4;
    /**
     * Compared with equals in getStreamType(), so the match is exact and case-sensitive; a
     * Content-Type carrying parameters or different case maps to UNKNOWN_FORMAT.
     */
    public static String TYPE_AACP = "audio/aacp";
    public static String TYPE_AAC = "audio/aac";
    public static String TYPE_MPEG = "audio/mpeg";
    public static String TYPE_MP3 = "audio/mp3";
    /**
     * Maximum number of fill-and-prepare passes in run() before playback gives up.
     */
    public static final int TRIES_COUNT = 20;
    private static final int TIMEOUT = 6000;

    private static final boolean DEBUG_MODE = false;
    private static final boolean SET_EMPTY_USER_AGENT = DEBUG_MODE && false;
    private static final boolean SET_TK5_USER_AGENT = DEBUG_MODE && false;
    /**
     * Passed to every decoder.init() call; it is false because DEBUG_MODE is false.
     */
    private static final boolean DECODER_ADDITIONAL_LOGS = DEBUG_MODE && false;
    private Runnable onAudioStarted;
    /**
     * Run when fillBuffer() gets a negative count or the decoder cannot be inited or prepared, so
     * the listener learns that playback ended on its own.
     */
    private Runnable onAudioStoppedOnError = null;
    /**
     * run() only checks whether this is set: when it is null, a failed prepare ends playback
     * instead of re-initing the decoder and retrying.
     */
    private Runnable reopenStream = null;
    /**
     * Run through fireOnError() on fatal packets, I/O failures, an unknown decoder type, an empty
     * pool slot, or more than two channels.
     */
    private Runnable onError = null;
    private Runnable onDecodeError = null;
    private final AudioTrackPool audioTrackPool;

    public static boolean isDebug() {
        return DEBUG_MODE;
    }

    private String url;
    private int audioMode;
    private BasePacketInputStream inputStream;
    private WavePlayer wavePlayer;
    private Thread thread;
    /**
     * A value of -1 for this or targetChannelCount makes run() probe the stream for the real
     * values.
     */
    private int targetSampleRate;
    private int targetChannelCount;

    /**
     * Volatile because stop() writes these flags on the caller's thread while run() and
     * fillBuffer() poll them on the player thread. stopped starts true, is cleared by play() and
     * run(), and is set again only in run()'s finally block.
     */
    private volatile boolean stopping = false;
    private volatile boolean stopped = true;

    /**
     * Each player owns its own factory, probe and start finder; the probe receives the factory so
     * it can build decoders of its own.
     */
    private DecoderFactory decoderFactory;
    private ProbeModule probeModule;
    private StartFinder startFinder;

    /**
     * Pass -1 as targetSampleRate or targetChannelCount to let run() probe the stream for them.
     */
    public StreamPlayer(AudioTrackPool audioTrackPool, int targetSampleRate, int targetChannelCount) {
        this.audioTrackPool = audioTrackPool;
        this.targetSampleRate = targetSampleRate;
        this.targetChannelCount = targetChannelCount;

        this.decoderFactory = new DecoderFactory();
        this.probeModule = new ProbeModule();
        this.startFinder = new StartFinder();
    }

    /**
     * Fills buffer from offset 0 until it holds inputBufferSize minus the bytes the decoder kept
     * from its last decode, and returns how many bytes were read. It returns 0 without reading
     * when the decoder needs no refill or the player is already stopping. It returns a negative
     * count when an unexpected packet type arrives.
     */
    private int fillBuffer(
            final BasePacketInputStream is,
            final byte[] buffer,
            final Decoder decoder,
            final int inputBufferSize
    ) throws IOException, InterruptedException {
        int read = 0;
        // Example: inputBufferSize 6144 and 1000 bytes left in the decoder give needBytes 5144.
        int needBytes = inputBufferSize - decoder.getLeftBytesAfterLastDecode();
        if (decoder.isNeedRefillBufferAfterLastDecode()) {
            // A non-positive need cannot be read, so a fixed 8192 bytes is requested instead.
            if (needBytes <= 0) {
                LogFactory.get().e(StreamPlayer.class, "needBytes = " + needBytes + " inputBufferSize = " + inputBufferSize + " getLeftBytesAfterLastDecode() = " + decoder.getLeftBytesAfterLastDecode() + ". Can't read such amount of bytes. Will try to use 8192, but here is some problem for sure.");
                needBytes = 8192;
            }

            // Polling both flags lets a stop() end the fill early; the caller then gets the
            // partial count read so far.
            while (!stopped && !stopping) {
                // The loop variables are copied into finals so the anonymous reader can capture
                // them.
                final int finalRead = read;
                final int finalNeedBytes = needBytes;
                // Each chunk is read inside an InterruptableRead. Its get() is where an
                // InterruptedException can reach run(), which then returns quietly.
                InterruptableRead<Integer, IOException> interruptedRead = new InterruptableRead<Integer, IOException>() {
                    @Override
                    protected Integer read() throws IOException {
                        Integer actuallyRead = 0;
                        if ((is != null) && (buffer != null)) {
                            BasePacketInputStream.ReadResult readResult;
                            do {
                                // Appends at the current fill offset and asks only for the bytes
                                // still missing.
                                readResult = is.read(buffer, finalRead , finalNeedBytes - finalRead);
                                // Reconnect packets carry no audio here, so the do-while reads
                                // again at the same offset.
                                if (readResult.getPacketType().getClass() == ReconnectedPacketType.class) {
                                    LogFactory.get().w(ProbeModule.class, "Ignoring reconnectPacket because it should not appears here");
                                } else
                                if (readResult.getPacketType().getClass() == DataPacketType.class) {
                                    actuallyRead = readResult.second;
                                } else
                                if (readResult.getPacketType().getClass() == FatalPacketType.class) {
                                    // A fatal packet still contributes its byte count, and onError
                                    // is fired without ending the fill loop.
                                    actuallyRead = readResult.second;
                                    fireOnError();
                                } else {
                                    LogFactory.get().w(ProbeModule.class, "Found " + readResult.getPacketType() + " packet.");
                                    actuallyRead = -1;
                                }
                            } while (readResult.getPacketType().getClass() == ReconnectedPacketType.class);
                        }
                        return actuallyRead;
                    }
                };

                Integer actuallyRead = interruptedRead.get();
                // A zero-byte read is only logged; the loop keeps reading until the need is met or
                // the player stops.
                if (actuallyRead == 0) {
                    LogFactory.get().e(StreamPlayer.class, "Actually read 0 bytes!!!");
                }
                // A negative count is passed straight up; run() treats it as the end of playback.
                if (actuallyRead < 0) {
                    LogFactory.get().e(StreamPlayer.class, "Actually read less zero bytes!!!");
                    if (onAudioStoppedOnError != null) {
                        onAudioStoppedOnError.run();
                    }
                    return actuallyRead;
                }
                read += actuallyRead;
                // The loop stops once at least needBytes bytes are in the buffer.
                if (read >= needBytes) {
                    break;
                }
            }
        }
        return read;
    }

    /**
     * Stores the stream and settings and starts a new "streamPlayer" thread on each call; the
     * stream is read only on that thread.
     */
    public void play(BasePacketInputStream inputStream, String url, int audioMode) {
        this.inputStream = inputStream;
        this.url = url;
        this.audioMode = audioMode;

        thread = new Thread(this, "streamPlayer");
        stopped = false;
        thread.start();
    }

    /**
     * Sends a GET with a fixed mobile browser User-Agent and reads the entity's Content-Type.
     * Example: "audio/mpeg" or "audio/mp3" gives MP3_FORMAT, and anything unmatched gives
     * UNKNOWN_FORMAT.
     */
    private int getStreamType(String url) throws IOException, InterruptedException {
        final HttpClient httpclient = new DefaultHttpClient();
        final HttpGet httpget = new HttpGet(url);
        httpclient.getParams().setParameter("http.useragent", "Mozilla/5.0 (Linux; Android 4.4.2; SM-G900F Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36");
        LogFactory.get().i(StreamPlayer.class, "2Before read streamType. User-Agent: " + httpclient.getParams().getParameter("http.useragent"));
        InterruptableRead<String, IOException> interruptedRead = new InterruptableRead<String, IOException>() {
            @Override
            protected String read() throws IOException {
                HttpResponse response;
                String contentType = "";
                // Any exception here, including a response with no Content-Type header, is logged
                // and leaves contentType as "", which becomes UNKNOWN_FORMAT.
                try {
                    LogFactory.get().i(StreamPlayer.class, "Before read streamType #2");
                    response = httpclient.execute(httpget);
                    LogFactory.get().i(StreamPlayer.class, "Before read streamType #3");
                    //We can find out redirects here
                    HttpEntity httpEntity = response.getEntity();
                    if (httpEntity != null) {
                        LogFactory.get().i(StreamPlayer.class, "Before read streamType #4");
                        contentType = httpEntity.getContentType().getValue();
                        LogFactory.get().i(StreamPlayer.class, "Before read streamType #6 contentType=" + contentType);
                    }
                } catch (Exception e) {
                    LogFactory.get().e(StreamPlayer.class, "Can't read streamType", e);
                }
                return contentType;
            }
        };

        int result = UNKNOWN_FORMAT;
        String contentType;
        try {
            contentType = interruptedRead.get();
        } finally {
            // The connection manager is shut down in finally, so the connection is closed even if
            // get() throws.
            httpclient.getConnectionManager().shutdown();
        }
        LogFactory.get().i(StreamPlayer.class, "contentType = '" + contentType + "'");

        if (!StringUtils.isEmpty(contentType)) {
            LogFactory.get().i(StreamPlayer.class, "contentType = '" + contentType + "'");
            if (TYPE_AAC.equals(contentType))
                result = AAC_FORMAT;
            else if (TYPE_AACP.equals(contentType))
                result = AACP_FORMAT;
            else if (TYPE_MPEG.equals(contentType))
                result = MP3_FORMAT;
            else if (TYPE_MP3.equals(contentType))
                result = MP3_FORMAT;
            else {
                LogFactory.get().e(StreamPlayer.class, "unknown contentType = '" + contentType + "'");
            }
        } else if(contentType == null) {
            LogFactory.get().e(StreamPlayer.class, "contentType is null");
        } else if("".equals(contentType)) {
            LogFactory.get().e(StreamPlayer.class, "unknown contentType is empty ('" + contentType + "')");
        } else {
            LogFactory.get().e(StreamPlayer.class, "unknown contentType2 = '" + contentType + "'");
        }

        return result;
    }

    // Decoder types: 1 = ffmpeg AAC, 2 = ffmpeg MP3, 3 = opencore AAC, 4 = unknown
    private int getDecoderType(int audioFormat, int audioMode) throws IOException, InterruptedException {
        int result = -1;
        String cpuType;
        switch (audioFormat) {
            case AACP_FORMAT:
            case AAC_FORMAT:
            // Choice by ABI: "armeabi" starts with "arm" and ends with "abi", so it gets
            // OPENCORE_AAC. "armeabi-v7a" and "arm64-v8a" do not end with "abi" and get
            // FFMPEG_AAC, like x86, mips and any other ABI.
            cpuType = Build.CPU_ABI;
            int decoderType;
            if(cpuType.startsWith("arm")) {
                if (cpuType.endsWith("abi")) {
                    LogFactory.get().i(StreamPlayer.class, "use arm-opencore-aac");
                    decoderType = DecoderFactory.OPENCORE_AAC;
                } else {
                    //use ffmpeg
                    LogFactory.get().i(StreamPlayer.class, "use arm-ffmpeg-aac");
                    decoderType = DecoderFactory.FFMPEG_AAC;
                }
            } else if(cpuType.startsWith("x86")) {
                //use ffmpeg
                LogFactory.get().i(StreamPlayer.class, "use x86-ffmpeg-aac");
                decoderType = DecoderFactory.FFMPEG_AAC;
            } else if(cpuType.startsWith("mips")) {
                //use ffmpeg
                LogFactory.get().i(StreamPlayer.class, "use mips-ffmpeg-aac");
                decoderType = DecoderFactory.FFMPEG_AAC;
            } else {
                //use ffmpeg
                LogFactory.get().i(StreamPlayer.class, "use unknown-ffmpeg-aac, for cpu=" + Build.CPU_ABI);
                decoderType = DecoderFactory.FFMPEG_AAC;
            }
            result = decoderType;
            break;
            case MP3_FORMAT:
                //use ffmpeg
                result = DecoderFactory.FFMPEG_MP3;
                LogFactory.get().i(StreamPlayer.class, "use ffmpeg-mp3, for cpu=" + Build.CPU_ABI);
                break;
            case UNKNOWN_FORMAT:
                result = DecoderFactory.UNKNOWN;
                LogFactory.get().i(StreamPlayer.class, "unknown format, for cpu=" + Build.CPU_ABI);
                break;
            // getStreamType() returns only the four format constants, so this branch is not
            // reached from run(); it returns -1.
            default:
                LogFactory.get().e(StreamPlayer.class, "unknown streamType = " + audioFormat);
                break;
        }
        return result;
    }

    /**
     * Runs the whole session on the player thread: format detection, optional probing, decoder
     * preparation and then the decode loop. Every return or break passes through the finally block
     * at the end.
     */
    public void run() {
        // stopped is also cleared in play() before this thread starts, so stop() works at once.
        stopped = false;
        // Set true only after a successful init(), so the finally block releases the decoder only
        // when it is inited.
        boolean decoderInited = false;
        Decoder decoder = null;
        try {
            // 1. определяем тип потока
            int audioFormat;
            int decoderType;
            int channelsCount;
            int sampleRate;
            INT_STARTED:
            {
                try {
                    audioFormat = getStreamType(url);
                    decoderType = getDecoderType(audioFormat, audioMode);

                    // unknown decoder
                    if(decoderType == DecoderFactory.UNKNOWN) {
                        LogFactory.get().e(StreamPlayer.class, "Decoder type is UNKNOWN");
                        fireOnError();
                        // Returning here still runs the finally block, so stopped becomes true.
                        return;
                    }
                } catch (IOException e) {
                    LogFactory.get().e(StreamPlayer.class, "Can't get decoder type", e);
                    fireOnError();
                    return;
                } catch (InterruptedException e) {
                    // An interrupt during detection means stop() was called, so the method ends
                    // without firing any error.
                    return;
                }
                // 2. Начинаем проигрывать поток
                channelsCount = this.targetChannelCount;
                sampleRate = this.targetSampleRate;
                if (targetSampleRate != -1 && targetChannelCount != -1) {
                    LogFactory.get().i(StreamPlayer.class, String.format("targetSampleRate: %d, targetChannels: %d", targetSampleRate, targetChannelCount));
                }

                decoder = decoderFactory.createDecoder(decoderType);
                // Thread.interrupted() clears the interrupt flag, so each check in this method
                // returns or breaks at once instead of relying on the flag later.
                if (Thread.interrupted()) {
                    return;
                }

                if (channelsCount == -1 || sampleRate == -1) {
                    ProbeModule.StreamInfo streamInfo;
                    try {
                        // The probe receives this object as its StoppedState so it can poll
                        // getStopped() and getStopping() while it reads the shared input stream.
                        streamInfo = probeModule.getStreamInfo(
                                decoderFactory,
                                url,
                                audioFormat,
                                audioMode,
                                inputStream,
                                sampleRate,
                                channelsCount,
                                onError,
                                onAudioStoppedOnError,
                                this
                        );
                    } catch (InterruptedException e) {
                        return;
                    }

                    if (streamInfo != null) {
                        channelsCount = streamInfo.getChannels();
                        sampleRate = streamInfo.getSampleRate();
                    } else {
                        // A null result ends playback without firing a callback from this method.
                        return;
                    }
                }
            }

            // Counts down the array length of each decoded buffer before onAudioStarted fires.
            // Example: 44100 Hz gives 264600; with 4096-short buffers the count falls to 0 on the
            // 65th buffer.
            onAudioStartedSamplesCounter = 6 * sampleRate;

            if (!decoder.init(-1, DECODER_ADDITIONAL_LOGS)) {
                if (onAudioStoppedOnError != null) {
                    onAudioStoppedOnError.run();
                }
                String message = "can't init AACDecoder (" + decoder.getClass() + ")";
                LogFactory.get().i(StreamPlayer.class, message);
                return;
            } else {
                decoderInited = true;
            }

            // Cleared before any new player exists, so the finally block and stop() cannot act on
            // a WavePlayer left over from an earlier run.
            wavePlayer = null;

            // 3. заполняем буфер
            int inputMinBufSize = decoder.getInputBufferSize();
            // Sized from the decoder's reported input size; both the prepare loop and the decode
            // loop reuse this single array.
            byte[] buffer = new byte[inputMinBufSize];

            // 4. инициализируем декодер - упр-ние и битрейт
            int read;
            // Each pass fills the buffer and calls prepare(); triesCount drops once per pass, so
            // at most TRIES_COUNT passes run before giving up.
            int triesCount = TRIES_COUNT;
            boolean prepareDecoderResult;
            do {
                triesCount--;
                try {
                    read = fillBuffer(inputStream, buffer, decoder, inputMinBufSize);
                } catch (IOException e) {
                    LogFactory.get().e(StreamPlayer.class, "Can't fill buffer", e);
                    fireOnError();
                    return;
                } catch (InterruptedException e) {
                    return;
                }
                if (Thread.interrupted()) {
                    return;
                }
                if (read < 0) {
                    // fillBuffer() has already run onAudioStoppedOnError for a negative count, so
                    // this only ends the session.
                    return;
                }
                prepareDecoderResult = decoder.prepare(buffer, read);
                if (Thread.interrupted()) {
                    return;
                }
                if (!prepareDecoderResult) {
                    if (Thread.interrupted()) {
                        return;
                    }
                    if (triesCount <= 0) {
                        if (onAudioStoppedOnError != null) {
                            onAudioStoppedOnError.run();
                        }
                        String message = "can't prepare Decoder (" + decoder.getClass() + ")";
                        LogFactory.get().e(StreamPlayer.class, message);
                        return;
                    }
                    // When a reopen handler is set, the decoder is released and inited again, and
                    // the next pass refills and prepares once more.
                    if (reopenStream != null) {
                        LogFactory.get().e(StreamPlayer.class, "trying reopen stream");
                        if (Thread.interrupted()) {
                            return;
                        }
                        if (Thread.interrupted()) {
                            return;
                        }

                        LogFactory.get().e(StreamPlayer.class, "trying reinit decoder");
                        // release() comes before init(), and decoderInited is cleared between
                        // them, so a failed init() leaves nothing for the finally block to
                        // release.
                        decoder.release();
                        decoderInited = false;
                        if (!decoder.init(-1, DECODER_ADDITIONAL_LOGS)) {
                            if (onAudioStoppedOnError != null) {
                                onAudioStoppedOnError.run();
                            }
                            String message = "can't re-init AACDecoder (" + decoder.getClass() + ")";
                            LogFactory.get().e(StreamPlayer.class, message);
                            return;
                        } else {
                            decoderInited = true;
                        }
                    } else {
                        String message = "can't re-open stream because reopenStream field is null";
                        LogFactory.get().e(StreamPlayer.class, message);
                        return;
                    }
                } else {
                    int decoderChannelsCount = decoder.getChannelsCount();
                    int decoderSampleRate = decoder.getSamplerate();
                    // A decoder that prepares with a rate or channel count other than the probed
                    // or target values is inited again and the loop repeats. This mismatch path
                    // also ends once triesCount runs out.
                    if (decoderChannelsCount != channelsCount || decoderSampleRate != sampleRate) {
                        LogFactory.get().w(StreamPlayer.class,
                                String.format(
                                        "Trying again. Found channelsCount=%d and sampleRate=%d but we need channelsCount=%d and sampleRate=%d",
                                        decoderChannelsCount,
                                        decoderSampleRate,
                                        channelsCount,
                                        sampleRate
                                )
                        );
                        if (triesCount <= 0) {
                            if (onAudioStoppedOnError != null) {
                                onAudioStoppedOnError.run();
                            }
                            String message = "can't prepare Decoder (" + decoder.getClass() + ")";
                            LogFactory.get().e(StreamPlayer.class, message);
                            return;
                        }
                        // Forcing false keeps the do-while running with the newly inited decoder.
                        prepareDecoderResult = false;
                        decoder.release();
                        decoderInited = false;
                        if ( !decoder.init(-1, DECODER_ADDITIONAL_LOGS)) {
                            if (onAudioStoppedOnError != null) {
                                onAudioStoppedOnError.run();
                            }
                            String message = "can't re-init AACDecoder (" + decoder.getClass() + ")";
                            LogFactory.get().e(StreamPlayer.class, message);
                            return;
                        } else {
                            decoderInited = true;
                        }
                    }
                }
                if (Thread.interrupted()) {
                    return;
                }
            } while (!prepareDecoderResult);

            LogFactory.get().i(StreamPlayer.class, "prepared Decoder (" + decoder.getClass() + ")");
            LogFactory.get().i(StreamPlayer.class, "sampleRate=" + sampleRate + " channels=" + channelsCount);

            LogFactory.get().i(StreamPlayer.class, "from decoder sampleRate=" + decoder.getSamplerate() + " channels=" + decoder.getChannelsCount());

            // More than two channels ends playback with onError before any WavePlayer is created.
            if(channelsCount > 2) {
                LogFactory.get().e(StreamPlayer.class, "Too many channels (" + decoder.getChannelsCount() + ")");
                fireOnError();
                return;
            }

            // Three decoded buffers circulate between this thread and WavePlayer.
            final int TOTAL_BUFFER_SIZE = 3;

            // The pool is touched by this thread and by WavePlayer's onPlayed callback, so every
            // access locks on it.
            final LinkedList<SamplesPoolItem> samplesPool = new LinkedList<>();

            final int decodedBufferSize = decoder.getResultBufferSize();
            for (int i = 0; i < TOTAL_BUFFER_SIZE; ++i) {
                samplesPool.addLast(new SamplesPoolItem(decodedBufferSize));
            }

            // Permits match the free pool items. Decoding blocks in acquire() while all three
            // buffers are still waiting to be played, and each onPlayed callback returns an item
            // and releases a permit.
            final Semaphore semaphore = new Semaphore(TOTAL_BUFFER_SIZE);
            int inputBufferSize = inputMinBufSize;

            LogFactory.get().i(StreamPlayer.class, String.format("AudioTrackFacade is inited with sampleRate=%d channels=%d", sampleRate, channelsCount));

            wavePlayer = new WavePlayer(audioTrackPool, TOTAL_BUFFER_SIZE, sampleRate, channelsCount, new OnSamplesItemPlayed() {
                public void onPlayed(SamplesPoolItem samplesPoolItem) {
                    synchronized (samplesPool) {
                        samplesPool.addLast(samplesPoolItem);
                    }
                    semaphore.release();
                }
            });

            // Matched by exact class; a subclass or any other decoder keeps the decoder's own
            // input buffer size and logs a warning. Two different classes named AACDecoder are
            // checked here.
            if(decoder.getClass().equals(MP3Decoder.class)) {
                inputBufferSize = 26 * 1024;
            } else {
                if(decoder.getClass().equals(AACDecoder.class)) {
                    inputBufferSize = 6 * 1024;
                } else {
                    if(decoder.getClass().equals(com.mirabex.media.decoder.opencore.AACDecoder.class)) {
                        inputBufferSize = 6 * 1024;
                    } else {
                        LogFactory.get().w(StreamPlayer.class, "unknown decoder " + decoder.getClass() + ". can't optimize buffer size. Using real buffer size " + inputBufferSize);
                    }
                }
            }

            // Loops until interrupted or stopped, which ends with a break, or until a read, pool
            // or I/O failure, which returns; both paths reach the finally block.
            while (true) {
                try {
                    // When fillBuffer() returns 0 because the decoder needs no refill, decode()
                    // below is called with a length of 0 and works on the bytes it kept.
                    read = fillBuffer(inputStream, buffer, decoder, inputBufferSize);
                } catch (IOException e) {
                    LogFactory.get().e(StreamPlayer.class, "Can't fill buffer", e);
                    fireOnError();
                    return;
                } catch (InterruptedException e) {
                    return;
                }
                if (Thread.interrupted()) {
                    break;
                }
                if (read < 0) {
                    return;
                }
                try {
                    // This is where the decoder thread waits for WavePlayer to free a buffer; the
                    // interrupt from stop() ends the wait.
                    semaphore.acquire();
                } catch (InterruptedException e) {
                    LogFactory.get().i(StreamPlayer.class, "Interrupted while wait freee buffer.");
                    break;
                }

                SamplesPoolItem item;
                synchronized (samplesPool) {
                    item = samplesPool.poll();
                    // A permit without a pool item breaks the pool and permit pairing, so the
                    // session ends with onError.
                    if (item == null) {
                        LogFactory.get().e(StreamPlayer.class, "Semaphore Acquired, but buffer is null!");
                        fireOnError();
                        return;
                    }
                }

                // filled holds the number of samples decode() wrote into item.samples.
                item.filled = decoder.decode(buffer, read, item.samples);
                if (item.filled == 0) {
                    // A buffer with zero decoded samples only fires onDecodeError; the item is
                    // still passed to WavePlayer below.
                    fireOnDecodeError();
                }
                if (Thread.interrupted()) {
                    break;
                }

                // Нужно проверить, что не вызвался stop
                if (stopping) {
                    break;
                }

                wavePlayer.process(item);

                // The counter is reduced by the array length, not by filled. It is clamped at 0
                // and then set to -1 so onAudioStarted runs only once per session.
                if (onAudioStartedSamplesCounter > 0) {
                    onAudioStartedSamplesCounter -= item.samples.length;
                    if (onAudioStartedSamplesCounter < 0) {
                        onAudioStartedSamplesCounter = 0;
                    }
                }
                if (onAudioStartedSamplesCounter == 0) {
                    onAudioStartedSamplesCounter = -1;
                    if (onAudioStarted != null) {
                        onAudioStarted.run();
                    }
                }
                if (Thread.interrupted()) {
                    break;
                }
                // Yields after each buffer so other threads get CPU time between decodes.
                Thread.yield();
            }

        } finally {
            // 6. останавливаем
            if (wavePlayer != null) {
                wavePlayer.stop();
            }
            if (decoderInited) {
                decoder.release();
            }
            // Set last, after cleanup, so anyone polling getStopped() sees true only once the
            // player and decoder are done.
            stopped = true;
        }
    }

    /**
     * Does nothing when the player is not running or a stop is already in progress. Otherwise it
     * interrupts the thread, stops the current WavePlayer (which run()'s finally block also stops)
     * and blocks until the thread ends.
     */
    public void stop() {
        if (!stopped && !stopping) {
            stopping = true;
            LogFactory.get().i(StreamPlayer.class, "stopping stream player thread");
            thread.interrupt();
            LogFactory.get().i(StreamPlayer.class, "stopping wavePlayer");
            if (wavePlayer != null) {
                wavePlayer.stop();
            }
            LogFactory.get().i(StreamPlayer.class, "wavePlayer stopped");
            try {
                thread.join();
            } catch (InterruptedException e) {
                LogFactory.get().e(WavePlayer.class, "stopping interruped");
            }
            // stopping is cleared only after the join, so a second stop() during shutdown returns
            // at once.
            stopping = false;
            LogFactory.get().i(StreamPlayer.class, "stopped");
        }
    }

    public void setOnAudioStarted(Runnable onAudioStarted) {
        this.onAudioStarted = onAudioStarted;
    }

    public Runnable getOnAudioStoppedOnError() {
        return onAudioStoppedOnError;
    }

    public void setOnAudioStoppedOnError(Runnable onAudioStoppedOnError) {
        this.onAudioStoppedOnError = onAudioStoppedOnError;
    }

    public void setReopenStream(Runnable reopenStream) {
        this.reopenStream = reopenStream;
    }

    public void setOnError(Runnable onError) {
        this.onError = onError;
    }

    public void setOnDecodeError(Runnable onDecodeError) {
        this.onDecodeError = onDecodeError;
    }

    /**
     * Above 0 it is the number of samples left before onAudioStarted; -1 means the callback has
     * already fired in this session.
     */
    private int onAudioStartedSamplesCounter;

    /**
     * A reusable decoded-audio buffer: samples is fixed at the decoder's result size, and filled
     * records how much of it one decode() wrote.
     */
    public class SamplesPoolItem {

        public short[] samples;
        public int filled;

        public SamplesPoolItem(int decodedBufferSize) {
            this.samples = new short[decodedBufferSize];
            this.filled = 0;
        }
    }

    /**
     * WavePlayer calls this once it has played an item, and run() uses it to return the item to
     * the pool.
     */
    public interface OnSamplesItemPlayed {
        void onPlayed(SamplesPoolItem item);
    }

    /**
     * Fires onDecodeError when it is set; the decode loop calls this after a decode() that returns
     * zero samples.
     */
    private void fireOnDecodeError() {
        if (onDecodeError != null) {
            onDecodeError.run();
        }
    }

    private void fireOnError() {
        if (onError != null) {
            onError.run();
        }
    }

    /**
     * Implements StoppedState so ProbeModule can see when the session has ended.
     */
    @Override
    public boolean getStopped() {
        return stopped;
    }

    @Override
    public boolean getStopping() {
        return stopping;
    }

}
