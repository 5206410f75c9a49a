package com.zallavio.geoking.mediationadapters;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * A web view as Robolectric has it, keeping every script the SDK runs in its page, in order. A test
 * uses it with {@code @Config(shadows = PageScripts.class)}.
 */
@Implements(WebView.class)
public class PageScripts extends ShadowWebView {
	private final List<String> scripts = new ArrayList<String>();

	@Implementation
	@Override
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		// Recorded after the shadow runs it, in call order.
		super.evaluateJavascript(script, callback);
		scripts.add(script);
	}

	/** Settles, and returns the scripts run in the page since the last call. */
	public static List<String> of(WebView page) throws InterruptedException {
		BellemexAds.settle();
		// Throws ClassCastException unless the test installed PageScripts through @Config(shadows
		// = ...).
		PageScripts shadow = Shadow.extract(page);
		List<String> ran = new ArrayList<String>(shadow.scripts);
		// Cleared so the next call returns only scripts run after this one.
		shadow.scripts.clear();
		return ran;
	}
}
