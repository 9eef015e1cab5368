/*
 * Turns a broadcast that carries an action type and a URL into navigation from MainActivity.
 * onReceive moves its work onto the activity's UI thread. It reads the text and image extras,
 * using empty strings for missing ones, and branches on action_type. The web variants reconfigure
 * one shared UriContentController and let it resolve the URL. The other types build an explicit
 * Intent for an in-app screen, or hand the URL to any app that views it. Nothing happens unless
 * both the type and the URL are non-empty, and a type matching no branch is ignored.
 */
package com.mirabex.tunekast3.activities.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.mirabex.tunekast3.activities.EpisodeActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.PlaylistActivity;
import com.mirabex.tunekast3.activities.SongInfoActivity;
import com.mirabex.tunekast3.activities.VideoActivity;
import com.mirabex.tunekast3.activities.WebContentActivity;
import com.mirabex.tunekast3.activities.WebControlsActivity;
import com.mirabex.tunekast3.activities.WebInfoActivity;
import com.mirabex.tunekast3.activities.YoutubeEpisodeActivity;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DownloadsAudioIdGenerator;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.axhive.utils.StringUtils;

public class SliderOrCurrentMasterBroadcastReceiver extends TunekastReceiver {
	private MainActivity activity;
	private UriContentController uriController;
	
