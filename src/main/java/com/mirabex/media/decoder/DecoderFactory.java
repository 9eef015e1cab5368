/*
 * Maps an integer decoder type to a newly created decoder instance and logs which one it builds.
 * FFMPEG_AAC, FFMPEG_MP3 and OPENCORE_AAC each create a different class, while any other value,
 * including UNKNOWN, logs an error and yields null.
 */
package com.mirabex.media.decoder;

import android.os.Build;

import com.mirabex.media.decoder.ffmpeg.AACDecoder;
import com.mirabex.media.decoder.ffmpeg.MP3Decoder;
import com.axhive.logging.LogFactory;

public class DecoderFactory {
    /**
     * {@link com.mirabex.media.decoder.ffmpeg.AACDecoder}
     */
    public static final int FFMPEG_AAC = 1;
    /**
     * {@link com.mirabex.media.decoder.ffmpeg.MP3Decoder}
     */
    public static final int FFMPEG_MP3 = 2;
    /**
     * {@link com.mirabex.media.decoder.opencore.AACDecoder}
     */
    public static final int OPENCORE_AAC = 3;
    /**
     * No case in createDecoder matches this value, so it ends in the default branch and returns
     * null.
     */
    public static final int UNKNOWN = 4;

    /**
     * Builds a new instance on every call; callers must handle null for unmatched types.
     */
    public Decoder createDecoder(int decoderType) {
        Decoder decoder = null;
        switch (decoderType) {
            case FFMPEG_AAC:
                if (decoder == null) {
                    LogFactory.get().i(DecoderFactory.class, "Creating ffmpeg AAC decoder");
                    decoder = new AACDecoder();
                }
                break;
            case FFMPEG_MP3:
                // Logs the device model before creating the MP3 decoder.
                LogFactory.get().i(DecoderFactory.class, Build.MODEL);
                if (decoder == null) {
                    LogFactory.get().i(DecoderFactory.class, "Creating ffmpeg MP3 decoder");
                    decoder = new MP3Decoder();
                }
                break;
            case OPENCORE_AAC:
                if (decoder == null) {
                    LogFactory.get().i(DecoderFactory.class, "Creating OpenCore AAC decoder");
                    decoder = new com.mirabex.media.decoder.opencore.AACDecoder();
                }
                break;
            default:
                LogFactory.get().e(DecoderFactory.class, "Unknown decoderType=" + decoderType);
                break;
        }
        return decoder;
    }
}
