/*
 * Plays one video from the "uri" extra in a VideoView with a MediaController, and keeps its place
 * across pause and resume. onCreate only sets the source. onResume seeks to the saved position and
 * starts playback, so the first resume starts at zero. onPause saves the position and pauses.
 */
package com.mirabex.tunekast3.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.mirabex.tunekast3.R;
import com.axhive.logging.LogFactory;

import roboguice.inject.InjectView;

/**
 * Plays the video from the "uri" extra full screen with media controls; with
 * "finish_on_completion" the screen closes when the video ends.
 */
public class VideoActivity extends BaseAdActivity {

	public static final String EXTRA_URI = "uri";
	public static final String EXTRA_FINISH_ON_COMPLETION = "finish_on_completion";

	@InjectView(R.id.video_activity_videoview)
	private VideoView videoView;

	/**
	 * Milliseconds into the video, saved in onPause. It lives only in this instance, not in a
	 * saved state bundle.
	 */
	private int position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_activity);

		String uri = getIntent().getStringExtra(EXTRA_URI);
		final boolean finishOnCompletion = getIntent().getBooleanExtra(EXTRA_FINISH_ON_COMPLETION, false);
		LogFactory.get().i(VideoActivity.class, "Play video: " + uri);

		MediaController mediaController = new MediaController(this);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (finishOnCompletion) {
					finish();
				}
			}
		});
		// The "uri" extra is required, since Uri.parse does not accept null.
		videoView.setVideoURI(Uri.parse(uri));
	}

	@Override
	protected void onResume() {
		super.onResume();
		videoView.seekTo(position);
		videoView.start();
	}

	@Override
	protected void onPause() {
		// Read before pausing, so the next resume seeks back to exactly where playback stopped.
		position = videoView.getCurrentPosition();
		videoView.pause();
		super.onPause();
	}
}
