package com.velvovan.DCPortableGameClient.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	private static Intent browse(String url) {
		return new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra(Intent.ACTION_WEB_SEARCH, url)
				.putExtra("enable_auto_url_detection", true);
	}

	@Test
	public void loadsTheGivenUrlInItsWebView() {
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, browse("http://localhost/help.html")).setup().get();
		int id = activity.getResources().getIdentifier("myWebView", "id", activity.getPackageName());
		WebView web = (WebView) activity.findViewById(id);
		assertEquals("http://localhost/help.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void marketLinkAtLaunchClosesTheBrowser() {
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, browse("market://details?id=x")).setup().get();
		assertTrue(activity.isFinishing());
	}
}
