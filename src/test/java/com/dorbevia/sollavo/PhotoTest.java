/*
 * Runs a local content server on port 18080 that serves the stubs/content folder around each test,
 * and drives the place page of shop 101 through ProxyUnityToEclispe. The main test follows the
 * photo's life. The first open downloads it into external storage next to a version.json. With the
 * server stopped, a later open still shows the photo from that folder. Storing a newer modified
 * date for the shop makes the next open fetch the photo again and rewrite version.json. A second
 * test checks that FileHelper.decodeFile scales a plain file stream to the asked size.
 */
package com.dorbevia.sollavo;

import static com.dorbevia.sollavo.UpdatesTest.rows;
import static com.dorbevia.sollavo.UpdatesTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.os.Environment;
import android.widget.ImageView;

import com.dorbevia.sollavo.activity.ActivityShopInfo;
import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.ProxyUnityToEclispe;
import com.dorbevia.sollavo.data.bdd.BddShops;
import com.dorbevia.sollavo.misc.FileHelper;
import com.dorbevia.sollavo.model.ShopItem;
import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

/** Job 6, the photo: downloaded once with its version.json, then shown from the cache until the shop is newer. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest
{
	private HttpServer server;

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

	/** The place page the app has just asked for. */
	static ActivityShopInfo startPlace()
	{
		// The page is taken from the intent the app has just started, then created and brought
		// through its start-up lifecycle with that intent.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ActivityShopInfo.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ActivityShopInfo.class, intent).setup().get();
	}

	private static ImageView openPlace101()
	{
		// Asking for shop 101 makes the app start its place page; the returned view is that page's
		// photo.
		ProxyUnityToEclispe.Instance().GoToShopInfo(101);
		return (ImageView) startPlace().findViewById(R.id.imageView_shopInfo_image);
	}

	private static String version(File folder) throws Exception
	{
		// The whole version.json file read as UTF-8 text, for an exact string comparison.
		return new String(Files.readAllBytes(new File(folder, "version.json").toPath()), "UTF-8");
	}

	@Test
	public void photoIsDownloadedOnceThenCachedUntilTheShopIsNewer() throws Exception
	{
		AppDriver.startMenu();
		// Loading the building fills the place cache in the background; the wait ends once the
		// map_destinations table holds all seven places.
		ProxyUnityToEclispe.Instance().GetBuildingJson();
		waitFor("the place cache", () -> rows("map_destinations") == 7);
		File folder = new File(Environment.getExternalStorageDirectory(), "Avoriaz/shops/101");

		final ImageView first = openPlace101();
		// The photo arrives through background work, so the test polls until the image view holds
		// a drawable.
		waitFor("the downloaded photo", () -> first.getDrawable() != null);
		// The cached file must match the served file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/content/photos/101.jpg").toPath()),
				Files.readAllBytes(new File(folder, "101.jpg").toPath()));
		// After the first download, the recorded version is 0.
		assertEquals("{version: 0}", version(folder));

		// With no server running, the second open can only show the photo from the cached folder,
		// and it must already have a drawable once setup returns.
		server.stop(0);
		assertNotNull("shown from the cache with no server", openPlace101().getDrawable());

		// A fresh server on the same port, for the download that the newer shop date triggers.
		server = ContentServer.start(18080, new File("stubs/content"));
		// A shop row for 101 with modified date 1400000001, which is newer than the recorded
		// version 0. This is what makes the next open fetch the photo again.
		ShopItem shop = new ShopItem();
		shop.setShopNid(101);
		shop.setModifiedDate(1400000001L);
		BddShops shops = new BddShops(RuntimeEnvironment.getApplication());
		shops.open(false);
		shops.insertShop(shop);
		shops.close();
		final ImageView third = openPlace101();
		waitFor("the photo downloaded again", () -> third.getDrawable() != null);
		// The new download replaces the recorded version with the shop's modified date.
		assertEquals("{version: 1400000001}", version(folder));
	}

	/** FileHelper.decodeFile on a plain file stream: the bounds pass, then the bitmap subsampled by 4. */
	@Test
	public void decodeFileReadsAPlainStreamTwice() throws Exception
	{
		// The resource block closes the stream even if decoding throws.
		try (InputStream in = new FileInputStream("stubs/content/photos/101.jpg"))
		{
			// With a 16 by 16 target and FIT scaling, the decoded bitmap must come out 16 px wide.
			assertEquals(16, FileHelper.decodeFile(in, 16, 16, FileHelper.ScalingLogic.FIT).getWidth());
		}
	}
}
