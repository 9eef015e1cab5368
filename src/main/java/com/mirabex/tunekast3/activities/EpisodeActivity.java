/*
 * Shows one podcast episode and keeps its player and download button in step with two outside
 * sources: play and pause broadcasts from the audio controller, and callbacks from the download
 * service. onCreate parses the item, chooses the stream url or a finished download's file as
 * audioUrl, adds the player for it and registers both listeners. onDestroy releases them only when
 * onCreate got that far. Every event is first matched against this screen's own audio url or
 * download id, because both sources report on all episodes. The position is saved on pause
 * broadcasts and when the screen pauses while playing, and read back once per screen.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.CircleProgressView;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.controllers.EpisodeHistoryController;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.utils.DownloadServiceAccessor;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import roboguice.inject.InjectView;

/**
 * One podcast episode: its texts and image, the episode player (AudioUiController) and a
 * download button. The episode comes as DownloadItem JSON under the DownloadItem class's simple
 * name; with EXTRA_USE_DOWNLOADS a completed download is played from its file. The play position
 * of the episode is kept in the EpisodeHistoryController and restored on its first play here.
 */
public class EpisodeActivity extends BaseAdActivity {

	/**
	 * Boolean intent extra. The local file is used only when a stored item exists, is complete and
	 * has a non-empty file path; otherwise the episode's remote url is kept.
	 */
	public static final String EXTRA_USE_DOWNLOADS = "EXTRA_USE_DOWNLOADS";

	@InjectView(R.id.header_back_button)
	private Button backButton;

	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;

	@InjectView(R.id.episode_activity_imageview)
	private ImageView imageView;

	@InjectView(R.id.episode_activity_episode_title_textview)
	private TextView episodeTitleTextView;

	@InjectView(R.id.episode_activity_description_textview)
	private TextView descriptionTextView;

	@InjectView(R.id.episode_activity_player_layout)
	private ViewGroup playerLayout;

	@InjectView(R.id.episode_activity_download_button)
	private Button downloadButton;

	@InjectView(R.id.episode_activity_download_progress)
	private CircleProgressView downloadProgressView;

	@Inject
	private EpisodeHistoryController episodeHistoryController;

	@Inject
	private DownloadServiceAccessor downloadServiceAccessor;

	@Inject
	@Named("current_master")
	private AtlasCache imageAtlasCache;

	/**
	 * Parsed from the intent in onCreate; its id is the key for every download service lookup and
	 * for matching listener callbacks.
	 */
	private DownloadItem downloadItem;
	private Episode episode;
	/**
	 * Either the episode's audio url or a downloaded file path; compared case-insensitively with
	 * the service's episode url to tell whether an event concerns this screen.
	 */
	private String audioUrl;
	/**
	 * Becomes true once a restore has been checked after the ad, so later play broadcasts in this
	 * screen never seek again, even after the user moves back.
	 */
	private boolean positionRestored = false;

