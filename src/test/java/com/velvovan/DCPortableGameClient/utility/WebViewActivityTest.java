/*
 * Starts WebViewActivity from intents and checks what it does with them: a URL sent through
 * SysUtils.launchURLWithInAppBrowser is loaded, a market link finishes the activity, and HTML text
 * given without a URL is loaded as data. The WebView is found through the myWebView id, looked up
 * by name at run time.
 */
package com.velvovan.DCPortableGameClient.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.velvovan.DCPortableGameClient.GameRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
	@Rule
	public GameRule game = new GameRule();

	/** Starts the browser from the intent the game activity sent (SysUtils.launchURLWithInAppBrowser). */
	private WebViewActivity started() {
		Intent intent = shadowOf(game.activity).getNextStartedActivity();
		// Fails early if the game activity started some other activity.
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so its WebView has loaded
		// before the test reads it.
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
	}

	@Test
	public void loadsTheGivenUrlInItsWebView() {
		SysUtils.launchURLWithInAppBrowser("http://localhost/help.html", true);
		WebViewActivity activity = started();
		// The id is looked up by name at run time rather than through the generated resource
		// class.
		int id = activity.getResources().getIdentifier("myWebView", "id", activity.getPackageName());
		WebView web = (WebView) activity.findViewById(id);
		assertEquals("http://localhost/help.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void marketLinkAtLaunchClosesTheBrowser() {
		SysUtils.launchURLWithInAppBrowser("market://details?id=x");
		// The activity is already finishing right after setup, without loading the link.
		assertTrue(started().isFinishing());
	}

	@Test
	public void htmlTextWithoutAUrlIsShown() {
		// Only EXTRA_HTML_TEXT is set; there is no data URI.
		Intent intent = new Intent(game.activity, WebViewActivity.class).putExtra(Intent.EXTRA_HTML_TEXT, "<p>Hello</p>");
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView web = (WebView) activity.findViewById(activity.getResources().getIdentifier("myWebView", "id", activity.getPackageName()));
		assertEquals("<p>Hello</p>", shadowOf(web).getLastLoadData().data);
		// No URL was loaded; the HTML went in through loadData instead.
		assertNull(shadowOf(web).getLastLoadedUrl());
	}
}
