/*
 * Stand-in for the native decoding library mm_jni (its ffmpeg AAC/MP3 and OpenCORE AAC decoders),
 * which cannot be had. It backs com.mirabex.media.decoder.NativeDecoder (the JNI side of
 * decoder.ffmpeg.AACDecoder, decoder.ffmpeg.MP3Decoder and decoder.opencore.AACDecoder) with
 * libavcodec (parser + decoder) and libswresample (16-bit interleaved PCM at the target rate).
 *
 * Build:
 *   gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux stubs/native/mm_jni.c \
 *       $(pkg-config --cflags --libs libavcodec libswresample libavutil) -o target/native/libmm_jni.so
 *
 * Contract (see Decoder.java): prepare decodes every whole frame it is given and drops the samples (it only
 * learns the format); decode decodes every whole frame, fills the result array and keeps the samples
 * that did not fit, asking for no refill until they are handed out. A partial frame at the end stays
 * in the parser until the next bytes complete it.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <libavcodec/avcodec.h>
#include <libavutil/channel_layout.h>
#include <libavutil/samplefmt.h>
#include <libswresample/swresample.h>

#define CODEC_AAC 1
#define CODEC_MP3 2

typedef struct {
    int logs;
    int target_rate;              /* -1: keep the stream's rate */
    AVCodecContext *ctx;
    AVCodecParserContext *parser;
    AVFrame *frame;
    SwrContext *swr;
    int swr_in_rate;
    int swr_in_format;
    AVChannelLayout swr_in_layout;
    int swr_out_rate;
    int swr_out_channels;
    int out_rate;                 /* 0 until a frame has been decoded */
    int out_channels;
    uint8_t *in;                  /* the bytes of this call, padded for the parser */
    int in_len;
    int in_cap;
    int16_t *pcm;                 /* decoded samples not handed out yet (in shorts) */
    int pcm_pos;
    int pcm_len;
    int pcm_cap;
    int need_refill;
} MmDecoder;

static enum AVCodecID codec_id(int codec) {
    return codec == CODEC_MP3 ? AV_CODEC_ID_MP3 : AV_CODEC_ID_AAC;
}

static void mm_free(MmDecoder *d) {
    if (d == NULL) {
        return;
    }
    if (d->parser != NULL) {
        av_parser_close(d->parser);
    }
    avcodec_free_context(&d->ctx);
    av_frame_free(&d->frame);
    swr_free(&d->swr);
    av_channel_layout_uninit(&d->swr_in_layout);
    free(d->in);
    free(d->pcm);
    free(d);
}

/* Copies n bytes of the Java array into the input buffer. */
static void append_input(JNIEnv *env, MmDecoder *d, jbyteArray buffer, jint n) {
    if (buffer == NULL || n <= 0) {
        return;
    }
    jsize length = (*env)->GetArrayLength(env, buffer);
    if (n > length) {
        n = length;
    }
    int need = n + AV_INPUT_BUFFER_PADDING_SIZE;
    if (need > d->in_cap) {
        uint8_t *grown = realloc(d->in, need);
        if (grown == NULL) {
            return;
        }
        d->in = grown;
        d->in_cap = need;
    }
    (*env)->GetByteArrayRegion(env, buffer, 0, n, (jbyte *) d->in);
    d->in_len = n;
    memset(d->in + n, 0, AV_INPUT_BUFFER_PADDING_SIZE);
}

/* Makes the resampler match the frame's format and the output format. */
static int ensure_swr(MmDecoder *d, AVFrame *frame) {
    AVChannelLayout in_layout;
    if (frame->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC) {
        av_channel_layout_default(&in_layout, frame->ch_layout.nb_channels);
    } else if (av_channel_layout_copy(&in_layout, &frame->ch_layout) < 0) {
        return -1;
    }
    if (d->swr != NULL && d->swr_in_rate == frame->sample_rate && d->swr_in_format == frame->format
            && av_channel_layout_compare(&d->swr_in_layout, &in_layout) == 0
            && d->swr_out_rate == d->out_rate && d->swr_out_channels == d->out_channels) {
        av_channel_layout_uninit(&in_layout);
        return 0;
    }
    swr_free(&d->swr);
    AVChannelLayout out_layout;
    av_channel_layout_default(&out_layout, d->out_channels);
    int result = swr_alloc_set_opts2(&d->swr, &out_layout, AV_SAMPLE_FMT_S16, d->out_rate,
            &in_layout, frame->format, frame->sample_rate, 0, NULL);
    av_channel_layout_uninit(&out_layout);
    if (result >= 0) {
        result = swr_init(d->swr);
    }
    if (result < 0) {
        swr_free(&d->swr);
        av_channel_layout_uninit(&in_layout);
        if (d->logs) {
            fprintf(stderr, "mm_jni: can't set up resampler %d Hz -> %d Hz\n", frame->sample_rate, d->out_rate);
        }
        return -1;
    }
    av_channel_layout_uninit(&d->swr_in_layout);
    d->swr_in_layout = in_layout;
    d->swr_in_rate = frame->sample_rate;
    d->swr_in_format = frame->format;
    d->swr_out_rate = d->out_rate;
    d->swr_out_channels = d->out_channels;
    return 0;
}

