/*
 * Runs the map download, map install and content updates against a local content server on port
 * 18080 that serves stubs/content, started before and stopped after each test. Downloads and
 * extraction run on real threads, so waitFor steps the main looper one task at a time. When the
 * looper is idle, waitFor sleeps and moves the shadow clock on so that delayed tasks come due.
 * Results are read back through table row counts, BddVersions and BddMap. The update and recorder
 * helpers turn UpdaterManager's and the downloaders' callbacks into strings the tests compare. The
 * parser tests feed JsonParserBase and the home feed parsers byte arrays directly, without the
 * server.
 */
package com.dorbevia.sollavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterInputStream;
import java.util.zip.InflaterInputStream;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.dorbevia.sollavo.activity.ActivityMenu;
import com.dorbevia.sollavo.activity.ActivityShopInfo;
import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.JsonParserBase;
import com.dorbevia.sollavo.data.ProxyUnityToEclispe;
import com.dorbevia.sollavo.data.bdd.BddMap;
import com.dorbevia.sollavo.data.bdd.BddVersions;
import com.dorbevia.sollavo.data.bdd.SQLiteSollaVo;
import com.dorbevia.sollavo.data.sollavo_flux.JsonHomeImageNewsParser;
import com.dorbevia.sollavo.data.sollavo_flux.JsonHomeImageParser;
import com.dorbevia.sollavo.interfaces.IDownloaderCommunicator;
import com.dorbevia.sollavo.interfaces.IUpdaterCommunicator;
import com.dorbevia.sollavo.model.HomeImageItem;
import com.dorbevia.sollavo.net.DownloaderFiles;
import com.dorbevia.sollavo.net.DownloaderHomeImages;
import com.dorbevia.sollavo.net.DownloaderJson;
import com.dorbevia.sollavo.net.UpdaterManager;
import com.dorbevia.sollavo.net.UpdaterManager.UpdateType;
import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

