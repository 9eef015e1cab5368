/*
 * Maps a link string to an action and reports whether it handled it. Phone, SMS, MMS, mail, store,
 * skype, geo, voicemail and file prefixes become ACTION_VIEW intents. http(s) links, and
 * optionally text with no scheme, open a configurable in-app web activity. All settings are
 * mutable fields with chainable setters that persist across calls, and clear() restores the
 * defaults. Two force flags swap phone and message schemes. justReslobeUrl makes the private
 * launch helpers only record the final URL in reslovedUrl instead of starting anything.
 */
package com.mirabex.tunekast3.activities.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.WebControlsActivity;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.axhive.logging.LogFactory;

public class UriContentController {
	/**
	 * When true, SMS and MMS links are rewritten to tel: links.
	 */
	private boolean fourceTelephoneCall;
	/**
	 * When true, tel links are rewritten to smsto: links.
	 */
	private boolean fourceSendSms;
	/**
	 * The last URL passed to openBrowser or useActionView. It starts as null and is not reset when
	 * resloverUrl declines a link, so it can hold an earlier value.
	 */
	private String reslovedUrl;
	private boolean justReslobeUrl;
	public UriContentController() {
		clear();
	}
	/**
	 * Sets every field directly rather than calling clear(). The force flags and the resolved-URL
	 * state always start off.
	 */
	public UriContentController(boolean resloverHttp, boolean autoCompleteToHttpAndOpen, boolean openUnknownUrls, Class<?> webActiviyClass, String webActivityUrlExtra, String webActivityTitleExtra, String webActivityTitle) {
		this.resloverHttp = resloverHttp;
		this.autoCompleteToHttpAndOpen = autoCompleteToHttpAndOpen;
		this.openUnknownUrls = openUnknownUrls;
		this.webActiviyClass = webActiviyClass;
		this.webActivityUrlExtra = webActivityUrlExtra;
		this.webActivityTitleExtra = webActivityTitleExtra;
		this.webActivityTitle = webActivityTitle;
		fourceTelephoneCall = false;
		fourceSendSms = false;
		reslovedUrl = null;
		justReslobeUrl = false;
	}
	public String getReslovedUrl() {
		return reslovedUrl;
	}
	public boolean isJustReslobeUrl() {
		return justReslobeUrl;
	}
	public UriContentController justReslobeUrl(boolean val) {
		justReslobeUrl = val;
		return this;
	}
	public boolean isFourceTelephoneCall() {
		return fourceTelephoneCall;
	}
	public boolean isFourceSendSms() {
		return fourceSendSms;
	}
	/**
	 * Both force flags are cleared before one is set, so these setters leave at most one flag
	 * true.
	 */
	public UriContentController fourceUsePhone(boolean value) {
		clearFourceUsing();
		fourceTelephoneCall = value;
		return this;
	}
	public UriContentController fourceUseSms(boolean value) {
		clearFourceUsing();
		fourceSendSms = value;
		return this;
	}
	public UriContentController clearFourceUsing() {
		fourceSendSms = false;
		fourceTelephoneCall = false;
		return this;
	}
	public UriContentController setWebActivityTitle(String value) {
		this.webActivityTitle = value;
		return this;
	}
	public String getWebActivityTitle() {
		return webActivityTitle;
	}
	public String getWebActivityTitleExtra() {
		return webActivityTitleExtra;
	}
	public UriContentController setWebActivityTitleExtra(String value) {
		this.webActivityTitleExtra = value;
		return this;
	}
	public String getWebActivityUrlExtra() {
		return webActivityUrlExtra;
	}
	public UriContentController setWebActivityUrlExtra(String value) {
		this.webActivityUrlExtra = value;
		return this;
	}
	public boolean isAutoCompleteToHttpAndOpen() {
		return autoCompleteToHttpAndOpen;
	}
	public UriContentController setAutoCompleteToHttpAndOpen(boolean value) {
		this.autoCompleteToHttpAndOpen = value;
		return this;
	}
	public boolean isOpenUnknownUrls() {
		return openUnknownUrls;
	}
	public UriContentController setOpenUnknownUrls(boolean value) {
		this.openUnknownUrls = value;
		return this;
	}
	public boolean isResloverHttp() {
		return resloverHttp;
	}
	public UriContentController resloverHttp(boolean value) {
		this.resloverHttp = value;
		return this;
	}
	public Class<?> getWebActiviyClass() {
		return webActiviyClass;
	}
	public UriContentController setWebActiviyClass(Class<?> value) {
		this.webActiviyClass = value;
		return this;
	}
	public UriContentController setWebActiviy(Class<?> activiyClass, String contentUrlExtra, String contentTitleExtra, String contentTitle) {
		this.webActiviyClass = activiyClass;
		this.webActivityUrlExtra = contentUrlExtra;
		this.webActivityTitleExtra = contentTitleExtra;
		this.webActivityTitle = contentTitle;
		return this;
	}
	/**
	 * Unlike setWebActiviy, this form nulls the title extra and the title, so the web activity
	 * receives only the URL.
	 */
	public UriContentController webActiviy(Class<?> activiyClass, String contentUrlExtra) {
		this.webActiviyClass = activiyClass;
		this.webActivityUrlExtra = contentUrlExtra;
		this.webActivityTitleExtra = null;
		this.webActivityTitle = null;
		return this;
	}
	/**
	 * Defaults: http resolution and scheme-less autocompletion on, opening unknown schemes off,
	 * and WebControlsActivity receiving the URL under "content_url".
	 */
	public UriContentController clear() {
		resloverHttp = true;
		autoCompleteToHttpAndOpen = true;
		openUnknownUrls = false;
		webActiviyClass = WebControlsActivity.class;
		webActivityUrlExtra = "content_url";
		webActivityTitleExtra = null;
		webActivityTitle = null;
		fourceTelephoneCall = false;
		fourceSendSms = false;
		reslovedUrl = null;
		justReslobeUrl = false;
		return this;
	}
	