static void take_format(MmDecoder *d, AVFrame *frame) {
    d->out_rate = d->target_rate > 0 ? d->target_rate : frame->sample_rate;
    d->out_channels = frame->ch_layout.nb_channels;
}

/* Resamples the frame to 16-bit interleaved PCM at the end of the pending samples. */
static void convert_frame(MmDecoder *d, AVFrame *frame) {
    if (d->out_rate <= 0 || d->out_channels <= 0) {
        take_format(d, frame);
    }
    if (ensure_swr(d, frame) < 0) {
        return;
    }
    if (d->pcm_pos > 0) {
        memmove(d->pcm, d->pcm + d->pcm_pos, (d->pcm_len - d->pcm_pos) * sizeof(int16_t));
        d->pcm_len -= d->pcm_pos;
        d->pcm_pos = 0;
    }
    int max_out = swr_get_out_samples(d->swr, frame->nb_samples);
    if (max_out <= 0) {
        return;
    }
    int need = d->pcm_len + max_out * d->out_channels;
    if (need > d->pcm_cap) {
        int16_t *grown = realloc(d->pcm, need * sizeof(int16_t));
        if (grown == NULL) {
            return;
        }
        d->pcm = grown;
        d->pcm_cap = need;
    }
    uint8_t *out = (uint8_t *) (d->pcm + d->pcm_len);
    int converted = swr_convert(d->swr, &out, max_out, (const uint8_t **) frame->extended_data, frame->nb_samples);
    if (converted > 0) {
        d->pcm_len += converted * d->out_channels;
    }
}

/*
 * Decodes one parsed packet. With keep set the samples are queued for decode, otherwise only the
 * format is taken. Returns the number of frames decoded.
 */
static int decode_packet(MmDecoder *d, uint8_t *data, int size, int keep) {
    AVPacket *packet = av_packet_alloc();
    if (packet == NULL) {
        return 0;
    }
    packet->data = data;
    packet->size = size;
    int frames = 0;
    int result = avcodec_send_packet(d->ctx, packet);
    av_packet_free(&packet);
    if (result < 0) {
        if (d->logs) {
            fprintf(stderr, "mm_jni: packet of %d bytes rejected (%d)\n", size, result);
        }
        return 0;
    }
    while (avcodec_receive_frame(d->ctx, d->frame) >= 0) {
        if (d->frame->sample_rate > 0 && d->frame->ch_layout.nb_channels > 0 && d->frame->nb_samples > 0) {
            frames++;
            if (keep) {
                convert_frame(d, d->frame);
            } else {
                take_format(d, d->frame);
            }
        }
        av_frame_unref(d->frame);
    }
    return frames;
}

/*
 * Runs the parser over the input bytes from offset, stopping after one packet. Returns the bytes
 * used, or -1 when the parser can go no further with what it has.
 */
