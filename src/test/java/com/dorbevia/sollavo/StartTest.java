/*
 * Checks the launcher's start: AppDriver.runSplash runs the splash and returns the intent it
 * starts, and the tests read its effects back through BddVersions, BddMap and BddAndroidTester.
 * Each helper opens its own database object and closes it before returning, so the tests can mix
 * them freely with splash runs. The map test moves through three states in order: same version,
 * reset flag set, and an older stored version.
 */
package com.dorbevia.sollavo;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.GridView;

import com.dorbevia.sollavo.activity.ActivityMenu;
import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.bdd.BddAndroidTester;
import com.dorbevia.sollavo.data.bdd.BddMap;
import com.dorbevia.sollavo.data.bdd.BddVersions;

/** Job 1: the launcher's splash, its version bookkeeping and the menu it opens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	private long appVersion()
	{
		BddVersions versions = new BddVersions(context);
		versions.open(true);
		// load fills the object from the stored row before getAppVersion reads it.
		versions.load();
		long version = versions.getAppVersion();
		versions.close();
		return version;
	}

	private int mapBuildingRows()
	{
		BddMap map = new BddMap(context);
		map.open(true);
		// Gives 1 when the building table is set up and 0 otherwise; rows are not counted.
		int rows = map.isBuildingTableIsSetUp() ? 1 : 0;
		map.close();
		return rows;
	}

	private void cacheBuilding()
	{
		// Writes one placeholder building row, date 1 and data "{}", so a test can see whether the
		// next splash clears it.
		BddMap map = new BddMap(context);
		map.open(false);
		ContentValues values = new ContentValues();
		values.put(BddMap.COLUMN_DATE, 1L);
		values.put(BddMap.COLUMN_DATA, "{}");
		map.insert(BddMap.TABLE_NAME_BUILDING, null, values);
		map.close();
	}

	@Test
	public void freshStartRecordsVersionAndOpensMenuGrid() throws Exception
	{
		Intent next = AppDriver.runSplash();
		assertEquals(ActivityMenu.class.getName(), next.getComponent().getClassName());
		// A fresh start records app version 100.
		assertEquals(100L, appVersion());

		ActivityMenu menu = Robolectric.buildActivity(ActivityMenu.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		GridView grid = (GridView) menu.findViewById(R.id.mainMenu_menu_grid);
		String[] titles = context.getResources().getStringArray(R.array.itemsTitleText);
		// The menu opened from the splash intent shows one grid cell per itemsTitleText entry.
		assertEquals(titles.length, grid.getAdapter().getCount());
	}

	@Test
	public void mapCacheIsClearedOnlyWhenVersionChangesOrResetIsAsked() throws Exception
	{
		AppDriver.runSplash();
		cacheBuilding();
		// A second run at the same version must leave the cached building in place.
		AppDriver.runSplash();
		assertEquals("same version keeps the map cache", 1, mapBuildingRows());

		// Setting the reset flag makes the next splash clear the map cache.
		BddAndroidTester tester = new BddAndroidTester(context);
		tester.open(false);
		tester.setResetBdd(true);
		tester.close();
		AppDriver.runSplash();
		assertEquals("the reset flag clears the map cache", 0, mapBuildingRows());

		cacheBuilding();
		BddVersions versions = new BddVersions(context);
		versions.open(false);
		versions.load();
		// Lowering the stored version to 99 makes the splash see 100 as new: it clears the cache
		// and stores 100 again.
		versions.setAppVersion(99L);
		versions.close();
		AppDriver.runSplash();
		assertEquals("a new app version clears the map cache", 0, mapBuildingRows());
		assertEquals(100L, appVersion());
	}

	@Test
	public void versionLoadClosesItsCursor()
	{
		BddVersions versions = new BddVersions(context);
		List<Cursor> cursors = AppDriver.keepCursors(versions);
		// load must leave none of the cursors it opened open.
		versions.load();
		AppDriver.assertClosed(cursors);
	}
}
