/*
 * Opens a YouTube watch page for the id in EXTRA_VIDEO_ID inside the inherited web screen,
 * optionally with a video ad over it. The page URL goes into the intent before super.onCreate.
 * When EXTRA_NEED_TO_SHOW_AD_VIDEO is set, the ad data held in the interstitial controller's
 * preferences drives createInterstitial under AD_VIDEO_NAME. Once that reports success, the same
 * name is used to display the ad through the handler wrapper. Without stored ad data, only a log
 * line is written.
 */
package com.mirabex.tunekast3.activities;

import android.net.Uri;
import android.os.Bundle;

import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.logging.LogFactory;

/**
 * Shows a YouTube video (EXTRA_VIDEO_ID) on its watch page in the web info screen. With
 * EXTRA_NEED_TO_SHOW_AD_VIDEO the station's video ad is requested and shown over it.
 */
public class YoutubeEpisodeActivity extends WebInfoActivity {

	public static final String EXTRA_VIDEO_ID = "EXTRA_VIDEO_ID";
	public static final String EXTRA_NEED_TO_SHOW_AD_VIDEO = "EXTRA_NEED_TO_SHOW_AD_VIDEO";

	private static final String VIDEO_PAGE_URL = "https://www.youtube.com/watch?v=";
	/**
	 * The key that createInterstitial and tryDisplayInterstitial share. Both calls must use the
	 * same name to reach the same ad.
	 */
	private static final String AD_VIDEO_NAME = "adVideo_YoutubeEpisode";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String videoId = getIntent().getStringExtra(EXTRA_VIDEO_ID);
		// WebInfoActivity shows the page of its "content_url" extra.
		getIntent().putExtra("content_url", VIDEO_PAGE_URL + Uri.encode(videoId));
		super.onCreate(savedInstanceState);

		if (getIntent().getBooleanExtra(EXTRA_NEED_TO_SHOW_AD_VIDEO, false)) {
			AdInterstitialData adVideo = interstitialController.prefs().loadAdVideoData();
			// A null value means no video ad data is stored, and the page is shown without an ad.
			if (adVideo != null) {
				requestAdVideo(adVideo);
			} else {
				LogFactory.get().i(YoutubeEpisodeActivity.class, "No video ad data for " + videoId);
			}
		}
	}

	private void requestAdVideo(AdInterstitialData adVideo) {
		interstitialController.createInterstitial(AD_VIDEO_NAME, this,
				MirabexAppUtils.createMapFromAdParameters(adVideo.getParameters()),
				adVideo.getPartnerId(), adVideo.getSiteId(),
				new InterstitialController.OperationComplete() {
					@Override
					public void onComplete(boolean isComplete) {
						if (isComplete) {
							// Posted through handlerWrapper, so the display runs on the wrapper's
							// thread rather than on whatever thread reports completion.
							handlerWrapper.post(new Runnable() {
								@Override
								public void run() {
									interstitialController.tryDisplayInterstitial(AD_VIDEO_NAME, YoutubeEpisodeActivity.this);
								}
							});
						} else {
							LogFactory.get().i(YoutubeEpisodeActivity.class, "No video ad received");
						}
					}
				},
				new Runnable() {
					@Override
					public void run() {
						LogFactory.get().i(YoutubeEpisodeActivity.class, "Video ad closed");
					}
				});
	}
}
