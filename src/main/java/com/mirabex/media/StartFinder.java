/*
 * Finds where decodable audio starts in a stream before playback. It maps the stream format and
 * audio mode to a decoder type, creates that decoder from the factory, then repeatedly fills an
 * input buffer from the stream and asks the decoder to prepare on it. Preparation must succeed
 * with the expected channel count within TRIES_COUNT passes, and the decoder is re-initialised
 * after each failed prepare. On success, the bytes the decoder left unconsumed are returned for
 * the audio track. On failure, stop or interruption the method returns null, calling onError for
 * format or I/O problems and onAudioStoppedOnError for decoder problems.
 */
package com.mirabex.media;

import com.mirabex.media.decoder.Decoder;
import com.mirabex.media.decoder.DecoderFactory;
import com.axhive.logging.LogFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * when we play from stopped state we just open stream
 * but in many cases we need to find sync and some data before open audio track
 * to to this we parse start of stream and move to audioTrack only corresponding bytes
 */
public class StartFinder {

    /**
     * Number of fill-and-prepare passes; the counter is decremented before each pass, so the 20th
     * pass is the last.
     */
    public static final int TRIES_COUNT = 20;

    /**
     * AAC and AAC+ share the FFMPEG_AAC decoder in both audio modes. An unknown mode throws a
     * RuntimeException, which findStart does not catch, while an unknown stream type is only
     * logged and yields -1.
     */
    private int getDecoderType(int streamType, int audioMode) throws IOException, InterruptedException {
        int decoderType = -1;
        switch (streamType) {
            case StreamPlayer.AACP_FORMAT:
            case StreamPlayer.AAC_FORMAT:
                switch (audioMode) {
                    case StreamPlayer.LQ_AUDIO_MODE:
                        decoderType = DecoderFactory.FFMPEG_AAC;
                        break;
                    case StreamPlayer.HQ_AUDIO_MODE:
                        decoderType = DecoderFactory.FFMPEG_AAC;
                        break;
                    default:
                        throw new RuntimeException("unknown audio mode = " + audioMode);
                }
                break;
            case StreamPlayer.MP3_FORMAT:
                decoderType = DecoderFactory.FFMPEG_MP3;
                break;
            case StreamPlayer.UNKNOWN_FORMAT:
                decoderType = DecoderFactory.UNKNOWN;
                break;
            default:
                LogFactory.get().e(
                        StreamPlayer.class,
                        "unknown streamType = " + streamType
                );
        }
        return decoderType;
    }

    // fill input buffer from input stream
    // return count of bytes to decode (0 if the decoder doesn't need a refill)
    private int fillBuffer(final StoppedState stoppedState, final InputStream inputStream,
                            final byte[] buffer, final Decoder decoder, final int inputBufferSize) throws IOException, InterruptedException {
        // Bytes the decoder needs refilled: the buffer size minus what it kept from the last
        // decode, e.g. 4096 - 1000 = 3096.
        int iRestBuffer = inputBufferSize - decoder.getLeftBytesAfterLastDecode();
        if (decoder.isNeedRefillBufferAfterLastDecode()) {
            int iRead = 0;
            int need = iRestBuffer;
            // Keeps reading until need bytes have arrived, the stream ends, or the stop state is
            // set; a negative count breaks with the bytes read so far, and a zero-length read
            // loops again. Reads land at index iRead from the start of the buffer, so reads of
            // 2000 and 1096 fill positions 0 to 3095 and return 3096.
            while(!stoppedState.getStopped() && !stoppedState.getStopping()) {
                // The anonymous read needs effectively final copies of the loop variables.
                final int finalIRead = iRead;
                final int finalNeed = need;
                InterruptableRead<Integer, IOException> interruptableRead = new InterruptableRead<Integer, IOException>() {
                    @Override
                    protected Integer read() throws IOException {
                        Integer newlyRead = 0;
                        if (inputStream != null) {
                            if (buffer != null) {
                                newlyRead = inputStream.read(buffer, finalIRead, finalNeed - finalIRead);
                            }
                        }
                        return newlyRead;
                    }
                };

                Integer newlyRead = interruptableRead.get();

                //  if some bytes readed then add to counter
                if (newlyRead >= 0) {
                    iRead = iRead + newlyRead;

                    //  maybe we read not all needed bytes
                    if (iRead < need) {
                        //  trying to read other bytes
                        continue;
                    }
                }
                break;
            }
            // The bytes actually read, which is fewer than need after end of stream or a stop.
            iRestBuffer = iRead;
        } else {
                // no data has been read
                iRestBuffer = 0;
        }
        return iRestBuffer;
    }

