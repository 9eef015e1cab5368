/*
 * Shows the page named by the Intent's CONTENT_URL extra in a WebView with exit, back, forward and
 * reload buttons. onCreate configures the view with the client from createWebViewClient, starts
 * the load and binds the buttons to WebView history and reload calls. The client offers each
 * followed link to a UriContentController and loads the links it declines in the same view. It
 * also shows and hides the inherited loading indicator, and on every loaded resource it sets the
 * arrow images to match what history allows.
 */
package com.mirabex.tunekast3.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.UriContentController;

import roboguice.inject.InjectView;

public class WebControlsActivity extends BaseAdActivity {

	/**
	 * CONTENT_TITLE and CONTENT_URL match the literal keys read by WebContentActivity, so the same
	 * extras serve both screens.
	 */
	public static final String CONTENT_TITLE = "content_title";

	public static final String CONTENT_URL = "content_url";

	public static final String CONTENT_SHOW_SHARE = "content_url_share";

	@InjectView(R.id.web_controls_content)
	private WebView webView;

	@InjectView(R.id.web_controls_exit)
	private ImageView exit;

	@InjectView(R.id.web_controls_reload)
	private ImageView reload;

	@InjectView(R.id.web_controls_forward)
	private ImageView forward;

	@InjectView(R.id.web_controls_back)
	private ImageView back;

	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;

	private UriContentController uriReslover;

	private String url;

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		setContentView(R.layout.web_controls);

		Intent intent = getIntent();
		url = intent.getStringExtra(CONTENT_URL);

		uriReslover = new UriContentController(false, false, true, null, null,
				null, null);

		// Unlike WebContentActivity, the page sits on white, not on a transparent background.
		webView.setBackgroundColor(Color.WHITE);
		webView.getSettings().setJavaScriptEnabled(true);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		}
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webView.setWebViewClient(createWebViewClient());
		webView.loadUrl(url);

		exit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back and forward only act when history holds an entry in that direction, so taps
				// at either end do nothing.
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});
		forward.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (webView.canGoForward()) {
					webView.goForward();
				}
			}
		});
		reload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				webView.reload();
			}
		});
	}

	protected WebView getWebView() {
		return webView;
	}

	protected class CallbackWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			showIndicator(indicatorImageView);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			hideIndicator(indicatorImageView);
		}

		/**
		 * Always returns true, so every link passes through the controller first, and only the
		 * links it declines are loaded here.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean isOverriden = uriReslover.resloverUrl(url, WebControlsActivity.this);
			if (!isOverriden) {
				view.loadUrl(url);
			}
			return true;
		}

		/**
		 * Runs for each resource the page loads, so the arrows are refreshed often. When history
		 * has no entry in a direction, that arrow shows its pressed image instead of the selector.
		 */
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);

			if (view.canGoForward()) {
				forward.setImageResource(R.drawable.titlebar_arrowright_selector);
			} else {
				forward.setImageResource(R.drawable.titlebar_arrowright_pressed);
			}
			if (view.canGoBack()) {
				back.setImageResource(R.drawable.titlebar_arrowleft_selector);
			} else {
				back.setImageResource(R.drawable.titlebar_arrowleft_pressed);
			}

		}

	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();

		// Loading is stopped only when the activity is finishing; a pause for another reason
		// leaves the page loading.
		if (isFinishing()) {
			webView.stopLoading();
		}

	}

	protected WebViewClient createWebViewClient() {
		return new CallbackWebViewClient();
	}

}
