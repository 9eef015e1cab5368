/*
 * Shows details of one song fetched from a URL and lets the user play an audio sample, open a
 * video sample or open a purchase link. On start the three action buttons are disabled and a
 * loading indicator is shown. The song data is then requested asynchronously, and its callback
 * fills the text views, loads cover art sized to the screen width, lists the album's songs and
 * enables each button whose link is non-empty. The audio sample button starts or stops playback
 * through the shared audio controller, while its label and the audioSampleIsPlaying flag follow
 * the controller's broadcasts rather than the click itself. The broadcast receiver is registered
 * in onCreate and onResume and unregistered in onPause, and onDestroy stops any playing sample.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;

import roboguice.inject.InjectView;

/**
 * The activity that will show info
 * about currently playing song
 * 
 */
public class SongInfoActivity extends BaseAdActivityGroup {

	/**
	 * Intent extra key for the URL the song details are fetched from; it is read only when the
	 * activity starts without saved state.
	 */
	public static final String			NXT_SCRN_URL	= "nxt_scrn_url";

	@InjectView(R.id.admarvel_container)
	private RelativeLayout				adMarvelContainer;

	@InjectView(R.id.header_back_button_area)
	private FrameLayout					backButtonArea;

	@InjectView(R.id.songinfo_empty_layout)
	private FrameLayout					songinfoEmptyLayout;

	@InjectView(R.id.indicator_image_view)
	private ImageView					indicatorImageView;

	/**
	 * Request URL for the song details, taken from the intent on a fresh start or from the saved
	 * SongInfo after recreation, then copied into the loaded SongInfo so that a later save keeps
	 * it.
	 */
	private String						url;

	/**
	 * Replaced by fetched data in initializeSongInfo and by restored data in onRestore; until then
	 * the injected instance is what the click handlers and onSave see.
	 */
	@Inject
	private SongInfo					songInfo;

	@InjectView(R.id.header_back_button)
	private Button						headerBackButton;

	@InjectView(R.id.songinfo_main_layout)
	private ViewGroup					mainLayout;

	@InjectView(R.id.header_title_textview)
	private TextView					headerTitleTextView;

	@InjectView(R.id.song_title_textview)
	private TextView					songTitleTextView;

	@InjectView(R.id.song_textview)
	private TextView					songTextView;

	@InjectView(R.id.artist_title_textview)
	private TextView					artistTitleTextView;

	@InjectView(R.id.artist_textview)
	private TextView					artistTextView;

	@InjectView(R.id.album_title_textview)
	private TextView					albumTitleTextView;

	@InjectView(R.id.album_textview)
	private TextView					albumTextView;

	@InjectView(R.id.song_info_imageview)
	private ImageView					songInfoImageView;

	@InjectView(R.id.audiosample_button)
	private Button						audiosampleButton;

	@InjectView(R.id.videosample_button)
	private Button						videsampleButton;

	@InjectView(R.id.buy_button)
	private Button						buyButton;

	@InjectView(R.id.album_songs_title_textview)
	private TextView					albumSongsTitleTextView;

	@InjectView(R.id.song_info_layout)
	private LinearLayout				songInfoLayout;

	/**
	 * Mirrors the audio controller's state as reported by broadcasts, and decides whether a click
	 * on the sample button stops or starts playback.
	 */
	private boolean						audioSampleIsPlaying	= false;
	
	@Inject
	@Named("current_master")
	private AtlasCache 		oneImageAtlasCache;

	@InjectView(R.id.admarvel_view)
	private AdMarvelView				adMarvelView;
	
	private TunekastReceiver audioUiControllerReceiver;
	
	/**
	 * True when the radio was not stopped at the moment this activity was created.
	 */
	protected boolean		radioWasPlaying			= false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated from saved state, but storage reports nothing saved for SongInfo, so there is
		// nothing to show and the activity closes.
		if (savedInstanceState != null && storageDAO.hasEmptyRestore(SongInfo.class)) {
			finish();
			return;
		}
		audioSampleIsPlaying = false;
		if (!audioUiController.isRadioStopped()) {
			radioWasPlaying = true;
		} else {
			radioWasPlaying = false;
		}
		// All three buttons start disabled; initializeSongInfoUi enables only those whose link in
		// the loaded data is non-empty.
		disableButton(videsampleButton);
		audiosampleButton.setText(R.string.audio_sample_button);
		disableButton(audiosampleButton);
		disableButton(buyButton);

