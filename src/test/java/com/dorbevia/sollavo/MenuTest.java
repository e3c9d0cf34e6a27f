/*
 * Robolectric tests that drive the slide-out menu of ActivityMenu the way a user would: picking
 * grid sections, toggling the menu with the top-bar buttons and the Back key, checking layout
 * inside a padded parent, re-picking a page in landscape, and opening the search list. Each test
 * starts its own menu through AppDriver.startMenu, which opens with the menu slid open. Grid taps,
 * page titles and list polling come from the static helpers of PlacesTest. After each tap the main
 * looper is run for a set span of virtual time, so slide animations and posted work end before the
 * next assertion.
 */
package com.dorbevia.sollavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.dorbevia.sollavo.activity.ActivityMenu;
import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.fragments.FragmentSettings;
import com.dorbevia.sollavo.fragments.FragmentShops;
import com.dorbevia.sollavo.fragments.FragmentUnity;

/** Job 2 (menu sections, top bar, Back key) and job 5 (search all places). */
@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
	/**
	 * Clicks a top-bar button, then runs 1.5 s of main-looper time so the slide animation finishes
	 * before the caller checks isOpen.
	 */
	private static void toggleWith(ActivityMenu menu, int buttonId)
	{
		menu.findViewById(buttonId).performClick();
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
	}

	@Test
	public void eachMenuItemOpensItsPageAndTheMenuSlidesClosed() throws Exception
	{
		ActivityMenu menu = AppDriver.startMenu().get();
		// Section keys in grid order; titles below must list the expected top-bar title for each
		// key in that same order, because they are paired by index.
		String[] keys = menu.getResources().getStringArray(R.array.itemsTitleName);
		int[] titles = { R.string.topBar_text_title_plan, R.string.topBar_text_title_accommodations, R.string.topBar_text_title_shops,
				R.string.topBar_text_title_activities, R.string.topBar_text_title_parkings, R.string.topBar_text_title_restaurants,
				R.string.topBar_text_title_services, R.string.topBar_text_title_rent, R.string.topBar_text_title_settings };
		// Guards the index pairing: a new or removed grid item fails here instead of comparing a
		// key against the wrong title.
		assertEquals(titles.length, keys.length);
		for (int i = 0; i < keys.length; i++)
		{
			// Holds on every round: the menu starts open, and the home button at the end of each
			// round slides it open again.
			assertTrue(menu.isOpen());
			PlacesTest.openSection(menu, keys[i]);
			assertFalse(keys[i], menu.isOpen());
			assertEquals(keys[i], menu.getString(titles[i]), PlacesTest.title(menu));
			// Expected page type per key: menu_plan maps to FragmentUnity, menu_settings to
			// FragmentSettings, and any other key to FragmentShops.
			Class<?> page = keys[i].equals("menu_plan") ? FragmentUnity.class : keys[i].equals("menu_settings") ? FragmentSettings.class : FragmentShops.class;
			assertEquals(keys[i], page, menu.getFragmentManager().findFragmentById(R.id.frame_menu_fragmentContainer).getClass());
			// Reopens the menu so the next key is picked from the grid, as in the first round.
			toggleWith(menu, R.id.topBar_menu_button_home);
		}
	}

	@Test
	public void topBarButtonsToggleTheMenuAndBackKeyAsksToExitFromTheMenu() throws Exception
	{
		ActivityMenu menu = AppDriver.startMenu().get();
		// The dialog already showing after start-up; kept so the first Back press can be shown to
		// open no new dialog.
		AlertDialog notificationOptIn = ShadowAlertDialog.getLatestAlertDialog();
		PlacesTest.openSection(menu, "menu_settings");
		// With the settings page shown, the back button first slides the menu open, and a second
		// press slides it shut again.
		toggleWith(menu, R.id.topBar_menu_button_back);
		assertTrue(menu.isOpen());
		toggleWith(menu, R.id.topBar_menu_button_back);
		assertFalse(menu.isOpen());

		// With a page shown, Back slides the menu open; with the menu open it asks to exit.
		menu.onBackPressed();
		// Lets the slide animation run before checking that Back opened the menu.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertTrue(menu.isOpen());
		// Still the start-up dialog, so the first Back press only moved the menu and showed no
		// exit prompt.
		assertSame(notificationOptIn, ShadowAlertDialog.getLatestAlertDialog());
		menu.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.exitDialogBox_title), shadowOf(exit).getTitle().toString());
		// Confirming exit must start a HOME-category activity and finish the menu, as the next two
		// checks require.
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(menu).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(menu.isFinishing());
	}

	@Test
	public void menuAndPageLieAtTheSliderItselfWhenItSitsLowerInItsParent() throws Exception
	{
		ActivityMenu menu = AppDriver.startMenu().get();
		// The slider is the first child of the content frame; its two children are the menu and
		// the page.
		ViewGroup slider = (ViewGroup) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
		((View) slider.getParent()).setPadding(0, 100, 0, 0);
		// Runs the layout pass that applies the new padding.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// The 100 px top padding moves only the slider. Its children must still be placed relative
		// to the slider: the first at top 0, the second ending at the slider's own height.
		assertEquals(100, slider.getTop());
		assertEquals(0, slider.getChildAt(0).getTop());
		assertEquals(slider.getHeight(), slider.getChildAt(1).getBottom());
	}

	@Test
	@Config(qualifiers = "land")
	public void inLandscapeAPagePickedTwiceStaysShown() throws Exception
	{
		// The landscape qualifier gives the landscape layout. Each key is picked twice in a row,
		// and the second pick must leave that page and its title shown.
		ActivityMenu menu = AppDriver.startMenu().get();
		for (String key : new String[] { "menu_settings", "menu_plan" })
		{
			PlacesTest.openSection(menu, key);
			PlacesTest.openSection(menu, key);
			assertEquals(key, menu.getString(key.equals("menu_plan") ? R.string.topBar_text_title_plan : R.string.topBar_text_title_settings), PlacesTest.title(menu));
		}
	}

	@Test
	public void searchButtonListsEveryPlaceWithTheKeyboardAndTypingFilters() throws Exception
	{
		ActivityMenu menu = AppDriver.startMenu().get();
		// Fills the place cache with the seven sample places and asks for the categories and
		// topics, as the search list needs them.
		PlacesTest.loadMapLikeUnity();
		ViewGroup menuPanel = (ViewGroup) menu.findViewById(R.id.layout_menu).getParent();
		// The search button is found by position: first child of the first child of the menu
		// grid's parent.
		Button search = (Button) ((ViewGroup) menuPanel.getChildAt(0)).getChildAt(0);
		search.performClick();
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertFalse(menu.isOpen());
		assertEquals(menu.getString(R.string.topBar_text_title_search), PlacesTest.title(menu));
		// All seven cached places, sorted by name.
		String all = "Central car park|Les Cimes Hotel|Ski Rental|Ski school|Slopes Pharmacy|The Tavern|Village Grocery";
		assertEquals(all, PlacesTest.waitRows(menu, R.id.list_shops_AtoZ, all));
		// Opening search must also raise the soft keyboard.
		assertTrue(shadowOf((InputMethodManager) menu.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());

		((EditText) menu.findViewById(R.id.editText_search_shops_AtoZ)).setText("SKI");
		assertEquals("Ski Rental|Ski school", PlacesTest.waitRows(menu, R.id.list_shops_AtoZ, "Ski Rental|Ski school"));
	}
}
