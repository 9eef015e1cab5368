/*
 * Presents a share panel for a station, podcast or track, offering a Facebook feed post, a tweet
 * or an email that carries a link. onCreate copies the intent extras into fields, turning missing
 * strings into empty ones, wires the four buttons, then posts the sliding open animation. Each
 * share handler picks podcast or track wording from isPodcast, formats it from the stored fields
 * and reports the share to the helper; the Facebook and Twitter handlers then pop this activity
 * from its parent, while email leaves it open. Cancel goes through closeActivity, which plays the
 * closing slide once and pops the activity when it ends.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.facebook.SampleDialogListener;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;
import com.facebook.android.Facebook;
import com.google.inject.Inject;

public class ShareCodeActivity extends AnimatedOpenActivity implements ResponsibleForClose

{

	public static final String NEED_OPEN_BROWSER_BUTTON = "need open browser button";
	public static final String STATION_NAME_PARAMETER = "station_name_parameter";
	public static final String TRACK_NAME_PARAMETER = "track_name_parameter";
	public static final String URL_FOR_SHARE = "share url";
	public static final String LOGO_URL = "logo_url";
	public static final String TYPE_OF_SUBJECT = "Subject for email";
	public static final String TYPE_TITLE_OF_SHARE = "Title of share";
	public static final String IS_PODCAST = "is_podcast";
	public static final int TYPE_STATION = 1;
	public static final int TYPE_PODCAST = 2;
	public static final int TYPE_SONG = 3;
	
	
	/**
	 * Static, so every instance opens its feed dialogs through the same object.
	 */
	public static Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

	private String trackName;
	private String stationName;
	private Context context;
	private String urlForBrowser;
	private String logoUrl;
	private String titleOfShare;
	private boolean needButton = false;
	private boolean isPodcast = false;
	/**
	 * Set by closeActivity so that repeated Cancel presses start the close animation only once.
	 */
	private boolean closePressed;

	@Inject
	private Config config;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.share_code_main);
		
		trackName = getIntent().getStringExtra(TRACK_NAME_PARAMETER);
		// Missing extras become "" so the formatted share texts show an empty slot instead of the
		// word null.
		trackName = (trackName == null) ? "" : trackName;
		
		stationName = getIntent().getStringExtra(STATION_NAME_PARAMETER);
		stationName = (stationName == null) ? "" : stationName;
		
		urlForBrowser = getIntent().getStringExtra(URL_FOR_SHARE);
		urlForBrowser = (urlForBrowser == null) ? "" : urlForBrowser;
		
		logoUrl = getIntent().getStringExtra(LOGO_URL);
		logoUrl = (logoUrl == null) ? "" : logoUrl;
		
		titleOfShare = getIntent().getStringExtra(TYPE_TITLE_OF_SHARE);
		titleOfShare = (titleOfShare == null) ? "" : titleOfShare;
		
		// Both flags default to false, so the track wording is used unless the caller sets
		// IS_PODCAST.
		needButton = getIntent().getBooleanExtra(NEED_OPEN_BROWSER_BUTTON, false);
		isPodcast = getIntent().getBooleanExtra(IS_PODCAST, false);

		Button back = (Button) findViewById(R.id.Cancel);
		back.setOnClickListener( new View.OnClickListener()
		{
			public void onClick(View v){
				closeActivity();
			}
		});


		Button facebookButton = (Button) findViewById(R.id.Facebook);
		facebookButton.setOnClickListener( new View.OnClickListener() {

			public void onClick(View v) {
				Bundle params = new Bundle();
				params.putString("link", urlForBrowser);
				// Falls back to the config's defaultLogoUrl and writes it back into logoUrl, so
				// later presses reuse it; if that is empty too, only an error is logged and the
				// empty picture is still sent.
				if(StringUtils.isEmpty(logoUrl)){
					logoUrl = config.getProperty("defaultLogoUrl");
				}
				if(StringUtils.isEmpty(logoUrl)){
					LogFactory.get().e(ShareCodeActivity.class, "defaultLogoUrl is missing!");
				}
				params.putString("picture", logoUrl);
				
				// Podcasts are titled by station name, tracks by track name.
				String NAME = null;
				if(isPodcast){
					NAME = getString(R.string.podcast_fb_share_subject_message, stationName);
				}else{
					NAME = getString(R.string.fb_share_subject_message, trackName);
				}		
				params.putString("name", NAME);
				params.putString("caption", "");
				
				String MESSAGE = null;
				if(isPodcast){
					MESSAGE = getString(R.string.podcast_fb_share_content_message, trackName, stationName, urlForBrowser);				
				}else{
					MESSAGE = getString(R.string.fb_share_content_message, trackName, urlForBrowser);
				}
				params.putString("description", MESSAGE);
				// Opens the feed dialog with the assembled link, picture, name, caption and
				// description; SampleDialogListener receives its outcome.
				facebook.dialog(ShareCodeActivity.this, "feed", params, new SampleDialogListener());
				omnitureHelper.onShared(ShareCodeActivity.this);
				((BaseExtendedActivity)getParent()).popActivity();
			}
		});


		Button twitterButton = (Button) findViewById(R.id.Twitter);
		twitterButton.setOnClickListener( new View.OnClickListener() {

			public void onClick(View v) {
				Intent inte = new Intent();
				inte.setClass(ShareCodeActivity.this, TwitterActivity.class);
				// Limits the intent to this app's own package.
				inte.setPackage(ShareCodeActivity.this.getPackageName());
				String MESSAGE = null;
				if(isPodcast){
					MESSAGE = getString(R.string.podcast_twitter_share_message, trackName, stationName, urlForBrowser);					
				}else{
					MESSAGE = getString(R.string.twitter_share_message, trackName, urlForBrowser);					
				}
				// The whole formatted tweet travels under the TRACK_NAME_PARAMETER key, not only
				// the track name.
				inte.putExtra(TRACK_NAME_PARAMETER, MESSAGE);
				startActivity(inte);	
				omnitureHelper.onShared(ShareCodeActivity.this);
				((BaseExtendedActivity)getParent()).popActivity();

			}
		});


		Button emailButton = (Button) findViewById(R.id.Email);
		emailButton.setOnClickListener( new View.OnClickListener() {

			public void onClick(View v) {
				Intent email = new Intent(Intent.ACTION_SEND);
				email.setType("plain/text");
				// The recipient list holds one empty address.
				email.putExtra(Intent.EXTRA_EMAIL, new String[] {
						"", 
				});
				String subject = null;
				if(isPodcast){
					subject = getString(R.string.podcast_email_share_subject_message, stationName);
				}else{
					subject = getString(R.string.email_share_subject_message, trackName);
				}
				email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);		
				
				String message = null;
				if(isPodcast){
					message = getString(R.string.podcast_email_share_content_message, trackName, stationName, urlForBrowser);					
				}else{
					// For tracks the email body carries only the link; podcasts also name the
					// track and station.
					message = getString(R.string.email_share_content_message, urlForBrowser);
				}			
				email.putExtra(android.content.Intent.EXTRA_TEXT, message);
				// A chooser lets the user pick the mail app; unlike the other two handlers, this
				// one does not pop the activity.
				context.startActivity(Intent.createChooser(email, "Send mail..."));

				omnitureHelper.onShared(ShareCodeActivity.this);
			}
		});
		
		// Posted so the open animation starts after onCreate has returned rather than inside it.
		handlerWrapper.post(
			new Runnable()
			{
				@Override
				public void run()
				{
					getShareOpenAnimationChain().startAnimation();
				}
			}
		);
	}
	
	@Override
	protected void resume(){
		// Replaces the parent's resume step with resumeNotSound.
		resumeNotSound();
	}
	
	private AnimationsChain getShareOpenAnimationChain()
	{
		return getSlidingOpenAnimationChain(
			findViewById(R.id.content),
			new AnimationEndAdapter()
			{	
				
				@Override
				public void onAnimationEnd(Animation animation)
				{
					// The content view is set visible only once the slide-in has ended.
					findViewById(R.id.content).setVisibility(View.VISIBLE);
				}
			}
		);
	}
	
	private AnimationsChain getShareCloseAnimationChain()
	{
		return getSlidingCloseAnimationChain(
			findViewById(R.id.content),
			new AnimationEndAdapter()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
					super.onAnimationStart(animation);
				}
				
				// Popping waits for the slide-out to end, so the panel leaves after the animation
				// has played.
				@Override
				public void onAnimationEnd(Animation animation)
				{
					((BaseExtendedActivity)getParent()).popActivity();
				}
				
			}
		);
	}
	@Override
	public void closeActivity()
	{
		if(!closePressed)
		{
			closePressed = true;
			getShareCloseAnimationChain().startAnimation();
		}
	}
}
