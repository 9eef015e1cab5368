/*
 * Records the wall time between start and stop, then has an ffmpeg process write a tone of that
 * length to the recorder's output path. It then registers that path and length with
 * ShadowMediaPlayer, so the app's later playback sees a matching duration.
 */
package com.mirabex.tunekast3.host;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's microphone: what a MediaRecorder records between start and stop is a 440 Hz tone of
 * that length, encoded with Debian's ffmpeg into the output file (AAC in MP4 or 3GP, as the
 * recorder's output format says), as the device would write it; a MediaPlayer then finds the
 * file with its length. Robolectric's own shadow writes no file.
 */
@Implements(value = MediaRecorder.class, isInAndroidSdk = false)
public class ShadowMicMediaRecorder extends ShadowMediaRecorder {
    /**
     * Milliseconds from System.nanoTime, which only counts forward and does not follow changes to
     * the wall clock.
     */
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = System.nanoTime() / 1000000;
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        // A stop right after start still yields a 0.1 s tone; a stop 2,350 ms after start gives
        // duration=2.35.
        long millis = Math.max(100, System.nanoTime() / 1000000 - startedAt);
        // Every format other than THREE_GPP gets an MP4 container.
        String format = getOutputFormat() == MediaRecorder.OutputFormat.THREE_GPP ? "3gp" : "mp4";
        try {
            // -nostdin keeps ffmpeg from reading the test's input, and -y overwrites whatever is
            // at the output path; all output is discarded so a full pipe can never stall the
            // process.
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i",
                    "sine=frequency=440:duration=" + millis / 1000.0, "-c:a", "aac", "-f", format, getOutputPath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (ffmpeg.waitFor() != 0) {
                throw new IllegalStateException("ffmpeg failed");
            }
        } catch (Exception e) {
            // A missing ffmpeg binary shows up here as well, since ProcessBuilder.start throws an
            // IOException.
            throw new IllegalStateException("the host can't record", e);
        }
        // The key is the same output path the app will hand to a MediaPlayer, and the length is
        // the recorded milliseconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getOutputPath()), new ShadowMediaPlayer.MediaInfo((int) millis, 0));
    }
}