	public SliderOrCurrentMasterBroadcastReceiver(final MainActivity activity) {
		this.activity = activity;
		// The controller is created once and reused for every broadcast, and its settings persist
		// between calls. That is why each web branch sets the target activity and the resloverHttp
		// flag again before resolving.
		uriController = new UriContentController(true, true, false, WebControlsActivity.class, "content_url", null, null);
	}
	@Override
	public void onReceive(final Context context, final Intent actionIntent) { 
		// Everything after this point runs on the activity's UI thread, including the activity
		// launches and the reads of activity state.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				String actionType = actionIntent.getStringExtra("action_type");
				String actionUrl = actionIntent.getStringExtra("action_url");
				String line_name = actionIntent.getStringExtra("line1");
				// Missing text extras become empty strings, so the Episode and DownloadItem
				// setters further down never receive null from these values.
				if (StringUtils.isEmpty(line_name)) line_name = "";
				String line_additionalName = actionIntent.getStringExtra("LINE_ADDITONAL_NAME");
				if (StringUtils.isEmpty(line_additionalName)) line_additionalName = "";
				String line_additionalDescription = actionIntent.getStringExtra("LINE_ADDITONAL_DESCRIPTION");
				if (StringUtils.isEmpty(line_additionalDescription)) line_additionalDescription = "";
				String line_description = actionIntent.getStringExtra("line2");
				if (StringUtils.isEmpty(line_description)) line_description = "";
				String imageUrl = actionIntent.getStringExtra("img_url");
				if (StringUtils.isEmpty(imageUrl)) imageUrl = "";
				String imageMd5 = actionIntent.getStringExtra("img_md5");
				if (StringUtils.isEmpty(imageMd5)) imageMd5 = "";
				if (StringUtils.isNotEmpty(actionType) && StringUtils.isNotEmpty(actionUrl)) { 
					// Only the in-app and external branches fill this Intent. The web branches
					// leave it unused and go through the controller instead.
					Intent intent = new Intent();
					if (actionType.equals("web")) {
						// The web, web1 and webview branches differ only in the activity class.
						// webActiviy clears the title extra, so a title set by an earlier web2
						// broadcast is not carried over.
						uriController.resloverHttp(true).webActiviy(WebInfoActivity.class, "content_url");
						uriController.resloverUrl(actionUrl, activity);
					} else if(actionType.equals("web1") || actionType.equals("webview")) {
						uriController.resloverHttp(true).webActiviy(WebControlsActivity.class, "content_url");
						uriController.resloverUrl(actionUrl, activity);
					} else if (actionType.equals("web2")) { 
						// web2 also passes the line2 text as the page title, under the
						// "content_title" extra.
						uriController.resloverHttp(true).setWebActiviy(WebContentActivity.class, "content_url", "content_title", line_description);
						uriController.resloverUrl(actionUrl, activity);
					} else if (actionType.equals("web3")) {
						uriController.resloverHttp(false);
						if (!uriController.resloverUrl(actionUrl, activity)) {
							MirabexAppUtils.openBrowser(activity, (actionUrl.startsWith("http://") || actionUrl.startsWith("https://") ? "" : "http://") + actionUrl);
						}
					} else if (actionType.equals("normal") || actionType.equals("song_info")) {
						intent.putExtra("nxt_scrn_url", actionUrl);
						intent.setClass(activity, SongInfoActivity.class);
						intent.setPackage(activity.getPackageName());
						MirabexAppUtils.openActivity(activity, SongInfoActivity.class, intent);
					} else if (actionType.equals("playlist")) {
						intent.putExtra("nxt_scrn_url", actionUrl);
						intent.setClass(activity, PlaylistActivity.class);
						intent.setPackage(activity.getPackageName());
						MirabexAppUtils.openActivity(activity, PlaylistActivity.class, intent);
					} else if (actionType.equals("external")) { 
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(actionUrl));
						// A URL that no installed app can view is ignored.
						try {
							activity.startActivity(intent);
						} catch (ActivityNotFoundException e) {
						}
					} else if (actionType.equals("audio") || actionType.equals("play_audio")) {
						// The audio is wrapped as an Episode inside a DownloadItem. The item
						// travels as a JSON string keyed by the class's simple name, and
						// EXTRA_USE_DOWNLOADS is false. When no item_id extra is present, the id
						// is derived from the audio URL.
						Episode episode = new Episode();
						episode.setEpisodeTitle(line_name);
						episode.setEpisodeDescription(line_description);
						episode.setAudioUrl(actionUrl);
						String itemId = actionIntent.getStringExtra("item_id");
						if (TextUtils.isEmpty(itemId)) {
							itemId = DownloadsAudioIdGenerator.generateIdFrom(actionUrl);
						}
						episode.setId(itemId);
						intent.setClass(activity, EpisodeActivity.class);
						intent.setPackage(activity.getPackageName());
						DownloadItem downloadItem = new DownloadItem();
						downloadItem.setEpisode(episode);
						downloadItem.setPodcastImgUrl(imageUrl);
						downloadItem.setPodcastImgMd5(imageMd5);
						// Image dimensions and track name are not carried by the broadcast, so
						// they are set to empty strings.
						downloadItem.setPodcastImgHeight("");
						downloadItem.setPodcastImgWidth("");
						downloadItem.setPodcastName(line_additionalName);
						downloadItem.setPodcastDescription(line_additionalDescription);
						// Station name and sharing URL come from the activity's current station
						// profile, not from the broadcast.
						downloadItem.setStationName(activity.getStationProfile().getDisplayStationName());
						downloadItem.setStationUrl(activity.getStationProfile().getAppSharingUrl());
						downloadItem.setTrackName("");
						intent.putExtra("EXTRA_USE_DOWNLOADS", false);
						String json = downloadItem.getJson().toString();
						intent.putExtra(DownloadItem.class.getSimpleName(), json);
						MirabexAppUtils.openActivity(activity, EpisodeActivity.class, intent);
					} else if (actionType.equals("video")) {
						intent.putExtra("uri", actionUrl);
						intent.putExtra("finish_on_completion", true);
						intent.setClass(activity, VideoActivity.class);
						intent.setPackage(activity.getPackageName());
						MirabexAppUtils.openActivity(activity, VideoActivity.class, intent);
					} else if (actionType.equals("video_episode")) {
						// The video id comes from the action_guid extra. Here action_url only has
						// to be non-empty to get past the check above.
						String guid = actionIntent.getStringExtra("action_guid");
						intent.putExtra("EXTRA_VIDEO_ID", guid);
						intent.putExtra("EXTRA_NEED_TO_SHOW_AD_VIDEO", true);
						intent.setClass(activity, YoutubeEpisodeActivity.class); 
						intent.setPackage(activity.getPackageName());
						MirabexAppUtils.openActivity(activity, YoutubeEpisodeActivity.class, intent);
					}
				}
			}
        });	
    }
}
