/*
 * Fixes the codec to AAC and the read size to 8192 bytes per decode call on the ffmpeg native
 * path.
 */
package com.mirabex.media.decoder.ffmpeg;

import com.mirabex.media.decoder.NativeDecoder;

/**
 * ADTS AAC / AAC+ decoding through mm_jni's ffmpeg decoder.
 */
public class AACDecoder extends NativeDecoder {

    private static final int INPUT_BUFFER_SIZE = 8192;

    public AACDecoder() {
        super(CODEC_AAC, INPUT_BUFFER_SIZE);
    }
}
