package com.dorbevia.sollavo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbevia.sollavo.activity.ActivityMain;
import com.dorbevia.sollavo.activity.ActivityMenu;
import com.dorbevia.sollavo.data.ProxyUnityToEclispe;
import com.dorbevia.sollavo.data.bdd.BddBase;
import com.dorbevia.sollavo.misc.ShowDialogHandler;

/** Drives the app as its host does: the launcher's splash, then the menu it opens; and watches the cursors of its database reads. */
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

	/**
	 * Opens the app's database for bdd, as its open(false) does, through a factory that keeps each
	 * cursor its reads make; assertClosed then checks them.
	 */
	public static List<Cursor> keepCursors(BddBase bdd)
	{
		List<Cursor> cursors = new ArrayList<Cursor>();
		bdd.open(false);
		bdd.close();
		String path = RuntimeEnvironment.getApplication().getDatabasePath("SollaVo").getPath();
		ReflectionHelpers.setField(bdd, "_bdd", SQLiteDatabase.openDatabase(path, (db, driver, table, query) -> {
			cursors.add(new SQLiteCursor(driver, table, query));
			return cursors.get(cursors.size() - 1);
		}, SQLiteDatabase.OPEN_READWRITE));
		return cursors;
	}

	/** Fails unless the reads made cursors and closed each one. */
	public static void assertClosed(List<Cursor> cursors)
	{
		assertFalse(cursors.isEmpty());
		for (int i = 0; i < cursors.size(); i++)
			assertTrue("cursor " + i + " of " + cursors.size() + " is closed", cursors.get(i).isClosed());
	}
}
