/*
 * Probes AAC input with Android's MediaCodec for the audio/mp4a-latm type, without returning
 * decoded samples. init configures and starts the codec at the target sample rate (44100 when the
 * target is -1) with 2 channels, then waits for a free input buffer. prepare queues one buffer,
 * handles at most one output event and discards any decoded data, then takes the next input buffer
 * without waiting. getSamplerate and getChannelsCount read whatever format is current, so they
 * report the stream's values only after an output format change arrives. decode returns -1;
 * callers check isNeedRefillBufferAfterLastDecode to learn whether an input buffer is held.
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
public class AACDecoder implements Decoder {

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

    private static final int MAX_BUFFER_SIZE = 8192;

    private boolean additionalLogs;

    @Override
    public boolean init(int targetSamplerate, boolean additionalLogs) {
        this.targetSamplerate = targetSamplerate;
        this.additionalLogs = additionalLogs;

        try {
            codec = MediaCodec.createDecoderByType("audio/mp4a-latm");
            format = MediaFormat.createAudioFormat("audio/mp4a-latm", targetSamplerate == -1 ? 44100 : targetSamplerate, 2);
            codec.configure(format, null, null, 0);
            codec.start();
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
            // Timeout -1 blocks until a buffer is free, so a successful init always holds one.
            inputBufferIndex = codec.dequeueInputBuffer(-1);
            return true;
        } catch (Throwable e) {
            LogFactory.get().e(AACDecoder.class, "Can't init coder", e);
            return false;
        }
    }

    @Override
    public boolean prepare(byte[] buffer, int readed) {
        try {
            // With no input buffer held, the bytes passed in are not queued.
            if (inputBufferIndex >= 0) {
                inputBuffers[inputBufferIndex].put(buffer, 0, readed);
                // Queued with presentation time -1 and no flags.
                codec.queueInputBuffer(inputBufferIndex, 0, readed, -1, 0);
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Waits up to 5000000 microseconds, 5 seconds, for output, as the MP3 version does.
            int outputBufferIndex = codec.dequeueOutputBuffer(info, 5000000);
            if (outputBufferIndex >= 0) {
                // Decoded output is released without rendering, so prepare only checks that
                // decoding works.
                codec.releaseOutputBuffer(outputBufferIndex, false);
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = codec.getOutputBuffers();
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Replaces the configured format, so later rate and channel queries reflect the
                // decoded stream.
                format = codec.getOutputFormat();
            }
            // Timeout 0 returns at once; a negative result makes isNeedRefillBufferAfterLastDecode
            // return false.
            inputBufferIndex = codec.dequeueInputBuffer(0);

            // For example, target 48000 with a reported 44100 fails, while target -1 passes for
            // any rate.
            if (getSamplerate() != targetSamplerate && targetSamplerate != -1) {
                LogFactory.get().e(AACDecoder.class, "Can't prepare coder (because samplerate = " + getSamplerate() + ")");
                return false;
            } else {
                return true;
            }
        } catch (Throwable e) {
            LogFactory.get().e(AACDecoder.class, "Can't prepare coder", e);
            return false;
        }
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
        // Not implemented
        return -1;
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
            MediaCodec codec = MediaCodec.createDecoderByType("audio/mp4a-latm");
            boolean supported = codec != null;
            codec.release();
            return supported;
        } catch (Throwable e) {
            LogFactory.get().e(AACDecoder.class, "Looks like decoder is not supported", e);
            return false;
        }
    }
}