	private boolean resloverHttp;
	private boolean autoCompleteToHttpAndOpen;
	private boolean openUnknownUrls;
	private Class<?> webActiviyClass;
	private String webActivityUrlExtra;
	private String webActivityTitleExtra;
	private String webActivityTitle;
	/**
	 * Records the URL first, so reslovedUrl is set even when nothing is launched. The URL and
	 * title extras are added only when their key names are non-empty, and the title value itself
	 * may be null.
	 */
	private void openBrowser(String url, Context context) {
		reslovedUrl = url;
		if (!justReslobeUrl) { 
			if (webActiviyClass == null) {
				LogFactory.get().e(UriContentController.class, "fail to open web activity - class is null");
				return;
			}
			Intent intent = new Intent();
			if (!TextUtils.isEmpty(webActivityUrlExtra)) {
				intent.putExtra(webActivityUrlExtra, url);
			}
			if (!TextUtils.isEmpty(webActivityTitleExtra)) {
				intent.putExtra(webActivityTitleExtra, webActivityTitle);
			}
			intent.setClass(context, webActiviyClass);
			intent.setPackage(context.getPackageName());
			MirabexAppUtils.openActivity(context, webActiviyClass, intent);
		}
	}
	/**
	 * If no app can handle the URL, a message box is shown when a message is given. With an empty
	 * or null message the failure passes silently.
	 */
	private void useActionView(String url, Context context, String noAppMessage) {
		reslovedUrl = url;
		if (!justReslobeUrl) { 
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				if (!TextUtils.isEmpty(noAppMessage)) {
					DialogUtils.showMessageBox(context, noAppMessage);
					return;
				}
			}
		}
	}
	/**
	 * Resolves the string resource first and delegates to the String overload.
	 */
	private void useActionView(String url, Context context, int noAppMessageStringId) {
		useActionView(url, context, context.getString(noAppMessageStringId));
	}
	/**
	 * Returns false for null or blank input, for http(s) links when resloverHttp is off, and for
	 * scheme-less text when both autocompletion and openUnknownUrls are off. Surrounding
	 * whitespace is trimmed before matching.
	 */
	public boolean resloverUrl(String linkUrl, Context context) {
		String url = linkUrl != null ? linkUrl.trim() : null;
		boolean result = false;
		if (!TextUtils.isEmpty(url)) {
			// Forms with a colon are tested before the bare prefixes, and longer prefixes before
			// shorter ones. So "tel5551234" becomes "tel:5551234", "smsto123" becomes "smsto:123"
			// rather than "smsto:to123", and "sms123" becomes "smsto:123". With fourceSendSms on,
			// "tel:555" becomes "smsto:555".
			if (url.startsWith("tel:")) {
				useActionView(fourceSendSms ? "smsto:" +url.substring(4) : url, context, R.string.call_device_not_supperted);
				result = true;
			} else if (url.startsWith("tel")) {
				url = fourceSendSms ? "smsto:" + url.substring(3) : "tel:"  + url.substring(3);
				useActionView(url, context, R.string.call_device_not_supperted);
				result = true;
			} else if (url.startsWith("sms:")) {
				useActionView(fourceTelephoneCall ? "tel:" + url.substring(4) : url, context, R.string.call_device_not_supperted);
				result = true;
			} else if (url.startsWith("smsto:")) {
				useActionView(fourceTelephoneCall ? "tel:" + url.substring(6) : url, context, R.string.call_device_not_supperted);
				result = true;
			} else if (url.startsWith("smsto")) {
				url = fourceTelephoneCall ? "tel:" + url.substring(5) : "smsto:" +url.substring(5);
				useActionView(url, context, R.string.call_device_not_supperted);
				result = true;
			} else if (url.startsWith("sms")) {
				url = fourceTelephoneCall ? "tel:" + url.substring(3) : "smsto:" +url.substring(3);
				useActionView(url, context, R.string.call_device_not_supperted);
				result = true;
			} else if (url.startsWith("mmsto:")) {
				useActionView(fourceTelephoneCall ? "tel:" + url.substring(6) : url, context, R.string.call_device_not_supperted);
				result = true;
			} else if (url.startsWith("mms:")) {
				useActionView(fourceTelephoneCall ? "tel:" + url.substring(4) : url, context, R.string.call_device_not_supperted);
				result = true;
			} else if (url.startsWith("mmsto")) {
				url = fourceTelephoneCall ? "tel:" + url.substring(5) : "mmsto:" +url.substring(5);
				useActionView(url, context, R.string.call_device_not_supperted);
				result = true;
			} else if (url.startsWith("mms")) {
				url = fourceTelephoneCall ? "tel:" + url.substring(3) : "mmsto:" +url.substring(3);
				useActionView(url, context, R.string.call_device_not_supperted);
				result = true;
			} else if (url.startsWith("mailto:")) {
				// The body of a mailto link gets the app footer appended before viewing. The null
				// message means a missing mail app shows nothing.
				useActionView(performEmailUrl(url, context), context, null);
				result = true;
			} else if (url.startsWith("market:")) {
				useActionView(url, context, R.string.fail_to_open_app_store);
				result = true;
			} else if (url.startsWith("skype:")) {
				useActionView(url, context, null);
				result = true;
			} else if (url.startsWith("geo:")) {
				useActionView(url, context, null);
				result = true;
			} else if (url.startsWith("voicemail:")) {
				useActionView(url, context, R.string.call_device_not_supperted);
				result = true;
			} else if (url.startsWith("file:")) {
				useActionView(url, context, null);
				result = true;
			} else if (url.startsWith("http://") || url.startsWith("https://")) {
				if (resloverHttp) {
					openBrowser(url, context);
					result = true;
				}
			} else {
				if (autoCompleteToHttpAndOpen) {
					url = "http://" + url;
					openBrowser(url, context);
					result = true;
				} else if (openUnknownUrls) {
					useActionView(url, context, null);
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Reads the body parameter, decodes it, appends the footer, re-encodes it, and replaces the
	 * parameter in the URL. Each stage is logged at info level.
	 */
	public String performEmailUrl(String originalUrl, Context context) {
		String url = originalUrl;
		LogFactory.get().i(UriContentController.class, "Original URL: + " + url);
		String body = MirabexAppUtils.getUrlParam(url, "body");
		LogFactory.get().i(UriContentController.class, "body: + " + body);
		String decodedBody = Uri.decode(body);
		LogFactory.get().i(UriContentController.class, "decoded body: + " + decodedBody);
		decodedBody += prepareEmailBodyFooter(context);
		LogFactory.get().i(UriContentController.class, "new body: + " + decodedBody);
		String encodedBody = Uri.encode(decodedBody);
		LogFactory.get().i(UriContentController.class, "new encoded body: + " + encodedBody);
		url = MirabexHttpUtils.replaceParameter(url, "body", encodedBody);
		LogFactory.get().i(UriContentController.class, "new url: + " + url);
		return url;
	}

	/**
	 * Formats the footer resource with the app name, the stationId and stationGroupId config
	 * properties, a version string, the getCarValue result and the http.agent system property.
	 */
	public String prepareEmailBodyFooter(Context context) {
		Config config = new Config(context);
		return context.getString(R.string.email_body_footer, context.getString(R.string.app_name), config.getProperty("stationId"), 
				config.getProperty("stationGroupId"), MirabexAppUtils.getVersionForEmailBodyFooter(context),
				MirabexAppUtils.getCarValue(context), System.getProperty("http.agent"));
	}
	
}