		if (savedInstanceState == null) {
			url = getIntent().getStringExtra(NXT_SCRN_URL);
		} else {
			// Relies on songInfo already holding the restored instance, whose URL was set when it
			// was first loaded.
			url = songInfo.getUrl();
		}
		showIndicator(indicatorImageView);
		headerBackButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		audiosampleButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The click does not change the flag; the receiver flips it when the controller
				// broadcasts the new state.
				if (audioSampleIsPlaying) {
					audioUiController.stopEpisode();
				} else if (StringUtils.isNotEmpty(songInfo.getAudioUrl())) {
					audioUiController.onPlayEpisode(songInfo.getAudioUrl(), null, null);
				}

			}
		});

		videsampleButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The video screen gets the URL under "uri" and is asked to finish when playback
				// completes.
				if (StringUtils.isNotEmpty(songInfo.getVideoUrl())) {
					Intent activityIntent = new Intent();
					activityIntent.putExtra("uri", songInfo.getVideoUrl());
					activityIntent.putExtra("finish_on_completion", true);
					activityIntent.setClass(SongInfoActivity.this, VideoActivity.class);
					activityIntent.setPackage(getPackageName());
					MirabexAppUtils.openActivity(SongInfoActivity.this, VideoActivity.class, activityIntent);
				}

			}
		});

		buyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (StringUtils.isNotEmpty(songInfo.getMercSongUrl())) {
					MirabexAppUtils.openBrowser(SongInfoActivity.this, songInfo.getMercSongUrl());
				}
			}
		});

		// Starts the asynchronous fetch; the UI is filled later from its callback, after the
		// receiver below is registered.
		initializeSongInfo();
		expandTouchArea(backButtonArea, headerBackButton);
		initializeAdBanner();
		getAudioUiControllerReceiver().registerReceiver(this, getIntentFilter());
	}
	
	/**
	 * The five controller actions the receiver handles; the same filter is used for the
	 * registrations in onCreate and onResume.
	 */
	private IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.mirabex.WDTKAMAudioUiController.BufferingEpisode");
		intentFilter.addAction("com.mirabex.WDTKAMAudioUiController.PlayEpisode");
		intentFilter.addAction("com.mirabex.WDTKAMAudioUiController.PauseEpisode");
		intentFilter.addAction("com.mirabex.WDTKAMAudioUiController.ResumeEpisode");
		intentFilter.addAction("com.mirabex.WDTKAMAudioUiController.StoppedEpisode");
		return intentFilter;
	}
	
	/**
	 * Created once and reused, so register and unregister always work on the same receiver
	 * instance.
	 */
	public TunekastReceiver getAudioUiControllerReceiver() {
		if (audioUiControllerReceiver == null) {
			audioUiControllerReceiver = new TunekastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String intentAction = intent.getAction();
					// Buffering already counts as playing, so a click while buffering stops the
					// sample; play and resume show the playing label, while pause and stop restore
					// the default label and clear the flag.
					if ("com.mirabex.WDTKAMAudioUiController.BufferingEpisode".equalsIgnoreCase(intentAction)) {
						audiosampleButton.setText(R.string.audio_sample_button_buffering_text);
						audioSampleIsPlaying = true;
						} 
					
					else if (
							"com.mirabex.WDTKAMAudioUiController.PlayEpisode".equalsIgnoreCase(intentAction)) {
						audiosampleButton.setText(R.string.audio_sample_button_playing_text);
						audioSampleIsPlaying = true;
					}
					else if ("com.mirabex.WDTKAMAudioUiController.ResumeEpisode".equalsIgnoreCase(intentAction)) 
						{
						audiosampleButton.setText(R.string.audio_sample_button_playing_text);
						audioSampleIsPlaying = true;
					}
						else if ("com.mirabex.WDTKAMAudioUiController.PauseEpisode".equalsIgnoreCase(intentAction)) {
						audiosampleButton.setText(R.string.audio_sample_button);
						audioSampleIsPlaying = false;
					} 
						else if ("com.mirabex.WDTKAMAudioUiController.StoppedEpisode".equalsIgnoreCase(intentAction)) {
						audiosampleButton.setText(R.string.audio_sample_button);
						audioSampleIsPlaying = false;
					}
				}
			};
		}
		return audioUiControllerReceiver;
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any sample still playing when the screen goes away.
		audioUiController.stopEpisode();
	}
	

	@Override
	protected void onPause() {
		// Unregistered before the superclass pause so no broadcast updates the button while
		// paused.
		getAudioUiControllerReceiver().unregisterReceiver(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getAudioUiControllerReceiver().registerReceiver(this, getIntentFilter());
	}

	@Override
	protected void onSave() {
		// Saves the current song, including the URL set in onReady, so a recreated activity can
		// find its request URL.
		storageDAO.backupData(SongInfo.class, songInfo);
	}

	@Override
	protected void onRestore() {
		super.onRestore();
		songInfo = (SongInfo) storageDAO.restoreData(SongInfo.class);
	}

	@Override
	protected AdMarvelView getAdMarvelView() {
		return adMarvelView;
	}

	@Override
	protected ViewGroup getAdBannerContainer() {
		return adMarvelContainer;
	}

	@Override
	protected AdRequestProperties createAdBannerProperties() {
		// Ad settings are read as JSON from shared preferences under a key shared with other
		// pages.
		return (AdRequestProperties) JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES",
				AdRequestProperties.class, preferences);
	}

	private void initializeSongInfo() {
		// Results arrive through handlerWrapper. On success the data replaces songInfo, gets the
		// request URL, hides the indicator and builds the UI. On error the failure is only logged,
		// and on timeout a toast is also shown; in both cases the indicator stays and the buttons
		// stay disabled.
		mirabexHttpUtils.getSongInfo(url, handlerWrapper, new DataCallback<SongInfo>() {

			public void onReady(SongInfo data) {
				songInfo = data;
				songInfo.setUrl(url);
				hideIndicator(indicatorImageView);
				initializeSongInfoUi();
			}

			public void onError(final Exception exception) {
				LogFactory.get().e(SongInfoActivity.class, "getSongInfo(...) error ", exception);
			}

			public void onTimeout(SocketTimeoutException exception) {
				Toast.makeText(SongInfoActivity.this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
				LogFactory.get().e( SongInfoActivity.class, "timeout exception", exception);
			}
		});
	}

	private void initializeSongInfoUi() {
		if (StringUtils.isNotEmpty(songInfo.getVideoUrl())) {
			enableButton(videsampleButton);
		}
		if (StringUtils.isNotEmpty(songInfo.getAudioUrl())) {
			enableButton(audiosampleButton);
		}
		if (StringUtils.isNotEmpty(songInfo.getMercSongUrl())) {
			enableButton(buyButton);
		}

		songInfoLayout.setVisibility(View.VISIBLE);
		// The cover is requested at screen width and shown square, so on a 720-pixel-wide screen
		// the image view becomes 720 by 720.
		final int width = getResources().getDisplayMetrics().widthPixels;
		oneImageAtlasCache.loadOrGetDrawable(songInfo.getCoverArt(), null, null, width, null, false, null,
				new AtlasCache.LoadDrawableCallback() {
					
					@Override
					public void loaded(Drawable resultDrawable, Object relatedObject) {
						// A null drawable leaves the image view as it was.
						if(resultDrawable != null) {
							ViewGroup.LayoutParams lp = songInfoImageView.getLayoutParams();
							lp.width = width;
							lp.height = width;
							songInfoImageView.setLayoutParams(lp);
							songInfoImageView.setImageDrawable(resultDrawable);
						}
						
					}
		}, handlerWrapper.getHandler());
		
		songTitleTextView.setText(songInfo.getLine1());
		songTextView.setText(songInfo.getLine2());
		headerTitleTextView.setText(songInfo.getLine2());
		artistTitleTextView.setText(songInfo.getLine3());
		artistTextView.setText(songInfo.getLine4());
		albumTitleTextView.setText(songInfo.getLine5());
		albumTextView.setText(songInfo.getLine6());
		albumSongsTitleTextView.setText(songInfo.getLine7());

		if (songInfo.getSize() > 0) {
			for (int i = 0; i < songInfo.getSize(); i++) {
				String song = songInfo.getSong(i);
				TextView songTextView = (TextView) getLayoutInflater().inflate(R.layout.song_text, null);
				// i + 1 is added before the string join, so for i = 0 the row reads "1. " followed
				// by the song.
				songTextView.setText(i + 1 + ". " + song);
				songInfoLayout.addView(songTextView);
			}
		}
	}

	/**
	 * The disabled state is also shown through the dark gray text color; enableButton switches it
	 * back to blue.
	 */
	private void disableButton(Button button) {
		button.setEnabled(false);
		button.setTextColor(getResources().getColor(R.color.color_dark_gray));
	}

	private void enableButton(Button button) {
		button.setEnabled(true);
		button.setTextColor(getResources().getColor(R.color.color_text_blue));
	}

	@Override
	protected int getContentViewId() {
		return R.id.songinfo_empty_layout;
	}

	@Override
	protected ViewGroup.LayoutParams getContentViewLayoutParams() {
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	}

	@Override
	protected int getExtendedActivityLayoutId() {
		return R.layout.songinfo_layout;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// On back key down, the event is consumed and the activity stays when onExiting
				// returns false; otherwise it goes on to the default handling.
				if (!onExiting()) {
					return true;
				}
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}	
}
