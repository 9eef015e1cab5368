/*
 * Bridges the Decoder contract to static native functions. Every call that needs decoder state
 * passes handle along, so the Java object holds only the codec id, the input size and the handle.
 * getInputBufferSize, getResultBufferSize and getLeftBytesAfterLastDecode answer from Java alone.
 * init loads the library, drops any earlier handle and opens a new one.
 */
package com.mirabex.media.decoder;

import com.mirabex.media.LibraryLoader;
import com.axhive.logging.LogFactory;

/**
 * A decoder whose work is done in the native library mm_jni (loaded through LibraryLoader). The
 * native side keeps its state behind handle: the parser (which holds a partial frame until the next
 * bytes complete it), the decoded samples that did not fit in the last result buffer, and the
 * stream format.
 */
public abstract class NativeDecoder implements Decoder {

    /**
     * Codec ids passed to the native side; each subclass picks one in its constructor.
     */
    protected static final int CODEC_AAC = 1;
    protected static final int CODEC_MP3 = 2;

    /**
     * Counted in shorts, so 32768 shorts is 64 KiB of PCM, for example 16384 interleaved stereo
     * frames.
     */
    private static final int RESULT_BUFFER_SIZE = 32768;

    private final int codec;
    private final int inputBufferSize;
    /**
     * 0 means no native decoder is open; init and release both keep this true.
     */
    private long handle = 0;

    protected NativeDecoder(int codec, int inputBufferSize) {
        this.codec = codec;
        this.inputBufferSize = inputBufferSize;
    }

    @Override
    public boolean init(int targetSamplerate, boolean additionalLogs) {
        try {
            LibraryLoader.loadLibrary();
        } catch (UnsatisfiedLinkError e) {
            LogFactory.get().e(getClass(), "can`t load library", e);
            return false;
        }
        // Frees a handle left by an earlier init, so calling init twice does not leak the first
        // native decoder.
        release();
        handle = nativeInit(codec, targetSamplerate, inputBufferSize, additionalLogs);
        // nativeInit returns 0 on failure, so init reports false and the handle stays 0.
        return handle != 0;
    }

    @Override
    public boolean prepare(byte[] buffer, int readed) {
        return nativePrepare(handle, buffer, readed);
    }

    @Override
    public int getSamplerate() {
        return nativeGetSamplerate(handle);
    }

    @Override
    public int getChannelsCount() {
        return nativeGetChannelsCount(handle);
    }

    @Override
    public int getInputBufferSize() {
        return inputBufferSize;
    }

    @Override
    public int decode(byte[] packetBuffer, int pktSize, short[] result) {
        return nativeDecode(handle, packetBuffer, pktSize, result);
    }

    /**
     * Always 0: every byte handed in goes to the native parser.
     */
    @Override
    public int getLeftBytesAfterLastDecode() {
        return 0;
    }

    @Override
    public boolean isNeedRefillBufferAfterLastDecode() {
        return nativeIsNeedRefill(handle);
    }

    @Override
    public int getResultBufferSize() {
        return RESULT_BUFFER_SIZE;
    }

    @Override
    public void release() {
        if (handle != 0) {
            // Resetting to 0 turns a second release into a no-op.
            nativeRelease(handle);
            handle = 0;
        }
    }

    @Override
    public boolean checkIfSupported() {
        try {
            LibraryLoader.loadLibrary();
            // Needs only the codec id, not a handle, so it works before init. A library that fails
            // to load counts as unsupported.
            return nativeIsSupported(codec);
        } catch (UnsatisfiedLinkError e) {
            LogFactory.get().e(getClass(), "Looks like decoder is not supported", e);
            return false;
        }
    }

    private static native long nativeInit(int codec, int targetSamplerate, int inputBufferSize, boolean additionalLogs);

    private static native boolean nativePrepare(long handle, byte[] buffer, int readed);

    private static native int nativeDecode(long handle, byte[] buffer, int readed, short[] result);

    private static native int nativeGetSamplerate(long handle);

    private static native int nativeGetChannelsCount(long handle);

    private static native boolean nativeIsNeedRefill(long handle);

    private static native void nativeRelease(long handle);

    private static native boolean nativeIsSupported(int codec);
}
