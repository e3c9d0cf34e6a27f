/*
 * Drives the plan screen under Robolectric: the menu's plan item, Unity's calls into Java
 * (GetBuildingJson, Launch, OnChangeFloor) and the messages Java sends back, which the tests read
 * from UnityPlayer.sentMessages. Each Unity call runs on a new thread through unityCalls and is
 * joined before the test goes on. waitFor then runs the main looper until the effects that call
 * posted to the main thread are visible. unityLaunches always loads the building before calling
 * Launch, and the second test loads it before opening the place list. setUp clears the sent list
 * so each test sees only its own messages.
 */
package com.dorbevia.sollavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorbevia.sollavo.activity.ActivityMenu;
import com.dorbevia.sollavo.activity.ActivityShopInfo;
import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.ProxyUnityToEclispe;
import com.dorbevia.sollavo.data.bdd.BddMap;
import com.dorbevia.sollavo.fragments.FragmentUnity;
import com.dorbevia.sollavo.model.BaseItem;
import com.unity3d.player.UnityPlayer;

/**
 * Jobs 7 and 8: the 3-D plan with its floor buttons, and locating a place on it. The Unity side's
 * calls into Java are made here from a thread of their own, as the engine makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanTest
{
	/**
	 * Empties the recorded messages under the list's own lock, the same lock sent() takes, so a
	 * clear never overlaps a read made here.
	 */
	static void clearSent()
	{
		synchronized (UnityPlayer.sentMessages)
		{
			UnityPlayer.sentMessages.clear();
		}
	}

	@Before
	public void setUp() throws Exception
	{
		// With the list emptied, sent() cannot match a message recorded by an earlier test.
		clearSent();
	}

	/** Runs the main looper, in step with the app's real threads, until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// A 15-second real-time deadline; once it passes, the assertion fails with "timed out"
		// instead of looping forever.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs main-looper tasks due within the next 100 ms of looper time, then sleeps 20 ms
			// of real time so that background threads can post more work before the next check.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}

	/**
	 * Matches only the exact string, so a message that differs in spacing, such as the doubled
	 * space after the comma in SelectDestination, would not match.
	 */
	static boolean sent(String message)
	{
		synchronized (UnityPlayer.sentMessages)
		{
			return UnityPlayer.sentMessages.contains(message);
		}
	}

	/**
	 * The call runs off the main thread, as the engine's calls do, yet has finished before the
	 * caller checks anything; work it posts to the main looper still needs waitFor.
	 */
	static void unityCalls(Runnable call) throws InterruptedException
	{
		Thread unity = new Thread(call);
		unity.start();
		unity.join();
	}

	/** Unity's first call: the building, whose first load also caches the map's places. */
	static void unityLoadsBuilding() throws InterruptedException
	{
		// GetBuildingJson runs on its own thread, and the place cache it fills is then polled
		// until it holds 7 destinations.
		unityCalls(ProxyUnityToEclispe.Instance()::GetBuildingJson);
		waitFor(() -> {
			// A fresh BddMap is opened on each poll and closed in finally, so no connection is
			// held between polls.
			BddMap map = new BddMap(RuntimeEnvironment.getApplication());
			try
			{
				map.open(true);
				return map.getDestinations().size() == 7;
			}
			catch (Exception busy)
			{
				// Any exception from opening or reading counts as not ready yet, so the poll
				// retries until the deadline.
				return false;
			}
			finally
			{
				map.close();
			}
		});
	}

	/** Unity's start: the building, then Launch(); returns the floor buttons it leads to. */
	static LinearLayout unityLaunches(ActivityMenu menu) throws InterruptedException
	{
		unityLoadsBuilding();
		unityCalls(menu::Launch);
		// The floor buttons live in the first child of the floor scroll view; that child is empty
		// until Launch's work reaches the main thread.
		LinearLayout floors = (LinearLayout) ((HorizontalScrollView) menu.findViewById(R.id.horizontalScrollView_untiy_floor)).getChildAt(0);
		// Waits only for at least one button; the caller checks the exact count.
		waitFor(() -> floors.getChildCount() > 0);
		return floors;
	}

	/**
	 * A button counts as highlighted only when its background was created from
	 * frame_floor_button_selected; any other drawable counts as not highlighted.
	 */
	private static boolean highlighted(View floorButton)
	{
		return shadowOf(floorButton.getBackground()).getCreatedFromResId() == R.drawable.frame_floor_button_selected;
	}

	private static void assertPlanShown(ActivityMenu menu)
	{
		// A null page, a page of another type or a hidden FragmentUnity all fail the assertion.
		Fragment page = menu.getFragmentManager().findFragmentById(R.id.frame_menu_fragmentContainer);
		assertTrue(page instanceof FragmentUnity && !page.isHidden());
	}

	/** Taps the menu's plan item; the menu slides closed over the plan. */
	static void openPlanFromMenu(ActivityMenu menu)
	{
		GridView grid = (GridView) menu.findViewById(R.id.mainMenu_menu_grid);
		// The plan item's position is looked up by its key "menu_plan" in itemsTitleName rather
		// than fixed, so the test follows the array's order.
		int plan = Arrays.asList(menu.getResources().getStringArray(R.array.itemsTitleName)).indexOf("menu_plan");
		grid.performItemClick(grid.getAdapter().getView(plan, null, grid), plan, plan);
		// Two seconds of looper time let the menu's closing slide end before isOpen is checked.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertPlanShown(menu);
		assertFalse(menu.isOpen());
	}

	@Test
	public void planBuildsFloorButtonsThatFollowUnity() throws Exception
	{
		ActivityMenu menu = AppDriver.startMenu().get();
		openPlanFromMenu(menu);
		FrameLayout frameUnity = (FrameLayout) menu.findViewById(R.id.frame_unity);
		View loading = menu.findViewById(R.id.frame_unity_loading);
		// Before Launch, the Unity player's view is already the first child of frame_unity and the
		// loading overlay is up.
		assertSame(menu.getUnityPlayer().getView(), frameUnity.getChildAt(0));
		assertEquals(View.VISIBLE, loading.getVisibility());

		// After Launch there are exactly 2 floor buttons, the overlay is gone and the default
		// floor has been requested from Unity.
		LinearLayout floors = unityLaunches(menu);
		assertEquals(2, floors.getChildCount());
		assertEquals(View.GONE, loading.getVisibility());
		assertEquals(View.VISIBLE, frameUnity.getVisibility());
		String defaultFloor = menu.getString(R.string.unity_default_floor);
		assertTrue(sent("BuildingObject.GoToFloor(" + defaultFloor + ")"));
		// Buttons carry their floor name as tag; the default floor's name comes from the
		// unity_default_floor string.
		Button groundFloor = (Button) floors.findViewWithTag(defaultFloor);
		Button level1 = (Button) floors.findViewWithTag("N1");
		// The highlight is waited for rather than asserted at once, because it appears only after
		// main-thread work has run.
		waitFor(() -> highlighted(groundFloor));

		// Tapping N1 only sends GoToFloor(N1); the highlight moves once Unity answers with
		// OnChangeFloor on its own thread, and the ground floor then loses it.
		shadowOf(level1).checkedPerformClick();
		assertTrue(sent("BuildingObject.GoToFloor(N1)"));
		unityCalls(() -> ProxyUnityToEclispe.Instance().OnChangeFloor("N1"));
		waitFor(() -> highlighted(level1));
		assertFalse(highlighted(groundFloor));
	}

	@Test
	public void placePageLocatesItOnThePlanOnceUnityIsReadyAndBackReturnsToIt() throws Exception
	{
		// The controller is kept so that the intent from the place page can be delivered to this
		// same menu through newIntent.
		ActivityController<ActivityMenu> controller = AppDriver.startMenu();
		ActivityMenu menu = controller.get();
		unityLoadsBuilding();
		menu.toggleToShop(null);
		ShadowLooper.idleMainLooper();
		ListView places = (ListView) menu.findViewById(R.id.list_shops_AtoZ);
		// The A-to-Z list fills asynchronously; the test waits until all 7 places are listed.
		waitFor(() -> places.getAdapter().getCount() == 7);
		// Scans the adapter for the first item whose id is 105 to find that place's row.
		int tavern = 0;
		while (((BaseItem) places.getAdapter().getItem(tavern)).getId() != 105)
			tavern++;
		places.performItemClick(places.getAdapter().getView(tavern, null, places), tavern, 105);
		// Robolectric only records started activities, so the place page is built from the intent
		// the tap started.
		ActivityShopInfo placePage = Robolectric.buildActivity(ActivityShopInfo.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();

		// The place page's plan button starts the menu again; that intent is handed to the
		// existing menu as a new intent.
		placePage.findViewById(R.id.button_shopInfo_plan).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		controller.newIntent(shadowOf(placePage).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertPlanShown(menu);
		// Before Unity has launched, the selection for place 105 must not have been sent; it goes
		// out only after Launch.
		assertFalse("nothing is sent before Unity is ready", sent("BuildingObject.SelectDestination(105,  true)"));
		unityCalls(menu::Launch);
		waitFor(() -> sent("BuildingObject.SelectDestination(105,  true)"));
		// Once the place is selected, the back button's label shows its name.
		assertEquals("The Tavern", ((TextView) menu.findViewById(R.id.topBar_menu_button_back_text)).getText().toString());

		// Back from the plan starts that place's page again, carrying destinationId 105.
		menu.findViewById(R.id.topBar_menu_button_back).performClick();
		Intent back = shadowOf(menu).getNextStartedActivity();
		assertEquals(ActivityShopInfo.class.getName(), back.getComponent().getClassName());
		assertEquals(105, back.getIntExtra("destinationId", -1));
	}
}