    // if ok return non empty array which contain initial bytes to copy to audioTrack
    public byte[] findStart(
            InputStream inputStream,
            StoppedState stoppedState,
            int streamType,
            int audioMode,
            int sampleRate,
            int channelsCount,
            DecoderFactory decoderFactory,
            Runnable onError,
            Runnable onAudioStoppedOnError
    ) throws InterruptedException {
        // Assigned only after a successful prepare, so null signals failure, stop or interruption.
        byte[] result = null;

        int decoderType;
        try {
            decoderType = getDecoderType(streamType, audioMode);
            // 4 and -1 mark an unknown decoder type
            if(decoderType == DecoderFactory.UNKNOWN || decoderType == -1) {
                LogFactory.get().e(
                        StreamPlayer.class,
                        "Decoder type is UNKNOWN"
                );
                // A failed type lookup calls onError before any decoder is created.
                if (onError != null) {
                    onError.run();
                }
                return result;
            }
        } catch(IOException e) {
            LogFactory.get().e(
                    StreamPlayer.class,
                    "Can't get decoder type",
                    e
            );
            if (onError != null) {
                onError.run();
            }
            return result;
        }

        //  create decoder depending on audio type
        Decoder decoder = decoderFactory.createDecoder(decoderType);
        //  if thread is interrupted then skip this function
        if (!Thread.interrupted()) {
            if (decoder.init(sampleRate, DECODER_ADDITIONAL_LOGS)) {
                //  define buffer size
                int inputBufferSize = decoder.getInputBufferSize();

                //  create buffer
                byte[] inputBuffer = new byte[inputBufferSize];

                int counter = TRIES_COUNT;
                while(true) {
                    --counter;

                    //  number of bytes to decode
                    int iRestBuffer;
                    try {
                        // IOException ends the search with onError, while InterruptedException
                        // releases the decoder and is rethrown.
                        iRestBuffer = fillBuffer(stoppedState, inputStream, inputBuffer, decoder, inputBufferSize);
                    } catch(IOException e) {
                        LogFactory.get().e(
                                StreamPlayer.class,
                                "Can't fill buffer",
                                e
                        );
                        decoder.release();
                        if (onError != null) {
                            onError.run();
                        }
                        return result;
                    } catch(InterruptedException e) {
                        decoder.release();
                        throw e;
                    }

                    // Interruption is checked around each blocking or decoding step, so a
                    // cancelled start releases the decoder and returns without invoking any
                    // callback.
                    if(Thread.interrupted()) {
                        decoder.release();
                        return result;
                    }

                    // iRestBuffer is 0 when the decoder reported no refill need, so prepare is
                    // then called with a count of 0.
                    boolean prepared = decoder.prepare(inputBuffer, iRestBuffer);

                    if(Thread.interrupted()) {
                        decoder.release();
                        return result;
                    }

                    if (!prepared) {
                        if(Thread.interrupted()) {
                            decoder.release();
                            return result;
                        }

                        // The counter reaches 0 on the 20th pass, so a failure then gives up with
                        // onAudioStoppedOnError instead of retrying.
                        if (counter <= 0) {
                            decoder.release();
                            if (onAudioStoppedOnError != null) {
                                onAudioStoppedOnError.run();
                            }
                            String message = "can't prepare Decoder (" + decoder.getClass() + ")";
                            LogFactory.get().e(
                                    StreamPlayer.class,
                                    message
                            );
                            return result;
                        } else {
                            if(Thread.interrupted()) {
                                decoder.release();
                                return result;
                            }

                            LogFactory.get().e(
                                    StreamPlayer.class,
                                    "trying reinit decoder"
                            );
                            // A failed prepare is followed by release and a fresh init with the
                            // same sample rate before the next pass refills the buffer.
                            decoder.release();
                            if (!decoder.init(sampleRate, DECODER_ADDITIONAL_LOGS)) {
                                if (onAudioStoppedOnError != null) {
                                    onAudioStoppedOnError.run();
                                }
                                LogFactory.get().e(
                                        StreamPlayer.class,
                                        "can't re-init AACDecoder (" + decoder.getClass() + ")"
                                );
                                return result;
                            }
                        }
                    } else {
                        if (decoder.getChannelsCount() != channelsCount) {
                            LogFactory.get().w(
                                    ProbeModule.StreamInfo.class,
                                    "Trying again. Found channelsCount=" + decoder.getChannelsCount() + " but we need " + channelsCount
                            );

                            // Prepare can succeed with the wrong channel count; that counts as a
                            // failed attempt against the same retry count, without a reinit.
                            if (counter <= 0) {
                                decoder.release();
                                if (onAudioStoppedOnError != null) {
                                    onAudioStoppedOnError.run();
                                }
                                LogFactory.get().e(
                                        StreamPlayer.class,
                                        "can't prepare Decoder (" + decoder.getClass() + ")"
                                );
                                return result;
                            }
                            prepared = false;
                        }
                    }

                    if(Thread.interrupted()) {
                        decoder.release();
                        return result;
                    }

                    // Only a prepare with the right channel count leaves the loop; every other
                    // outcome retries or has already returned.
                    if (prepared) {
                        break;
                    }
                }
                //  do some logging
                LogFactory.get().i(StreamPlayer.class, "prepared Decoder (" + decoder.getClass() + ")");

                // Copies the tail of the buffer the decoder did not consume: with an input buffer
                // of 4096 and 1500 bytes left, positions 2596 to 4095 become a 1500-byte result.
                result = new byte[decoder.getLeftBytesAfterLastDecode()];
                System.arraycopy(
                            inputBuffer,
                            inputBufferSize - decoder.getLeftBytesAfterLastDecode(),
                            result,
                            0,
                            decoder.getLeftBytesAfterLastDecode()
                    );

                // Release comes after the copy because the copy length is still queried from the
                // decoder.
                decoder.release();

                LogFactory.get().i(
                        StreamPlayer.class,
                        "found start. Rest bytes: " + result.length
                );
            } else {
                // An init failure reports through onAudioStoppedOnError and returns null.
                if (onAudioStoppedOnError != null) {
                    onAudioStoppedOnError.run();
                }
                LogFactory.get().i(StreamPlayer.class, "can't init AACDecoder (" + decoder.getClass() + ")");
            }
        }
        return result;
    }

    private static final boolean DEBUG_MODE = false;
    /**
     * Passed to both decoder.init calls, turning extra decoder logging off.
     */
    private static final boolean DECODER_ADDITIONAL_LOGS = false;
}
