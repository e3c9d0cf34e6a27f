package com.dorbevia.sollavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;

import com.dorbevia.sollavo.activity.ActivityMenu;
import com.dorbevia.sollavo.avoriaz.R;

/** Job 15: the settings page's notification switch, sent to the push server when the menu opens again. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	private final PushTest push = new PushTest();

	@Before
	public void setUp() throws Exception
	{
		push.setUp();
	}

	@After
	public void tearDown()
	{
		push.tearDown();
	}

	/** Opens settings from the menu grid and returns the notification switch. */
	private static CompoundButton openSettings(ActivityMenu menu)
	{
		GridView grid = (GridView) menu.findViewById(R.id.mainMenu_menu_grid);
		int settings = Arrays.asList(menu.getResources().getStringArray(R.array.itemsTitleName)).indexOf("menu_settings");
		grid.performItemClick(null, settings, settings);
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertEquals("the tester switch is hidden", View.GONE, menu.findViewById(R.id.frame_android_tester).getVisibility());
		return (CompoundButton) menu.findViewById(R.id.toggleButton_notification_on_off);
	}

	/** Flips the switch, then opens the menu, which commits the setting. */
	private static void flip(ActivityMenu menu, CompoundButton toggle)
	{
		toggle.performClick();
		menu.findViewById(R.id.topBar_menu_button_home).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void switchIsStoredAndSentToThePushServerWhenTheMenuOpens() throws Exception
	{
		ActivityMenu menu = AppDriver.startMenu().get();
		PushTest.answerOptIn(AlertDialog.BUTTON_POSITIVE);
		PushTest.waitFor(() -> !PushTest.stored().get(3).equals(""));
		String id = (String) PushTest.stored().get(3);

		CompoundButton toggle = openSettings(menu);
		assertTrue(toggle.isChecked());
		flip(menu, toggle);
		assertFalse(toggle.isChecked());
		assertEquals(false, PushTest.stored().get(1));
		PushTest.waitFor(() -> PushTest.stored().get(3).equals(""));
		assertTrue("switched off: the id is deleted on the server", PushTest.tokens().isEmpty());

		menu = AppDriver.startMenu().get();
		toggle = openSettings(menu);
		assertFalse(toggle.isChecked());
		flip(menu, toggle);
		assertEquals(true, PushTest.stored().get(1));
		PushTest.waitFor(() -> id.equals(PushTest.stored().get(3)));
		assertEquals("switched on: registered again", Arrays.asList(id), PushTest.tokens());

		// Off and on again without leaving the page: each opening of the menu sends the change.
		reopenPage(menu);
		flip(menu, toggle);
		PushTest.waitFor(() -> PushTest.stored().get(3).equals(""));
		reopenPage(menu);
		flip(menu, toggle);
		PushTest.waitFor(() -> id.equals(PushTest.stored().get(3)));
		assertEquals(Arrays.asList(id), PushTest.tokens());
	}

	/** Closes the menu over the settings page once its slide has ended. */
	private static void reopenPage(ActivityMenu menu)
	{
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		menu.toggleMenu(null);
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
	}

	@Test
	public void switchedOnPostsTheIdThatTheSwitchOffKept() throws Exception
	{
		// Off, with the id that a DELETE answered 404 leaves.
		PushTest.store(false, true, "kept", "1.0.0");
		ActivityMenu menu = AppDriver.startMenu().get();
		flip(menu, openSettings(menu));
		for (int i = 0; i < 100 && PushTest.tokens().isEmpty(); i++)
			Thread.sleep(50);
		assertEquals(Arrays.asList("kept"), PushTest.tokens());
	}
}
