/*
 * Selects the MP3 codec id with a 26 * 1024 = 26624 byte input buffer, the most the caller hands
 * over per decode.
 */
package com.mirabex.media.decoder.ffmpeg;

import com.mirabex.media.decoder.NativeDecoder;

/**
 * MPEG audio (MP3) decoding through mm_jni's ffmpeg decoder. StreamPlayer reads 26 KiB at a time
 * for MP3, so the input buffer is that large.
 */
public class MP3Decoder extends NativeDecoder {

    private static final int INPUT_BUFFER_SIZE = 26 * 1024;

    public MP3Decoder() {
        super(CODEC_MP3, INPUT_BUFFER_SIZE);
    }
}