	/**
	 * Only the service's current episode counts: a pause saves its position, a play marks it
	 * current and may restore the saved position.
	 */
	private TunekastReceiver episodeStateReceiver = new TunekastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isOwnEpisodeInService()) {
				return;
			}
			if (AudioUiController.PLAY_EPISODE.equals(intent.getAction())) {
				onOwnEpisodePlaying();
			} else if (AudioUiController.PAUSE_EPISODE.equals(intent.getAction())) {
				saveOwnEpisodePosition();
			}
		}
	};

	private DownloadServiceAccessor.DataChangedListener downloadListener = new DownloadServiceAccessor.DataChangedListener() {
		@Override
		public HandlerWrapper getHandler() {
			return handlerWrapper;
		}

		@Override
		public void onItemAdded(String itemId) {
			if (isOwnItem(itemId)) {
				showDownloading(0);
			}
		}

		@Override
		public void onItemRemoved(String itemId) {
			if (isOwnItem(itemId)) {
				showNotDownloaded();
			}
		}

		@Override
		public void onItemProgress(String itemId, float progress) {
			if (isOwnItem(itemId)) {
				showDownloading(progress);
			}
		}

		@Override
		public void onItemComplete(String itemId) {
			if (isOwnItem(itemId)) {
				showDownloaded();
			}
		}

		@Override
		public void onItemUpdated(String itemId, int bytesReady) {
		}

		@Override
		public void onError(int errorCode, String message, String additional) {
			LogFactory.get().e(EpisodeActivity.class, "Download error " + errorCode + ": " + message + ", " + additional);
			// Errors carry no item id, so the stored state of this screen's item decides. Only a
			// missing or failed item resets the button, and an item still downloading keeps its
			// progress.
			DownloadItem stored = downloadServiceAccessor.getOne(downloadItem.getId());
			if (stored == null || stored.hasDownloadErrors()) {
				showNotDownloaded();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.episode_activity);

		downloadItem = new DownloadItemParser().parse(getIntent().getStringExtra(DownloadItem.class.getSimpleName()));
		episode = downloadItem.getEpisode();
		// An item without an episode closes the screen at once; onPause and onDestroy check
		// episode for null because lifecycle calls can still follow this early finish.
		if (episode == null) {
			LogFactory.get().e(EpisodeActivity.class, "No episode in the intent");
			finish();
			return;
		}

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The podcast name is the header title; the station name fills in when it is empty.
		titleTextView.setText(TextUtils.isEmpty(downloadItem.getPodcastName()) ? downloadItem.getStationName()
				: downloadItem.getPodcastName());
		episodeTitleTextView.setText(episode.getEpisodeTitle());
		descriptionTextView.setText(episode.getEpisodeDescription());
		loadImage();

		audioUrl = episode.getAudioUrl();
		boolean isLocal = false;
		if (getIntent().getBooleanExtra(EXTRA_USE_DOWNLOADS, false)) {
			DownloadItem stored = downloadServiceAccessor.getOne(downloadItem.getId());
			if (stored != null && stored.isDownloadComplete() && !TextUtils.isEmpty(stored.getFilePath())) {
				audioUrl = stored.getFilePath();
				isLocal = true;
			}
		}
		audioUiController.addEpisodePlayerView(playerLayout, audioUrl, null, null, isLocal);
		// When the service already holds this audio, the history is told it is current before any
		// play broadcast arrives.
		if (isOwnEpisodeInService()) {
			episodeHistoryController.setCurrentPlayingEpisodeId(episode.getId());
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(AudioUiController.PLAY_EPISODE);
		filter.addAction(AudioUiController.PAUSE_EPISODE);
		episodeStateReceiver.registerReceiver(this, filter);

		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button turns to downloading at 0 at once, without waiting for onItemAdded to
				// do the same.
				showDownloading(0);
				downloadServiceAccessor.addItem(downloadItem);
			}
		});
		downloadProgressView.setColor(getResources().getColor(R.color.color_text_blue));
		// The stored state is shown before the listener is registered, so the button starts from
		// the service's current view of the item.
		showStoredDownloadState();
		downloadServiceAccessor.registerListener(downloadListener);
	}

	@Override
	protected void onPause() {
		// Saves only while this episode plays; a paused episode already saved its position on the
		// PAUSE_EPISODE broadcast.
		if (episode != null && isOwnEpisodeInService() && audioUiController.getController().isEpisodePlaying()) {
			saveOwnEpisodePosition();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Nothing was registered when onCreate finished early, so nothing is released then.
		if (episode != null) {
			downloadServiceAccessor.unregisterListener(downloadListener);
			episodeStateReceiver.unregisterReceiver(this);
			audioUiController.removeEpisodePlayerView(playerLayout);
		}
		super.onDestroy();
	}

	private void loadImage() {
		String imageUrl = downloadItem.getPodcastImgUrl();
		if (TextUtils.isEmpty(imageUrl)) {
			imageView.setVisibility(View.GONE);
			return;
		}
		// The image is requested at the screen's full pixel width; a null drawable leaves the view
		// as it is.
		final int width = getResources().getDisplayMetrics().widthPixels;
		imageAtlasCache.loadOrGetDrawable(imageUrl, null, downloadItem.getPodcastImgMd5(), width, null, false, null,
				new AtlasCache.LoadDrawableCallback() {
					@Override
					public void loaded(Drawable resultDrawable, Object relatedObject) {
						if (resultDrawable != null) {
							imageView.setImageDrawable(resultDrawable);
						}
					}
				}, handlerWrapper.getHandler());
	}

	/**
	 * True when the media service holds this screen's audio as its episode.
	 */
	private boolean isOwnEpisodeInService() {
		String serviceUrl = audioUiController.getController().getMediaServiceFacade().getEpisodeAudioUrl();
		// An empty audioUrl never matches, not even an empty service url.
		return !TextUtils.isEmpty(audioUrl) && audioUrl.equalsIgnoreCase(serviceUrl);
	}

	/**
	 * On the first play of the episode here it continues from its saved position; the episode's
	 * ad must be over first, as seeking is blocked during it.
	 */
	private void onOwnEpisodePlaying() {
		episodeHistoryController.setCurrentPlayingEpisodeId(episode.getId());
		AudioServiceController controller = audioUiController.getController();
		// While the ad still runs the flag stays false, so a later play broadcast gets another
		// chance to restore.
		if (!positionRestored && controller.isEpisodeAdComplete()) {
			positionRestored = true;
			int savedPosition = episodeHistoryController.getEpsiodePosition(episode.getId());
			// Seeks only forward: saved 90000 with current 5000 seeks to 90000, while current
			// 120000 keeps playing and still uses up the one restore.
			if (savedPosition > controller.getEpisodePosition()) {
				LogFactory.get().i(EpisodeActivity.class, "Continue episode from " + savedPosition);
				audioUiController.tryToSeekOn(savedPosition);
			}
		}
	}

	private void saveOwnEpisodePosition() {
		episodeHistoryController.savePosition(episode.getId(), audioUiController.getController().getEpisodePosition());
	}

	private boolean isOwnItem(String itemId) {
		return itemId != null && itemId.equals(downloadItem.getId());
	}

	private void showStoredDownloadState() {
		DownloadItem stored = downloadServiceAccessor.getOne(downloadItem.getId());
		if (stored == null || stored.hasDownloadErrors()) {
			showNotDownloaded();
		} else if (stored.isDownloadComplete()) {
			showDownloaded();
		} else {
			// Percent of bytes: 2500000 of 10000000 gives 25; a total of 0 gives 0 instead of a
			// division by zero.
			float progress = stored.getTotalBytes() > 0
					? 100f * stored.getDownloadedBytes() / stored.getTotalBytes() : 0;
			showDownloading(progress);
		}
	}

	private void showNotDownloaded() {
		// The only state with the button enabled, so after a removal or failure a new download can
		// start.
		downloadButton.setEnabled(true);
		downloadButton.setText(R.string.vui_episode_download);
		downloadProgressView.setVisibility(View.GONE);
	}

	/**
	 * The progress is a percentage, the circle's default scale.
	 */
	private void showDownloading(float progress) {
		downloadButton.setEnabled(false);
		downloadButton.setText(R.string.vui_episode_downloading);
		downloadProgressView.setVisibility(View.VISIBLE);
		downloadProgressView.setProgress(progress);
	}

	private void showDownloaded() {
		// Disabled with the circle hidden; this screen offers no way to delete a finished
		// download.
		downloadButton.setEnabled(false);
		downloadButton.setText(R.string.vui_episode_downloaded);
		downloadProgressView.setVisibility(View.GONE);
	}
}
