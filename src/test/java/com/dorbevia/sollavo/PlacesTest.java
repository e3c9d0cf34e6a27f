/*
 * Tests the place lists of a menu section (a topics tab, an A-Z tab and a search field), the
 * search list across categories, and the place page with its dial, back and home actions. It also
 * holds the static helpers that MenuTest and other tests reuse. loadMapLikeUnity stands in for the
 * 3D side by asking ProxyUnityToEclispe for the building, categories and topics. openSection taps
 * the grid, tapRow taps a list row, and waitRows polls a list until it shows the expected text.
 * The last two tests read BddMap directly: one writes an unreadable topic row first, the other
 * checks that its reads close their cursors.
 */
package com.dorbevia.sollavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbevia.sollavo.activity.ActivityMenu;
import com.dorbevia.sollavo.activity.ActivityShopInfo;
import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.BaseItemsList;
import com.dorbevia.sollavo.data.ProxyUnityToEclispe;
import com.dorbevia.sollavo.data.bdd.BddMap;
import com.dorbevia.sollavo.model.BaseItem;

/** Jobs 4 and 6: the place lists of a category, with their tabs and search field, and the place page. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest
{
	/** What the Unity side does once its scene is up: the building (which fills the cache), categories and topics. */
	static void loadMapLikeUnity() throws Exception
	{
		// The building must be cached before categories and topics are asked for. The loop waits
		// up to 100 × 50 ms, 5 s in all, for the seven places.
		ProxyUnityToEclispe proxy = ProxyUnityToEclispe.Instance();
		proxy.GetBuildingJson();
		for (int i = 0; i < 100 && cachedPlaces() < 7; i++)
			Thread.sleep(50);
		// Asks for category ids 1 to 4 and then topic ids 10 to 16, the ranges the later tests
		// list from.
		for (int id = 1; id <= 4; id++)
			proxy.GetCategoryJson(id);
		for (int id = 10; id <= 16; id++)
			proxy.GetTopicJson(id);
	}

	private static int cachedPlaces()
	{
		// Opens its own BddMap for each count and closes it again, so the count does not hold the
		// database open.
		BddMap map = new BddMap(RuntimeEnvironment.getApplication());
		map.open(true);
		int count = map.getDestinations().size();
		map.close();
		return count;
	}

	/** The rows of a list as "a|b|c", or null when the list is not shown. */
	static String rows(Activity activity, int listId)
	{
		ListView list = (ListView) activity.findViewById(listId);
		// Null means the list view is absent or has no adapter yet, so waitRows can keep polling
		// until the list appears.
		if (list == null || list.getAdapter() == null)
			return null;
		String[] names = new String[list.getAdapter().getCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = ((BaseItem) list.getAdapter().getItem(i)).getTranslation();
		return String.join("|", names);
	}

	/** Runs the main looper and the app's background work until the list shows the expected rows (300 rounds at most). */
	static String waitRows(Activity activity, int listId, String expected) throws Exception
	{
		String shown = null;
		// Each round runs 50 ms of looper time and sleeps 10 ms of real time, which lets
		// background loads post their results.
		for (int i = 0; i < 300 && !expected.equals(shown); i++)
		{
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
			shown = rows(activity, listId);
		}
		return shown;
	}

	/** Taps the menu grid item of a section key, as a user does with the menu open. */
	static void openSection(ActivityMenu menu, String key)
	{
		// A section's grid position is the index of its key in itemsTitleName. A key missing from
		// the array gives index -1.
		int index = Arrays.asList(menu.getResources().getStringArray(R.array.itemsTitleName)).indexOf(key);
		GridView grid = (GridView) menu.findViewById(R.id.mainMenu_menu_grid);
		// The index serves as both position and id, with no row view.
		grid.performItemClick(null, index, index);
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
	}

	static String title(Activity activity)
	{
		return ((TextView) activity.findViewById(R.id.topBarTitle)).getText().toString();
	}

	private static void tapRow(Activity activity, int listId, int position)
	{
		ListView list = (ListView) activity.findViewById(listId);
		// Builds the row's view from the adapter, so the item-click listener receives a real view
		// for that position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void categoryOpensTopicsThenPlacesFromTheMapFiles() throws Exception
	{
		ActivityMenu menu = AppDriver.startMenu().get();
		// The stores section lists its topics first; tapping the only topic opens its places in
		// the A-Z list, and the Topics button brings the topic list back.
		openSection(menu, "menu_stores");
		assertEquals("Shops", title(menu));
		assertEquals("Food shops", waitRows(menu, R.id.list_shops_topics, "Food shops"));

		tapRow(menu, R.id.list_shops_topics, 0);
		assertEquals("Village Grocery", waitRows(menu, R.id.list_shops_AtoZ, "Village Grocery"));
		menu.findViewById(R.id.buttonShopTopics).performClick();
		assertEquals("Food shops", waitRows(menu, R.id.list_shops_topics, "Food shops"));
	}

	@Test
	public void tabsAndSearchFieldWorkOnTheCacheOfASecondSection() throws Exception
	{
		ActivityMenu menu = AppDriver.startMenu().get();
		loadMapLikeUnity();
		openSection(menu, "menu_stores");
		// The home button slides the menu open again while the shop page is still shown behind it.
		menu.findViewById(R.id.topBar_menu_button_home).performClick();
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		// The second section replaces a shop list still sliding out: its tabs must be its own.
		openSection(menu, "menu_restaurants");
		assertEquals("Restaurants", waitRows(menu, R.id.list_shops_topics, "Restaurants"));

		// The A-Z tab lists the section's single restaurant.
		menu.findViewById(R.id.buttonShopAZ).performClick();
		assertEquals("The Tavern", waitRows(menu, R.id.list_shops_AtoZ, "The Tavern"));
		// A second A-Z tap while A-Z is already shown must not swap in the topics list.
		menu.findViewById(R.id.buttonShopAZ).performClick();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertNull("A-Z asked while A-Z is shown stays", rows(menu, R.id.list_shops_topics));
		assertEquals("The Tavern", rows(menu, R.id.list_shops_AtoZ));

		menu.findViewById(R.id.buttonShopTopics).performClick();
		assertEquals("Restaurants", waitRows(menu, R.id.list_shops_topics, "Restaurants"));
		((EditText) menu.findViewById(R.id.editText_search_shops_AtoZ)).setText("TAV");
		assertEquals("typing opens the filtered A-Z list", "The Tavern", waitRows(menu, R.id.list_shops_AtoZ, "The Tavern"));
	}

	/** The search's Topics then A-Z tabs list the stores and the restaurants, each once. */
	private static String searchTopicsThenAz(ActivityMenu menu) throws Exception
	{
		// A null argument opens the search listing, which covers every topic. Its A-Z tab is then
		// expected to hold the three store and restaurant places.
		menu.toggleToShop(null);
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		menu.findViewById(R.id.buttonShopTopics).performClick();
		waitRows(menu, R.id.list_shops_topics, "Car parks|Food shops|Health|Hotels|Restaurants|Ski rental|Skiing");
		menu.findViewById(R.id.buttonShopAZ).performClick();
		return waitRows(menu, R.id.list_shops_AtoZ, "Ski Rental|The Tavern|Village Grocery");
	}

	@Test
	public void searchAzWithoutTopicListsStoresAndRestaurantsOnce() throws Exception
	{
		ActivityMenu menu = AppDriver.startMenu().get();
		loadMapLikeUnity();
		assertEquals("Ski Rental|The Tavern|Village Grocery", searchTopicsThenAz(menu));

		// A restaurant outside the shop category.
		BddMap map = new BddMap(RuntimeEnvironment.getApplication());
		map.open(false);
		ContentValues values = new ContentValues();
		values.put(BddMap.COLUMN_DATA, map.query(BddMap.TABLE_NAME_DESTINATIONS, "destination_id=105").replace("\"Categories\":[1]", "\"Categories\":[]"));
		map.update(BddMap.TABLE_NAME_DESTINATIONS, values, "destination_id=105", null);
		map.close();
		assertEquals("Ski Rental|The Tavern|Village Grocery", searchTopicsThenAz(menu));
	}

	@Test
	public void placePageShowsItsDetailsDialsAndReturnsToItsList() throws Exception
	{
		ActivityController<ActivityMenu> controller = AppDriver.startMenu();
		ActivityMenu menu = controller.get();
		loadMapLikeUnity();
		openSection(menu, "menu_restaurants");
		waitRows(menu, R.id.list_shops_topics, "Restaurants");
		tapRow(menu, R.id.list_shops_topics, 0);
		waitRows(menu, R.id.list_shops_AtoZ, "The Tavern");
		tapRow(menu, R.id.list_shops_AtoZ, 0);
		// Tapping the place row starts ActivityShopInfo; the same intent is used to build the page
		// below.
		Intent open = shadowOf(menu).getNextStartedActivity();
		assertEquals(ActivityShopInfo.class.getName(), open.getComponent().getClassName());

		ActivityShopInfo page = Robolectric.buildActivity(ActivityShopInfo.class, open).setup().get();
		assertEquals("The Tavern", ((TextView) page.findViewById(R.id.textView_shopInfo_destination_name)).getText().toString());
		// The address is shown on two lines: street, then postcode, town and country.
		assertEquals("8 rue des Sapins\n74110, Avoriaz, France", ((TextView) page.findViewById(R.id.textView_shopInfo_district)).getText().toString());
		assertEquals("taverne@example.com", ((TextView) page.findViewById(R.id.textView_shopInfo_mail)).getText().toString());
		assertTrue(((TextView) page.findViewById(R.id.textView_shopInfo_phoneNumber)).getText().toString().endsWith("\n+33(0)450741205"));
		// The phone button starts a dial intent with a tel: URI and the shown number.
		page.findViewById(R.id.shopInfo_button_phoneNumber).performClick();
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+33(0)450741205", dial.getData().toString());

		// Back finishes the page and starts an intent back to the menu. That intent carries
		// categorieId 1, with -1 read when the extra is absent.
		page.onBackPressed();
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertTrue(page.isFinishing());
		Intent back = shadowOf(page).getNextStartedActivity();
		assertEquals("the list's category (stores)", 1, back.getIntExtra("categorieId", -1));
		// Passes the back intent to the same menu instance. The menu must show the restaurant list
		// again with the menu closed.
		controller.newIntent(back);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals("Restaurants", title(menu));
		assertEquals("The Tavern", rows(menu, R.id.list_shops_AtoZ));
		assertFalse(menu.isOpen());

		// A second page from the same intent. Its home button must return to the menu with the
		// menu slid open.
		ActivityShopInfo again = Robolectric.buildActivity(ActivityShopInfo.class, open).setup().get();
		again.findViewById(R.id.shopInfo_button_home).performClick();
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		controller.newIntent(shadowOf(again).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertTrue("home returns to the menu", menu.isOpen());
	}

	@Test
	public void topicSearchSkipsATopicRowItCannotRead() throws Exception
	{
		AppDriver.startMenu();
		// Unity asks for a topic that has no file, before the restaurant topic is known: an empty row is cached.
		assertEquals("", ProxyUnityToEclispe.Instance().GetTopicJson(17));
		loadMapLikeUnity();
		BddMap map = new BddMap(RuntimeEnvironment.getApplication());
		map.open(false);
		BaseItemsList found = map.getDestinationsByTopicThatContains(new String[] { "RESTAURANT" });
		map.close();
		assertEquals(1, found.size());
		assertEquals("The Tavern", found.get(0).getTranslation());
	}

	@Test
	public void mapReadsCloseTheirCursors()
	{
		BddMap map = new BddMap(RuntimeEnvironment.getApplication());
		// Collects the cursors the map opens, so the last line can check that every read below
		// closed its cursor.
		List<Cursor> cursors = AppDriver.keepCursors(map);
		map.query(BddMap.TABLE_NAME_BUILDING, null);
		map.isInfoTableIsSetUp();
		map.isTopicsTableIsSetUp(14);
		map.getDestinationById(105);
		map.getFullDestinationById(105);
		map.getNidFromId(105);
		map.getDestinations();
		map.getDestinationsByTopic(14);
		map.getDestinationsByTopicThatContains(new String[] { "RESTAURANT" });
		map.getTopicById(14);
		map.getTopics(null, null);
		map.getTopicsId();
		map.close();
		AppDriver.assertClosed(cursors);
	}
}
