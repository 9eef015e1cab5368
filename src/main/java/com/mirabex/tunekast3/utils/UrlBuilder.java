/*
 * Wraps a URL string and applies named parameters one at a time through
 * MirabexHttpUtils.replaceParameter, skipping empty names and null values.
 */
package com.mirabex.tunekast3.utils;

import android.text.TextUtils;

public class UrlBuilder {

	private String url;

	public UrlBuilder(String urlStr) {
		this.url = urlStr;
	}

	public UrlBuilder add(String paramName, String paramValue) {

		if (!TextUtils.isEmpty(paramName) && paramValue != null) {
			url = MirabexHttpUtils.replaceParameter(url, paramName, paramValue);
		}

		return this;
	}

	@Override
	public String toString() {
		
		return url;
	}

	public static UrlBuilder fromStr(String urlStr) {
		return new UrlBuilder(urlStr);
	}

}
