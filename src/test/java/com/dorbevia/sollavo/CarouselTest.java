/*
 * Tests the menu's image carousel against the local content server on port 18080, started and
 * stopped around each test. The tests drive autoplay by advancing main-looper time and read the
 * current page, each dot's alpha, and the width of each page's bitmap. Two tests check which
 * sources fill the pages: asset images, a carousel news row stored before the menu starts, and
 * downloaded home images. The last two check that news reads close their cursors and that the news
 * image downloader reports a failed image.
 */
package com.dorbevia.sollavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorbevia.sollavo.activity.ActivityMenu;
import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.bdd.BddHomeImageNews;
import com.dorbevia.sollavo.data.bdd.BddVersions;
import com.dorbevia.sollavo.model.HomeImageNewsItem;
import com.dorbevia.sollavo.net.DownloaderHomeImageNews;
import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

/** Job 3: the menu's carousel of home images and carousel news. */
@RunWith(RobolectricTestRunner.class)
public class CarouselTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private ViewPager pager;

	@Before
	public void startServer() throws Exception
	{
		server = ContentServer.start(18080, new File("stubs/content"));
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	/**
	 * Stores the pager in a field; the page and dot helpers below read it, so they must run after
	 * this.
	 */
	private ActivityMenu startMenu() throws Exception
	{
		ActivityMenu menu = AppDriver.startMenu().get();
		pager = (ViewPager) menu.findViewById(R.id.viewPager_gallery);
		return menu;
	}

	private static void idle(long ms)
	{
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private int pageImageWidth(int page)
	{
		// Pages are found by the "gallryItem_" tag. findViewWithTag returns null for a page that
		// has not been built, and the call on it then throws NullPointerException.
		ImageView image = (ImageView) pager.findViewWithTag("gallryItem_" + page).findViewById(R.id.imageView_gallery_item);
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	private int dotAlpha(ActivityMenu menu, int dot)
	{
		ViewGroup dots = (ViewGroup) menu.findViewById(R.id.fragmentSlider_puce_layout);
		// In these tests the current page's dot has alpha 255 and every other dot 128.
		return dots.getChildAt(dot).getBackground().getAlpha();
	}

	private void touchPage(int page, int action)
	{
		long now = SystemClock.uptimeMillis();
		// Sends one event with the given action at (10, 10) to the page's view, with equal down
		// and event times.
		pager.findViewWithTag("gallryItem_" + page).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
	}

	@Test
	public void homeImagesThenNewsTurnWrapAndFollowTheDots() throws Exception
	{
		// The first carousel news of the server's feed, as the news update stores it.
		String feed = new String(Files.readAllBytes(new File("stubs/content/news/news.json").toPath()), "UTF-8");
		// The row is written before the menu starts, so the menu reads it when it builds the
		// carousel.
		ContentValues values = new ContentValues();
		values.put(BddHomeImageNews.COLUMN_NEWS_CAROUSEL, true);
		values.put(BddHomeImageNews.COLUMN_DATA, new JSONObject(feed).getJSONArray("Mobile_Home").getJSONObject(0).toString());
		BddHomeImageNews news = new BddHomeImageNews(context);
		news.open(false);
		news.insert(null, values);
		news.close();

		ActivityMenu menu = startMenu();
		// Two asset images plus one news gives 3 pages and 3 dots.
		assertEquals("2 asset home images, then the news", 3, pager.getAdapter().getCount());
		assertEquals(3, ((ViewGroup) menu.findViewById(R.id.fragmentSlider_puce_layout)).getChildCount());

		// The first turn shows after 6 s. The next two come 3 s apart, and the second of them
		// wraps from page 2 back to 0.
		idle(6000);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(128, dotAlpha(menu, 0));
		assertEquals(255, dotAlpha(menu, 1));

		// The news page, built next to page 1, fetches its picture (64 px wide) from the server.
		for (int i = 0; i < 100 && pageImageWidth(2) != 64; i++)
		{
			// The picture arrives from a network thread, so the test sleeps for real between
			// main-looper runs: up to 100 tries of 50 ms, about 5 s.
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(64, pageImageWidth(2));
		// Asset page 1 keeps its 320 px image.
		assertEquals(320, pageImageWidth(1));

		idle(3000);
		assertEquals(2, pager.getCurrentItem());
		idle(3000);
		assertEquals("wraps to the first page", 0, pager.getCurrentItem());

		((ViewGroup) menu.findViewById(R.id.fragmentSlider_puce_layout)).getChildAt(2).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(255, dotAlpha(menu, 2));
		assertEquals(128, dotAlpha(menu, 0));
	}

	@Test
	public void autoplayTurnsAgainAfterTheMenuClosedOrTheBannerHeld() throws Exception
	{
		ActivityMenu menu = startMenu();
		// toggleMenu(null) closes the menu here and reopens it below. Nine seconds pass with no
		// turn while closed; reopened, a turn comes within 6 s.
		menu.toggleMenu(null);
		idle(9000);
		assertEquals("no turn while the menu is closed", 0, pager.getCurrentItem());
		menu.toggleMenu(null);
		idle(6000);
		assertEquals(1, pager.getCurrentItem());

		// While the page is held down, 3 s pass with no turn. After the release, 6 s bring the
		// next turn, which wraps from page 1 to 0 because the carousel has only the two asset
		// pages.
		touchPage(1, MotionEvent.ACTION_DOWN);
		idle(3000);
		assertEquals("no turn while the banner is held", 1, pager.getCurrentItem());
		touchPage(1, MotionEvent.ACTION_UP);
		idle(6000);
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void downloadedHomeImagesReplaceTheAssetsOnceTheirVersionIsSet() throws Exception
	{
		// The folder name is the home images path resource plus ".fr".
		File folder = context.getDir(context.getString(R.string.internalStorage_homeImagesPath) + ".fr", Context.MODE_PRIVATE);
		Files.copy(new File("stubs/content/home/img/1.png").toPath(), new File(folder, "1.png").toPath());
		BddVersions versions = new BddVersions(context);
		versions.load();
		// Sets the home images version to 1. The menu then shows the one downloaded 64 px image
		// instead of the two assets.
		versions.setHomeImagesVersion(1);

		startMenu();
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(64, pageImageWidth(0));
	}

	@Test
	public void newsReadsCloseTheirCursors()
	{
		BddHomeImageNews news = new BddHomeImageNews(context);
		// Reads through AppDriver's cursor-keeping database; all three reads must close what they
		// open.
		List<Cursor> cursors = AppDriver.keepCursors(news);
		news.getNews(true);
		news.getNews(false);
		news.getNewsFromId(1);
		news.close();
		AppDriver.assertClosed(cursors);
	}

	/** The news image downloader ends with the final folder and the error of each failed image: the feed's news 11 has none. */
	@Test
	public void newsImagesEndWithTheFinalFolderAndEveryError() throws Exception
	{
		String feed = new String(Files.readAllBytes(new File("stubs/content/news/news.json").toPath()), "UTF-8");
		JSONArray items = new JSONObject(feed).getJSONArray("Mobile_Home");
		ArrayList<HomeImageNewsItem> news = new ArrayList<HomeImageNewsItem>(Arrays.asList(
				new HomeImageNewsItem(items.getJSONObject(1)), new HomeImageNewsItem(items.getJSONObject(0))));
		// Synchronized because the recorder may be called from the downloader's thread while the
		// test polls it.
		List<String> results = Collections.synchronizedList(new ArrayList<String>());
		new DownloaderHomeImageNews(news, UpdatesTest.recorder(results), context).start(DownloaderHomeImageNews.DownloadType.IMAGES);
		UpdatesTest.waitFor("the news images", () -> !results.isEmpty());
		// The first result must be the news image folder followed by the error text ": no
		// protocol".
		assertTrue(results.get(0), results.get(0).startsWith(context.getString(R.string.internalStorage_homeImageNewsPath) + ": no protocol"));
	}
}
