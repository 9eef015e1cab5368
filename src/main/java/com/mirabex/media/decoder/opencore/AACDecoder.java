/*
 * Sets up the shared native decoder for AAC with an 8192-byte input buffer, the same values as the
 * ffmpeg AACDecoder.
 */
package com.mirabex.media.decoder.opencore;

import com.mirabex.media.decoder.NativeDecoder;

/**
 * ADTS AAC / AAC+ decoding through mm_jni's OpenCORE decoder (picked on ARM "...abi" CPUs).
 */
public class AACDecoder extends NativeDecoder {

    private static final int INPUT_BUFFER_SIZE = 8192;

    public AACDecoder() {
        super(CODEC_AAC, INPUT_BUFFER_SIZE);
    }
}