/** Jobs 10, 11 and 12: map update, map install and content updates against the content server. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest
{
	/**
	 * The map version the server offers; the zip used in the tests carries it in its name,
	 * shops_<MAP>.zip.
	 */
	static final long MAP = 201405121030L;
	static final File ZIP = new File("stubs/content/map/shops_" + MAP + ".zip");
	private HttpServer server;

	/** The application of the running test (a new one for every test). */
	static Context app()
	{
		return RuntimeEnvironment.getApplication();
	}

	@Before
	public void startServer() throws Exception
	{
		// The failed-home-image test replaces this server with one on a changed copy and reassigns
		// the field, so stopServer stops the one actually running.
		server = ContentServer.start(18080, new File("stubs/content"));
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	/** Runs the main looper task by task, the clock moving on while it waits for real threads. */
	static void waitFor(String what, Callable<Boolean> done) throws Exception
	{
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 30000;
		while (!done.call())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// A pending main-thread task runs first; only when none is left does the loop sleep 5
			// ms of real time and advance the shadow clock by 20 ms, so delayed tasks become due
			// while real threads work.
			if (!main.isIdle())
				main.runOneTask();
			else
			{
				Thread.sleep(5);
				ShadowSystemClock.advanceBy(Duration.ofMillis(20));
			}
		}
	}

	static long rows(String table)
	{
		// Opens the app database directly, with name "SollaVo" and version 3, counts the table's
		// rows and closes the helper so that no connection stays open.
		SQLiteSollaVo helper = new SQLiteSollaVo(app(), "SollaVo", null, 3);
		long rows = DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), table);
		helper.close();
		return rows;
	}

	static BddVersions versions()
	{
		// Returns an already loaded object; tests call its setters to change the stored versions
		// before an update.
		BddVersions versions = new BddVersions(app());
		versions.load();
		return versions;
	}

	private static void pendingMap(long version, String path)
	{
		BddMap map = new BddMap(app());
		map.open(false);
		// Records a downloaded map, by version and file path, as waiting to be extracted.
		map.insertNewMapToExtract(version, path);
		map.close();
	}

	/** A downloaded map waiting for the next start, over a cached old map. */
	private static File downloadedMap(byte[] bytes, int length) throws Exception
	{
		// The zip goes into the app's private map directory under the same name; length lets a
		// test write only part of the bytes to get a broken archive.
		File zip = new File(app().getDir("map", Context.MODE_PRIVATE), ZIP.getName());
		try (FileOutputStream out = new FileOutputStream(zip))
		{
			out.write(bytes, 0, length);
		}
		pendingMap(MAP, zip.getAbsolutePath());
		// The building row represents the old cached map, so a test can see whether the install
		// clears it.
		ContentValues building = new ContentValues();
		building.put(BddMap.COLUMN_DATA, "{}");
		BddMap map = new BddMap(app());
		map.open(false);
		map.insert(BddMap.TABLE_NAME_BUILDING, null, building);
		map.close();
		return zip;
	}

	private static long pendingMapVersion()
	{
		BddMap map = new BddMap(app());
		map.open(true);
		// getLastMapDate gives the version of the map that is waiting, which the tests compare
		// with MAP.
		long version = map.getLastMapDate();
		map.close();
		return version;
	}

	private static AlertDialog restartPrompt()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives the latest dialog only if it is showing with the update title, otherwise null, so
		// that another dialog never counts as the restart prompt.
		return dialog != null && dialog.isShowing()
				&& app().getString(R.string.updateDialogBox_title).equals(shadowOf(dialog).getTitle()) ? dialog : null;
	}

	@Test
	public void launchDownloadsNewerMapThenHomeImagesNewsAndShopsAndAsksToRestart() throws Exception
	{
		ActivityMenu menu = AppDriver.startMenu().get();
		ViewPager carousel = (ViewPager) menu.findViewById(R.id.viewPager_gallery);
		// Before any update, the carousel holds the 2 home images from assets and no news.
		assertEquals("asset home images, no news", 2, carousel.getAdapter().getCount());
		ProxyUnityToEclispe.Instance().GetBuildingJson();
		// Loading the building and calling Launch set the update queue going; the shops update
		// runs last, so 7 ws_destinations rows mean the queue has ended.
		menu.Launch();

		waitFor("the shops update, last of the queue", () -> rows("ws_destinations") == 7);
		ShadowLooper.idleMainLooper();
		assertNotNull(restartPrompt());
		assertEquals(MAP, pendingMapVersion());
		BddMap map = new BddMap(app());
		map.open(true);
		File zip = new File(map.getLastMapPath());
		map.close();
		// The downloaded zip is kept in the private map directory under the same name and matches
		// the source zip byte for byte.
		assertEquals(new File(app().getDir("map", Context.MODE_PRIVATE), ZIP.getName()), zip);
		assertArrayEquals(Files.readAllBytes(ZIP.toPath()), Files.readAllBytes(zip.toPath()));

		BddVersions versions = versions();
		assertEquals(1400000000L, versions.getHomeImagesVersion());
		assertEquals(2, rows("home_images"));
		String[] images = app().getDir("homeImages.fr", Context.MODE_PRIVATE).list();
		// list() gives no fixed order, so the names are sorted before comparing.
		Arrays.sort(images);
		assertArrayEquals(new String[] { "1.png", "2.png" }, images);
		assertEquals(1400000000L, versions.getNewsVersion());
		assertEquals(2, rows("news"));
		assertEquals(MAP, versions.getShopsBisVersion());
		assertEquals(7, rows("ws_destinations"));
		assertEquals("downloaded home images and the carousel news", 3, carousel.getAdapter().getCount());
		// The new map is only pending, so the installed shops version stays 0 until the next
		// start.
		assertEquals("the map waits for the next start", 0L, versions.getShopsVersion());
	}

	@Test
	public void infoPageCheckFindsMapUpToDateOrNoConnection() throws Exception
	{
		AppDriver.runSplash();
		// With MAP recorded as installed, the check answers that the map is up to date.
		versions().setShopsVersion(MAP);
		ActivityMenu menu = AppDriver.startMenu().get();
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		// The info page and then its debug button bring up the check-new-map button; each step
		// gets looper time to show.
		menu.findViewById(R.id.topbar_home_button_info).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		menu.findViewById(R.id.appInfo_button_debug).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		menu.findViewById(R.id.app_info_buttonCheckNewMap).performClick();
		String upToDate = app().getString(R.string.appInfo_toast_mapIsUpToDate);
		waitFor("the up-to-date toast", () -> upToDate.equals(ShadowToast.getTextOfLatestToast()));
		// An up-to-date check leaves no pending map.
		assertEquals(0, rows("map_info"));

		// With every network marked disconnected, a second check shows the no-connection toast;
		// running the looper once is enough to see it.
		for (NetworkInfo network : ((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		menu.findViewById(R.id.app_info_buttonCheckNewMap).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(app().getString(R.string.updateToast_noInternetConnection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nextStartInstallsTheDownloadedMapAndPlacePagesReadIt() throws Exception
	{
		AppDriver.runSplash();
		byte[] bytes = Files.readAllBytes(ZIP.toPath());
		File zip = downloadedMap(bytes, bytes.length);

		ActivityMenu menu = AppDriver.startMenu().get();
		// map_info is empty once extraction has ended; by then the version is MAP, the place files
		// are under .map on external storage, the building cache is empty and the zip is deleted.
		waitFor("the extraction", () -> rows("map_info") == 0);
		assertEquals(MAP, versions().getShopsVersion());
		assertTrue(new File(Environment.getExternalStorageDirectory(), ".map/Destinations/101/101.json").isFile());
		assertEquals(0, rows("map_building"));
		assertFalse(zip.exists());
		waitFor("the plan", () -> menu.getString(R.string.topBar_text_title_plan)
				.equals(((TextView) menu.findViewById(R.id.topBarTitle)).getText().toString()));
		// Extraction progress is logged under the tag Extractor, the first message starting with
		// "Extraction ".
		assertTrue("progress shown on the extractor page", ShadowLog.getLogsForTag("Extractor").get(0).msg.startsWith("Extraction "));

		// Reloading the building fills the place cache from the new map, and place 101 then shows
		// its new name.
		ProxyUnityToEclispe.Instance().GetBuildingJson();
		waitFor("the place cache", () -> rows("map_destinations") == 7);
		ProxyUnityToEclispe.Instance().GoToShopInfo(101);
		ActivityShopInfo place = PhotoTest.startPlace();
		assertEquals("Les Cimes Hotel (new)",
				((TextView) place.findViewById(R.id.textView_shopInfo_destination_name)).getText().toString());
	}

	@Test
	public void failedExtractionKeepsTheOldMapAndTheZipForTheNextStart() throws Exception
	{
		AppDriver.runSplash();
		byte[] bytes = Files.readAllBytes(ZIP.toPath());
		// Writing only half of the zip makes extraction fail: the menu still reaches the plan, the
		// installed version stays 0, the map stays pending, and the old building row and the zip
		// remain for the next start.
		File zip = downloadedMap(bytes, bytes.length / 2);

		ActivityMenu menu = AppDriver.startMenu().get();
		waitFor("the plan", () -> menu.getString(R.string.topBar_text_title_plan)
				.equals(((TextView) menu.findViewById(R.id.topBarTitle)).getText().toString()));
		assertEquals(0L, versions().getShopsVersion());
		assertEquals(MAP, pendingMapVersion());
		assertEquals(1, rows("map_building"));
		assertTrue(zip.exists());
	}

	/** The version rules and the shops_<n>.zip rule, seen through the updater's callbacks. */
	@Test
	public void mapIsNewerOnlyAboveInstalledAndPendingVersionsAndOnlyItsZipAsksToRestart() throws Exception
	{
		versions().setShopsVersion(MAP);
		// A map equal to the installed version is not newer, so only finish is reported.
		assertEquals("equal to the installed map", Arrays.asList("finish"), update(UpdateType.MAP));
		versions().setShopsVersion(0);
		pendingMap(MAP, "pending.zip");
		// A map equal to the pending version is not newer either.
		assertEquals("equal to the pending map", Arrays.asList("finish"), update(UpdateType.MAP));
		BddMap map = new BddMap(app());
		map.open(false);
		map.deleteAll();
		map.close();
		versions().setShopsVersion(MAP - 1);
		// With no pending map and the installed version one below MAP, the map is downloaded:
		// start, full progress, the restart prompt, then finish, and MAP becomes pending.
		assertEquals(Arrays.asList("start", "progress 100", "ask", "finish"), update(UpdateType.MAP));
		assertEquals(MAP, pendingMapVersion());

		versions().setShopsBisVersion(MAP);
		// Shops already at MAP: nothing is downloaded and no rows are written.
		assertEquals(Arrays.asList("finish"), update(UpdateType.SHOPS));
		assertEquals(0, rows("ws_destinations"));
		assertEquals("news is downloaded with no progress nor prompt", Arrays.asList("finish"), update(UpdateType.NEWS));
		assertEquals(2, rows("news"));
	}

	/** A feed file is read to its end and decoded whole, whatever the stream reports available. */
	@Test
	public void feedParserReadsTheWholeStreamAndKeepsACharacterSplitBetweenChunks() throws Exception
	{
		// The 6-byte prefix {"t":" takes indices 0 to 5 and the 8185 pad bytes take 6 to 8190, so
		// the accented character's two UTF-8 bytes fall at indices 8191 and 8192.
		char[] pad = new char[8185];
		Arrays.fill(pad, 'a');
		// in UTF-8 the last character takes bytes 8191 and 8192, across the end of the first chunk
		byte[] json = ("{\"t\":\"" + new String(pad) + "\u00e9\"}").getBytes();
		// The expected text is decoded from the whole array at once, and the parser's result must
		// match it for both streams.
		String whole = new JSONObject(new String(json)).getString("t");
		// the compressed stream reports 1 byte available until its end
		for (InputStream in : new InputStream[] { new ByteArrayInputStream(json),
				new InflaterInputStream(new DeflaterInputStream(new ByteArrayInputStream(json))) })
			assertEquals(whole, new JsonParserBase(in) { }.getJsonObject().getString("t"));
	}

	/** Home images and news without a numeric update date are left out, the others kept. */
	@Test
	public void feedItemsWithoutANumericUpdateDateAreLeftOut() throws Exception
	{
		// Three feed items: update date "5", no date at all, and "x"; each parser must keep only
		// the first.
		String item = "{\"Mobile_Home_Images\":{\"Mobile_Home_URL_update_date\":\"%1$s\"},"
				+ "\"Mobile_Home_News\":{\"Mobile_Home_News_Update_Date\":\"%1$s\"}}";
		byte[] feed = ("{\"Mobile_Home\":[" + String.format(item, "5") + ",{\"Mobile_Home_Images\":{},\"Mobile_Home_News\":{}},"
				+ String.format(item, "x") + "]}").getBytes();
		assertEquals(1, new JsonHomeImageParser(new ByteArrayInputStream(feed)).getHomeImageItems().size());
		assertEquals(1, new JsonHomeImageNewsParser(new ByteArrayInputStream(feed)).getHomeImageNewsItems().size());
	}

	/** Home images: one that fails leaves their version unset for the next update; an empty list clears their rows. */
	@Test
	public void aFailedHomeImageLeavesTheVersionUnsetAndNoImageClearsTheRows() throws Exception
	{
		// With 1.png removed from a copy of the content, one home image fails: the update still
		// finishes, the version stays 0 and only the other image's row is stored.
		server.stop(0);
		File content = PushTest.copyOfContent();
		assertTrue(new File(content, "home/img/1.png").delete());
		server = ContentServer.start(18080, content);
		assertEquals(Arrays.asList("finish"), update(UpdateType.HOME_IMAGE));
		assertEquals(0L, versions().getHomeImagesVersion());
		assertEquals(1, rows("home_images"));

		// An empty list removes every home_images row, and the assertion follows start directly,
		// without waitFor.
		new DownloaderHomeImages(new ArrayList<HomeImageItem>(), recorder(new ArrayList<String>()), app()).start();
		assertEquals(0, rows("home_images"));
	}

	/** A batch reports the error of each failed file, a failed download leaves its file closed, a busy downloader refuses a second call. */
	@Test
	public void downloadsReportEveryFailureCloseTheirFileAndRunOneAtATime() throws Exception
	{
		// Synchronized because the downloaders report from their own threads.
		List<String> results = Collections.synchronizedList(new ArrayList<String>());
		new DownloaderFiles(new ArrayList<String>(Arrays.asList("http://localhost:18080/photos/none.jpg",
				"http://localhost:18080/photos/101.jpg")), recorder(results), app(), "TempShops", "shops", "").start();
		waitFor("the batch", () -> !results.isEmpty());
		// The report's path is "shops", and its error names the missing file first.
		assertTrue(results.get(0), results.get(0).startsWith("shops: not found: /photos/none.jpg"));
		// toRealPath gives the file's resolved path, which is compared with every /proc/self/fd
		// link; any descriptor still open on the failed file fails the test.
		Path failed = new File(app().getDir("TempShops", Context.MODE_PRIVATE), "none.jpg").toPath().toRealPath();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd")))
		{
			assertFalse("the failed download's file is closed", fds.anyMatch(fd -> failed.equals(link(fd))));
		}

		results.clear();
		new DownloaderJson("http://localhost:18080/shops/version.json", recorder(results), app())
		{
			{
				setOutputPath("json", "");
				setFilename("twice.json");
				download();
				download();
			}
		};
		waitFor("both calls", () -> results.size() == 2);
		assertTrue(results.toString(), results.contains("twice.json: Already downloading a file."));
	}

	private static Path link(Path fd)
	{
		try
		{
			// A descriptor closed between listing and reading gives null, which matches no path.
			return Files.readSymbolicLink(fd);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** Keeps each end of a download as its path and error. */
	static IDownloaderCommunicator recorder(final List<String> results)
	{
		return new IDownloaderCommunicator()
		{
			// Only onSuccess records, as "path: error"; failures arrive through it too, and the
			// other callbacks are ignored.
			public void onSuccess(String path, String url, String language, String error) { results.add(path + ": " + error); }
			public void onFileStart(String path, String url, String language) { }
			public void onFileFinish(String path, String url, String language) { }
			public void onProgress(int current, int total) { }
			public void onGetFileCount(int count) { }
		};
	}

	private static List<String> update(UpdateType type) throws Exception
	{
		// Synchronized because the updater's callbacks may come from other threads.
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		new UpdaterManager(app(), new IUpdaterCommunicator()
		{
			public void onUpdaterFinish() { calls.add("finish"); }
			public void onUpdaterAskUser() { calls.add("ask"); }
			public void onUpdaterStart() { calls.add("start"); }
			public void onUpdaterStep(int current, int total) { }
			public void onUpdaterOnProgress(int current, int total) { calls.add("progress " + current); }
			public void onUpdaterFile(int current, int total) { }
		}).launchUpdater(type);
		// Each update type is expected to end with finish, whatever else it did.
		waitFor(type + " to finish", () -> calls.contains("finish"));
		// Intermediate progress values vary with the download's chunks, so only "progress 100" is
		// kept; for example, "progress 37", "progress 100" becomes "progress 100".
		calls.removeIf(call -> call.startsWith("progress") && !call.equals("progress 100"));
		return calls;
	}
}
