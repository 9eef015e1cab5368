/*
 * Shows a web page whose title and URL come from the launching Intent's "content_title" and
 * "content_url" extras, under a header with a back button and an ad banner. onCreate sets up the
 * views and installs the client returned by createWebViewClient. It then starts the load and sets
 * up the banner. Each link the page follows goes first to a UriContentController, and only the
 * links it declines load in the same WebView. Page start and finish show and hide an animated
 * indicator, both posted through handlerWrapper.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.UriContentController;

import roboguice.inject.InjectView;

public class WebContentActivity extends BaseAdActivity {

	private String title;
	private String url;

	@InjectView(R.id.header_title_textview)
	private TextView headerTextView;

	@InjectView(R.id.header_back_button)
	private Button backButton;

	@InjectView(R.id.main_layout)
	private View mainLayout;

	@InjectView(R.id.admarvel_view)
	private AdMarvelView adMarvelView;

	@InjectView(R.id.admarvel_container)
	private RelativeLayout adMarvelContainer;

	@InjectView(R.id.content)
	private WebView webView;

	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;

	private UriContentController uriReslover;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView so the window is hardware accelerated by the time the
		// layout and WebView are created.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		setContentView(R.layout.web_content_layout);

		Intent intent = getIntent();

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		title = intent.getStringExtra("content_title");
		url = intent.getStringExtra("content_url");

		uriReslover = new UriContentController(false, false, true, null, null,
				null, null);

		headerTextView.setText(title);
		webView.getSettings().setDomStorageEnabled(true);
		// Fully transparent, so the layout behind the page shows through.
		webView.setBackgroundColor(0x00000000);
		webView.getSettings().setJavaScriptEnabled(true);
		// Plugin state is only set below JELLY_BEAN_MR2, since later releases no longer support
		// WebView plugins.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		}
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webView.setWebViewClient(createWebViewClient());
		webView.loadUrl(url);

		initializeAdBanner();

	}

	/**
	 * Exposes the injected ad view; like the container below, it is filled only once
	 * setContentView has run.
	 */
	protected AdMarvelView getAdMarvelView() {
		return adMarvelView;
	}

	protected ViewGroup getAdBannerContainer() {
		return adMarvelContainer;
	};

	protected WebView getWebView() {
		return webView;
	}

	/**
	 * A protected factory, so a subclass can return its own client; onCreate installs whatever
	 * this returns.
	 */
	protected WebViewClient createWebViewClient() {
		return new CallbackWebViewClient();
	}

	protected class CallbackWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			showLoadingimage();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			hideLoadingImage();
		}

		/**
		 * Returning true keeps the WebView from navigating on its own. The controller gets each
		 * URL first, and the URL is loaded here, in this same view, only when it reports false.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean isOverriden = uriReslover.resloverUrl(
					url,
					WebContentActivity.this);
			if (!isOverriden) {
				view.loadUrl(url);
			}
			return true;
		}

	}

	/**
	 * Sets the animation background and shows the view, then posts start() to the view so the
	 * animation begins on a later pass, not in the same step that attached the drawable.
	 */
	private void showLoadingimage() {
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				indicatorImageView
						.setBackgroundResource(R.drawable.activity_indicator_animation);
				indicatorImageView.setVisibility(View.VISIBLE);
				final AnimationDrawable indicatorAnimation = (AnimationDrawable) indicatorImageView
						.getBackground();

				indicatorImageView.post(new Runnable() {
					@Override
					public void run() {
						indicatorAnimation.start();
					}
				});
			}
		});

	}

	private void hideLoadingImage() {

		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				// The background may be null if no show has run yet, so stop is only called on a
				// non-null drawable; the view is hidden either way.
				AnimationDrawable loadingImage = (AnimationDrawable) indicatorImageView
						.getBackground();
				if (loadingImage != null) {
					loadingImage.stop();
				}
				indicatorImageView.setVisibility(View.GONE);
			}
		});
	}

}
