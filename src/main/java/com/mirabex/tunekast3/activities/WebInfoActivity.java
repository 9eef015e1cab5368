/*
 * Shows the page named by the Intent's "content_url" extra in a white WebView with a close button
 * that finishes the activity. Each followed link goes first to a UriContentController, and only
 * the links it declines load in the same view. The inherited indicator is shown on page start and
 * hidden on finish.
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

public class WebInfoActivity extends BaseAdActivity {

	@InjectView(R.id.web_info_content)
	private WebView contentView;

	@InjectView(R.id.web_info_close)
	private ImageView closeImageView;

	@InjectView(R.id.indicator_image_view)
	private ImageView indicatorImageView;

	private String contentUtl;

	private UriContentController uriReslover;

	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		
		setContentView(R.layout.web_info);
		// Set before the load starts, so the page draws on white and not on the view's default
		// background.
		contentView.setBackgroundColor(Color.WHITE);
		
		Intent intent = getIntent();
		contentUtl = intent.getStringExtra("content_url");
		
		uriReslover = new UriContentController(false, false, true, null,
				null, null, null);

		contentView.getSettings().setJavaScriptEnabled(true);
		contentView.getSettings().setDefaultZoom(
				WebSettings.ZoomDensity.FAR);
		// Unlike the other web screens, the client is created here directly: the class is private
		// and no factory method is offered for subclasses.
		contentView.setWebViewClient(new CallbackWebViewClient());
		contentView.loadUrl(contentUtl);

		closeImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private class CallbackWebViewClient extends WebViewClient {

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
		 * Returning true stops the WebView's own navigation; it loads only the URLs the controller
		 * reports it did not handle.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean isOverriden = uriReslover.resloverUrl(url, WebInfoActivity.this);
			if (!isOverriden) {
				view.loadUrl(url);
			}
			return true;
		}
		
	}
}
