/*
 * Probes MP3 input with Android's MediaCodec for the audio/mpeg type, without returning decoded
 * samples. init configures and starts the codec at the target sample rate (44100 when the target
 * is -1) with 2 channels, then waits for a free input buffer. prepare queues one buffer, waits up
 * to five seconds for one output event and discards any decoded data, then takes the next input
 * buffer without waiting. Unlike a plain rate check, prepare succeeds only when the codec produced
 * an output buffer or a buffers or format change within that wait. decode returns -1; callers
 * check isNeedRefillBufferAfterLastDecode to learn whether an input buffer is held.
 */
package com.mirabex.media.decoder.android41;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.mirabex.media.decoder.Decoder;
import com.axhive.logging.LogFactory;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MP3Decoder implements Decoder {

    /**
     * -1 means any sample rate is accepted by prepare.
     */
    private int targetSamplerate;

    private MediaCodec codec;
    private MediaFormat format;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    /**
     * Index of the held input buffer; a negative value means none is free.
     */
    private int inputBufferIndex;

    private boolean additionalLogs;

    private static final int MAX_BUFFER_SIZE = 8192;

    @Override
    public boolean init(int targetSamplerate, boolean additionalLogs) {
        this.targetSamplerate = targetSamplerate;
        this.additionalLogs = additionalLogs;

        try {
            codec = MediaCodec.createDecoderByType("audio/mpeg");
            format = MediaFormat.createAudioFormat("audio/mpeg", targetSamplerate == -1 ? 44100 : targetSamplerate, 2);
            codec.configure(format, null, null, 0);
            codec.start();
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
            // Timeout -1 blocks until a buffer is free, so a successful init always holds one.
            inputBufferIndex = codec.dequeueInputBuffer(-1);
            return true;
        } catch (Throwable e) {
            LogFactory.get().e(MP3Decoder.class, "Can't init coder", e);
            return false;
        }
    }

    @Override
    public boolean prepare(byte[] buffer, int readed) {
        // Becomes true only for the three known outcomes below; a timed-out wait leaves it false.
        boolean codecResponded = false;
        try {
            // With no input buffer held, the bytes passed in are not queued.
            if (inputBufferIndex >= 0) {
                inputBuffers[inputBufferIndex].put(buffer, 0, readed);
                codec.queueInputBuffer(inputBufferIndex, 0, readed, -1, 0);
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Waits up to 5000000 microseconds, 5 seconds, for output.
            int outputBufferIndex = codec.dequeueOutputBuffer(info, 5000000);

            if (outputBufferIndex >= 0) {
                codecResponded = true;
                // Decoded output is released without rendering, so prepare only checks that
                // decoding works.
                codec.releaseOutputBuffer(outputBufferIndex, false);
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                codecResponded = true;
                outputBuffers = codec.getOutputBuffers();
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                codecResponded = true;
                // Replaces the configured format, so later rate and channel queries reflect the
                // decoded stream.
                format = codec.getOutputFormat();
            }
            // Timeout 0 returns at once; a negative result makes isNeedRefillBufferAfterLastDecode
            // return false.
            inputBufferIndex = codec.dequeueInputBuffer(0);

            // For example, target 48000 with a reported 44100 fails at once, while target -1
            // passes the rate check for any rate.
            if (getSamplerate() != targetSamplerate && targetSamplerate != -1) {
                LogFactory.get().e(MP3Decoder.class, "Can't prepare coder (because samplerate = " + getSamplerate() + ")");
                return false;
            } else {
                // A matching rate without any codec response falls through to the failure log
                // below.
                if (codecResponded) {
                    return true;
                }
            }
        } catch (Throwable e) {
            LogFactory.get().e(MP3Decoder.class, "Can't prepare coder", e);
            return false;
        }
        // Reached only when the rate check passed but the codec produced nothing within the wait.
        LogFactory.get().e(MP3Decoder.class, "Can't prepare coder (because nothing decoded)");
        return false;
    }

    @Override
    public int getSamplerate() {
        return format.getInteger("sample-rate");
    }

    @Override
    public int getChannelsCount() {
        return format.getInteger("channel-count");
    }

    @Override
    public int getInputBufferSize() {
        return MAX_BUFFER_SIZE;
    }

    /**
     * Result must be filled by this method. Not supported in this version. Use {@link #isNeedRefillBufferAfterLastDecode()}
     */
    @Override
    public int decode(byte[] packetBuffer, int pktSize, short[] result) {
        // Not implemented. Need provide outBuffer
        return -1;
    }

    /**
     * Number of bytes, that not processed by decoder. Always will return 0 in this version. Use {@link #isNeedRefillBufferAfterLastDecode()}
     */
    @Override
    public int getLeftBytesAfterLastDecode() {
        // always 0
        return 0;
    }

    /**
     * Method for check about buffer can be refilled
     *
     * @return true if buffer can be refilled, false otherwise
     */
    @Override
    public boolean isNeedRefillBufferAfterLastDecode() {
        return inputBufferIndex >= 0;
    }

    @Override
    public int getResultBufferSize() {
        // Reports 1, unlike the AAC variant, which reports -1.
        return 1;
    }

    @Override
    public void release() {
        codec.stop();
        codec.release();
        // After release the codec is null, so init must run again before any other call.
        codec = null;
    }

    @Override
    public boolean checkIfSupported() {
        try {
            // Creates and immediately releases a decoder; any exception thrown counts as
            // unsupported.
            MediaCodec codec = MediaCodec.createDecoderByType("audio/mpeg");
            boolean supported = codec != null;
            codec.release();
            return supported;
        } catch (Throwable e) {
            LogFactory.get().e(MP3Decoder.class, "Looks like decoder is not supported", e);
            return false;
        }
    }
}
