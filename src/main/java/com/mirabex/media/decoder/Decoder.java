/*
 * Defines how a stream player turns compressed chunks into PCM. The caller calls init, then
 * prepare until the format is known, then decode repeatedly. After each decode call, the leftover
 * and refill answers tell the caller how much to read next. release frees the decoder, and init
 * can open it again.
 */
package com.mirabex.media.decoder;

/**
 * A compressed audio decoder fed in chunks from a stream. The decoder keeps the bytes it could not
 * use yet (a partial frame, or data left over when the result buffer was full) and decodes them
 * first on the next call. Output is 16-bit interleaved PCM.
 */
public interface Decoder {

    /**
     * Opens the decoder. A target rate of -1 keeps the stream's own rate; any other value makes
     * the output resampled to it. May be called again after {@link #release()}.
     */
    boolean init(int targetSamplerate, boolean additionalLogs);

    /**
     * Feeds readed bytes and decodes the whole frames in them only to learn the stream format; the
     * samples are dropped. Returns true when a frame was decoded, so the sample rate and channel
     * count can be read.
     */
    boolean prepare(byte[] buffer, int readed);

    /**
     * Meaningful once prepare has returned true.
     */
    int getSamplerate();

    /**
     * Meaningful once prepare has returned true.
     */
    int getChannelsCount();

    /**
     * The size of the input buffer the caller reads into; the caller never hands more bytes.
     */
    int getInputBufferSize();

    /**
     * Appends pktSize bytes of packetBuffer to the bytes kept from the last call (pktSize 0 adds
     * nothing) and decodes them into result. Returns the number of shorts written.
     */
    int decode(byte[] packetBuffer, int pktSize, short[] result);

    /**
     * Number of bytes kept by the decoder after the last call; the caller reads that many fewer.
     */
    int getLeftBytesAfterLastDecode();

    /**
     * False when the kept bytes still hold decodable data that did not fit in the result buffer,
     * so the next decode must be called without new input.
     */
    boolean isNeedRefillBufferAfterLastDecode();

    /**
     * Number of shorts the result buffer passed to decode must hold.
     */
    int getResultBufferSize();

    /**
     * Frees the decoder state; init must run again before further use.
     */
    void release();

    /**
     * Reports whether this codec can be used on the device; callers can ask this before init.
     */
    boolean checkIfSupported();
}
