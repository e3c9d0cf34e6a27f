package com.dorbevia.sollavo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;

import com.dorbevia.sollavo.activity.ActivityMain;
import com.dorbevia.sollavo.activity.ActivityMenu;
import com.dorbevia.sollavo.data.ProxyUnityToEclispe;
import com.dorbevia.sollavo.misc.ShowDialogHandler;

/** Drives the app as its host does: the launcher's splash, then the menu it opens. */
public final class AppDriver
{
	private AppDriver()
	{
	}

	/**
	 * Runs ActivityMain through its 1.5 s splash and returns the intent it starts. Like a new
	 * process, it starts without the singletons an earlier test of the sandbox left behind.
	 */
	public static Intent runSplash() throws Exception
	{
		for (Class<?> type : new Class<?>[] { ShowDialogHandler.class, ProxyUnityToEclispe.class })
		{
			Field instance = type.getDeclaredField("_instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertTrue(main.isFinishing());
		return shadowOf(main).getNextStartedActivity();
	}

	/** Starts the app from its launcher up to the menu. */
	public static ActivityController<ActivityMenu> startMenu() throws Exception
	{
		ActivityController<ActivityMenu> menu = Robolectric.buildActivity(ActivityMenu.class, runSplash()).setup();
		ShadowLooper.idleMainLooper();
		return menu;
	}
}
