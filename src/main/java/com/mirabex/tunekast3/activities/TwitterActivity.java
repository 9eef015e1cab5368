/*
 * Turns the shared track text into a Twitter web intent URL that the inherited web screen then
 * loads. The URL is written into the intent before super.onCreate runs.
 */
package com.mirabex.tunekast3.activities;

import android.net.Uri;
import android.os.Bundle;

import com.axhive.logging.LogFactory;

/**
 * Posts the tweet ShareCodeActivity passes under its track name key: the web info screen opens
 * Twitter's web tweet form with the text, where the user signs in and sends it.
 */
public class TwitterActivity extends WebInfoActivity {

	private static final String TWEET_INTENT_URL = "https://twitter.com/intent/tweet?text=";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A missing message becomes an empty tweet text. Uri.encode escapes spaces and symbols, so
		// "a b&c" becomes "a%20b%26c".
		String message = getIntent().getStringExtra(ShareCodeActivity.TRACK_NAME_PARAMETER);
		LogFactory.get().i(TwitterActivity.class, "Tweet: " + message);
		// WebInfoActivity shows the page of its "content_url" extra.
		getIntent().putExtra("content_url", TWEET_INTENT_URL + Uri.encode(message == null ? "" : message));
		super.onCreate(savedInstanceState);
	}
}
