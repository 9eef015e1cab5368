/*
 * Replaces AudioTrack's short-PCM write so that every write counts its samples, tracks the loudest
 * one and notes the track's rate in static fields a test can read. A blocking write is slowed to
 * real time: it sleeps whenever the frames written run more than half a second ahead of the time
 * since the first write.
 */
package com.mirabex.tunekast3.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's sound device: takes the 16-bit PCM the app writes to an AudioTrack at the pace the
 * device plays it, keeping half a second ahead (Robolectric's own shadow takes none of it), and
 * keeps what a listener could tell of it.
 */
@Implements(value = AudioTrack.class, isInAndroidSdk = false)
public class ShadowPcmAudioTrack extends ShadowAudioTrack {
    /**
     * Static and volatile because the app writes from its own audio thread while the test reads
     * from another; every track adds to the same totals until reset is called.
     */
    public static volatile long samplesWritten;
    public static volatile int peak;
    public static volatile int sampleRate;

    @RealObject
    private AudioTrack realTrack;
    /**
     * Zero means this track has not been written yet; framesPlayed counts frames since then.
     */
    private long startNanos;
    private long framesPlayed;

    public static void reset() {
        samplesWritten = 0;
        peak = 0;
        sampleRate = 0;
    }

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        int max = peak;
        for (int i = offset; i < offset + size; i++) {
            // Each short is widened to int before Math.abs, so -32768 gives 32768 instead of
            // overflowing.
            max = Math.max(max, Math.abs(data[i]));
        }
        peak = max;
        sampleRate = realTrack.getSampleRate();
        samplesWritten += size;
        if (startNanos == 0) {
            startNanos = System.nanoTime();
        }
        // A frame holds one sample per channel, so 4,410 stereo shorts give 2,205 frames.
        framesPlayed += size / Math.max(1, realTrack.getChannelCount());
        // At 44,100 Hz, 88,200 frames equal 2,000 ms of audio; at 1,200 ms after the first write
        // this gives 2,000 − 1,200 − 500 = 300 ms of sleep.
        long aheadMillis = (startNanos + framesPlayed * 1000000000L / Math.max(1, sampleRate) - System.nanoTime()) / 1000000L - 500;
        // Non-blocking writes never wait.
        if (blocking && aheadMillis > 0) {
            try {
                Thread.sleep(aheadMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The whole write is always reported as accepted.
        return size;
    }
}