static int parse_one(MmDecoder *d, int offset, int keep, int *frames) {
    uint8_t *data = NULL;
    int size = 0;
    int used = av_parser_parse2(d->parser, d->ctx, &data, &size, d->in + offset, d->in_len - offset,
            AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
    if (used < 0) {
        return -1;
    }
    if (size > 0) {
        *frames += decode_packet(d, data, size, keep);
    } else if (used == 0) {
        return -1;
    }
    return used;
}

JNIEXPORT jlong JNICALL Java_com_mirabex_media_decoder_NativeDecoder_nativeInit(JNIEnv *env, jclass cls,
        jint codec, jint targetSamplerate, jint inputBufferSize, jboolean additionalLogs) {
    MmDecoder *d = calloc(1, sizeof(MmDecoder));
    if (d == NULL) {
        return 0;
    }
    d->logs = additionalLogs ? 1 : 0;
    d->target_rate = targetSamplerate;
    d->need_refill = 1;
    av_log_set_level(d->logs ? AV_LOG_INFO : AV_LOG_QUIET);

    const AVCodec *decoder = avcodec_find_decoder(codec_id(codec));
    d->parser = av_parser_init(codec_id(codec));
    d->ctx = decoder != NULL ? avcodec_alloc_context3(decoder) : NULL;
    d->frame = av_frame_alloc();
    d->in_cap = (inputBufferSize > 0 ? inputBufferSize : 8192) * 2 + AV_INPUT_BUFFER_PADDING_SIZE;
    d->in = malloc(d->in_cap);
    if (d->parser == NULL || d->ctx == NULL || d->frame == NULL || d->in == NULL
            || avcodec_open2(d->ctx, decoder, NULL) < 0) {
        if (d->logs) {
            fprintf(stderr, "mm_jni: can't open decoder for codec %d\n", codec);
        }
        mm_free(d);
        return 0;
    }
    return (jlong) (intptr_t) d;
}

JNIEXPORT jboolean JNICALL Java_com_mirabex_media_decoder_NativeDecoder_nativePrepare(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray buffer, jint readed) {
    MmDecoder *d = (MmDecoder *) (intptr_t) handle;
    if (d == NULL) {
        return JNI_FALSE;
    }
    append_input(env, d, buffer, readed);
    int frames = 0;
    int offset = 0;
    while (offset < d->in_len) {
        int used = parse_one(d, offset, 0, &frames);
        if (used < 0) {
            break;
        }
        offset += used;
    }
    d->in_len = 0;
    d->pcm_pos = 0;
    d->pcm_len = 0;
    d->need_refill = 1;
    if (d->logs) {
        fprintf(stderr, "mm_jni: prepare decoded %d frames, %d Hz, %d channels\n", frames, d->out_rate, d->out_channels);
    }
    return frames > 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_mirabex_media_decoder_NativeDecoder_nativeDecode(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray buffer, jint readed, jshortArray result) {
    MmDecoder *d = (MmDecoder *) (intptr_t) handle;
    if (d == NULL || result == NULL) {
        return 0;
    }
    append_input(env, d, buffer, readed);
    int frames = 0;
    int offset = 0;
    while (offset < d->in_len) {
        int used = parse_one(d, offset, 1, &frames);
        if (used < 0) {
            break;
        }
        offset += used;
    }
    d->in_len = 0;

    int written = d->pcm_len - d->pcm_pos;
    int capacity = (*env)->GetArrayLength(env, result);
    if (written > capacity) {
        written = capacity;
        if (d->out_channels > 1) {
            written -= written % d->out_channels;
        }
    }
    if (written > 0) {
        (*env)->SetShortArrayRegion(env, result, 0, written, d->pcm + d->pcm_pos);
        d->pcm_pos += written;
    }
    if (d->pcm_pos >= d->pcm_len) {
        d->pcm_pos = 0;
        d->pcm_len = 0;
    }
    d->need_refill = d->pcm_len == 0 ? 1 : 0;
    return written;
}

JNIEXPORT jint JNICALL Java_com_mirabex_media_decoder_NativeDecoder_nativeGetSamplerate(JNIEnv *env, jclass cls, jlong handle) {
    MmDecoder *d = (MmDecoder *) (intptr_t) handle;
    return d == NULL ? 0 : d->out_rate;
}

JNIEXPORT jint JNICALL Java_com_mirabex_media_decoder_NativeDecoder_nativeGetChannelsCount(JNIEnv *env, jclass cls, jlong handle) {
    MmDecoder *d = (MmDecoder *) (intptr_t) handle;
    return d == NULL ? 0 : d->out_channels;
}

JNIEXPORT jboolean JNICALL Java_com_mirabex_media_decoder_NativeDecoder_nativeIsNeedRefill(JNIEnv *env, jclass cls, jlong handle) {
    MmDecoder *d = (MmDecoder *) (intptr_t) handle;
    return (d == NULL || d->need_refill) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_mirabex_media_decoder_NativeDecoder_nativeRelease(JNIEnv *env, jclass cls, jlong handle) {
    mm_free((MmDecoder *) (intptr_t) handle);
}

JNIEXPORT jboolean JNICALL Java_com_mirabex_media_decoder_NativeDecoder_nativeIsSupported(JNIEnv *env, jclass cls, jint codec) {
    return avcodec_find_decoder(codec_id(codec)) != NULL ? JNI_TRUE : JNI_FALSE;
}
