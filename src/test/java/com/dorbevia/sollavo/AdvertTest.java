/*
 * Tests the advert page with Robolectric, against a local content server that serves stubs/content
 * on port 18080. ShadowKeptWebView records each WebView that loads a URL. browse then plays the
 * browser's part: it fetches that URL itself and calls the WebViewClient's page events, so a load
 * succeeds or fails depending on whether the server is running. The first test follows the menu's
 * preload to the shown advert and closes it through its JavaScript bridge. The second covers a
 * page that never finishes, a server that is down, and the advert's own timer.
 */
package com.dorbevia.sollavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorbevia.sollavo.activity.ActivityAdvertise;
import com.dorbevia.sollavo.activity.ActivityMenu;
import com.dorbevia.sollavo.avoriaz.R;
import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

/** Job 17: the advert page the menu preloads, shows, and closes back to the menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdvertTest.ShadowKeptWebView.class)
public class AdvertTest
{
	/** Keeps every WebView given a URL, so the test can find the menu's off-screen preload. */
	@Implements(WebView.class)
	public static class ShadowKeptWebView extends ShadowWebView
	{
		/**
		 * Static, so it outlives a test; setUp clears it. WebViews are kept in the order they
		 * loaded, and lastLoaded takes the newest.
		 */
		static final List<WebView> loaded = new ArrayList<WebView>();
		@RealObject
		private WebView webView;

		@Override
		@Implementation
		protected void loadUrl(String url)
		{
			// Calling super keeps the shadow's last loaded URL, which browse and the assertions
			// read.
			super.loadUrl(url);
			loaded.add(webView);
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@Before
	public void setUp()
	{
		// Without this, lastLoaded could return a WebView left over from an earlier test.
		ShadowKeptWebView.loaded.clear();
	}

	@After
	public void stopServer()
	{
		// Null when a test never started the server.
		if (server != null)
			server.stop(0);
	}

	private void startServer() throws IOException
	{
		// The port is fixed, so each test's server has to be stopped in stopServer before the next
		// test can bind it.
		server = ContentServer.start(18080, new File("stubs/content"));
	}

	/** Does what the browser does with the WebView's last URL: fetches it, then reports the page events. */
	private static String browse(WebView webView)
	{
		// onPageStarted runs before the fetch. If the fetch throws, for example because nothing
		// listens on the port, only onReceivedError with ERROR_CONNECT is reported and null is
		// returned. onPageFinished runs in both cases, then the main looper runs whatever those
		// callbacks posted.
		String url = shadowOf(webView).getLastLoadedUrl();
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, url, null);
		String page = null;
		try (InputStream in = new URL(url).openStream())
		{
			page = new String(in.readAllBytes(), "UTF-8");
		}
		catch (IOException e)
		{
			client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, e.toString(), url);
		}
		client.onPageFinished(webView, url);
		ShadowLooper.idleMainLooper();
		return page;
	}

	private static WebView lastLoaded()
	{
		// Throws IndexOutOfBoundsException when no WebView has loaded a URL yet.
		return ShadowKeptWebView.loaded.get(ShadowKeptWebView.loaded.size() - 1);
	}

	private ActivityAdvertise openAdvert()
	{
		// Starts the advert with a plain intent that has no extras. setup takes it through create,
		// start and resume.
		return Robolectric.buildActivity(ActivityAdvertise.class, new Intent(context, ActivityAdvertise.class)).setup().get();
	}

	private static Intent backToMenu(Activity advert)
	{
		// Requires the advert to be finishing and its next started activity to be the menu;
		// returns that intent so a test can pass it to the menu.
		assertTrue(advert.isFinishing());
		Intent menu = shadowOf(advert).getNextStartedActivity();
		assertEquals(ActivityMenu.class.getName(), menu.getComponent().getClassName());
		return menu;
	}

	@Test
	public void menuPreloadsTheAdvertWhichShowsAndClosesFromItsPage() throws Exception
	{
		startServer();
		ActivityController<ActivityMenu> menu = AppDriver.startMenu();
		WebView preload = lastLoaded();
		assertEquals(context.getString(R.string.advertise_url), shadowOf(preload).getLastLoadedUrl());
		browse(preload);
		// After the preload finishes, one second of main-looper time must pass before the menu is
		// seen to start the advert.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		Intent shown = shadowOf(menu.get()).getNextStartedActivity();
		assertEquals(ActivityAdvertise.class.getName(), shown.getComponent().getClassName());

		ActivityAdvertise advert = Robolectric.buildActivity(ActivityAdvertise.class, shown).setup().get();
		WebView webView = (WebView) advert.findViewById(R.id.webview_advertise);
		String page = browse(webView);
		assertEquals(View.VISIBLE, webView.getVisibility());

		// The page's script calls closeAdvertise() on the bridge after 3 s.
		String bridge = context.getString(R.string.advertise_interface_js);
		// Robolectric runs no JavaScript, so the test checks that the page holds the bridge call
		// and then makes the call itself.
		assertTrue(page.contains(bridge + ".closeAdvertise()"));
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		// Three seconds without the script's call are not enough to close the advert.
		assertFalse(advert.isFinishing());
		((ActivityAdvertise.JavaScriptInterface) shadowOf(webView).getJavascriptInterface(bridge)).closeAdvertise();
		ShadowLooper.idleMainLooper();
		// The singleTask menu gets the advert's intent before it resumes, and shows no advert again.
		int preloads = ShadowKeptWebView.loaded.size();
		// The order pause, newIntent, resume is how a running singleTask activity gets a new
		// intent. An unchanged count means no new preload was loaded.
		menu.pause().newIntent(backToMenu(advert)).resume();
		assertEquals(preloads, ShadowKeptWebView.loaded.size());
	}

	@Test
	public void advertClosesOnLoadErrorAndOnItsTimer() throws Exception
	{
		// A page that never loads: its timer closes it, and its timeout then opens no second menu.
		ActivityAdvertise stalled = openAdvert();
		WebView page = lastLoaded();
		shadowOf(page).getWebViewClient().onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
		// Ten seconds pass with no onPageFinished, so only the page's timer can close it.
		ShadowLooper.idleMainLooper(10000, TimeUnit.MILLISECONDS);
		backToMenu(stalled);
		assertNull(shadowOf(stalled).getNextStartedActivity());

		// Server down: the menu's preload fails and opens nothing, the advert page closes at once.
		ActivityMenu menu = AppDriver.startMenu().get();
		browse(lastLoaded());
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		// The server is not started yet, so browse reports ERROR_CONNECT and the menu starts
		// nothing.
		assertNull(shadowOf(menu).getNextStartedActivity());
		ActivityAdvertise failed = openAdvert();
		browse(lastLoaded());
		backToMenu(failed);

		startServer();
		ActivityAdvertise advert = openAdvert();
		browse(lastLoaded());
		// The advert is still open after 4.9 s of main-looper time since its page loaded, and is
		// finishing 0.1 s later.
		ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
		assertFalse(advert.isFinishing());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		backToMenu(advert);
	}
}
