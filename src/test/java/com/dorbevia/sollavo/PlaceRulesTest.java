/*
 * Checks the rules the place lists depend on. A BaseItemsList keeps its rows ordered by
 * translation, and ArrayAdapterBaseItem has a text filter and a fast-scroll letter index. The
 * BddMap.getTopics prefix filters are checked on topic rows the test writes directly. The helpers
 * build lists of DestinationLightItem from translations alone and join any rows back to "a|b|c"
 * text, so that every expectation is a single string. The adapter runs its indexing and filtering
 * off the main thread, so the shown helper alternates looper time and short sleeps until the
 * expected rows appear.
 */
package com.dorbevia.sollavo;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.content.ContentValues;
import android.content.Context;

import com.dorbevia.sollavo.adapter.ArrayAdapterBaseItem;
import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.BaseItemsList;
import com.dorbevia.sollavo.data.bdd.BddMap;
import com.dorbevia.sollavo.model.BaseItem;
import com.dorbevia.sollavo.model.DestinationLightItem;

/** The rules the place lists rest on: row order, the search filter, the fast-scroll letters, the topic filters. */
@RunWith(RobolectricTestRunner.class)
public class PlaceRulesTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	private static BaseItemsList places(String... translations)
	{
		// Each item gets the id i and the name "P"+i, so only the translation differs between
		// rows. The ordering test shows the list keeps rows sorted whatever order they are added
		// in.
		BaseItemsList list = new BaseItemsList();
		for (int i = 0; i < translations.length; i++)
			list.add(new DestinationLightItem(i, "P" + i, translations[i]));
		return list;
	}

	private static String join(Iterable<BaseItem> items)
	{
		StringBuilder text = new StringBuilder();
		for (BaseItem item : items)
			text.append(text.length() > 0 ? "|" : "").append(item.getTranslation());
		return text.toString();
	}

	/** Runs the adapter's background index and filter threads until the adapter shows the expected rows. */
	private static String shown(ArrayAdapterBaseItem adapter, String constraint, String expected) throws Exception
	{
		// getFilter can be null until the adapter's background setup ends. Each of up to 300
		// rounds runs 20 ms of looper time and sleeps 10 ms of real time.
		for (int i = 0; i < 300 && adapter.getFilter() == null; i++)
		{
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		adapter.getFilter().filter(constraint);
		String rows = null;
		// Polls until the rows match or 300 rounds pass. It returns the last rows seen, so a
		// mismatch shows the actual text in the assertion.
		for (int i = 0; i < 300 && !expected.equals(rows); i++)
		{
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
			List<BaseItem> list = new ArrayList<BaseItem>();
			for (int j = 0; j < adapter.getCount(); j++)
				list.add(adapter.getItem(j));
			rows = join(list);
		}
		return rows;
	}

	@Test
	public void rowsSortByTranslationIgnoringCaseAndLowerCaseAccents()
	{
		// Added as fig, éclair, Banana, apple, Eagle, the rows come out as apple, Banana, Eagle,
		// éclair, fig. Case does not split the order: apple comes before Banana.
		assertEquals("apple|Banana|Eagle|éclair|fig", join(places("fig", "éclair", "Banana", "apple", "Eagle")));
	}

	@Test
	public void searchFilterMatchesPartsOfTheNameIgnoringCaseAndItsAccents() throws Exception
	{
		ArrayAdapterBaseItem adapter = new ArrayAdapterBaseItem(context, R.layout.item_destination, places("Crêperie", "Bar", "Epicerie", "Boucherie"));
		// "ERIE" matches inside three names but not Bar. The matches stay in sorted order, so
		// Boucherie comes first.
		assertEquals("Boucherie|Crêperie|Epicerie", shown(adapter, "ERIE", "Boucherie|Crêperie|Epicerie"));
		assertEquals("Crêperie", shown(adapter, "crep", "Crêperie"));
		// "crêpe" typed with the accent still finds Crêperie.
		assertEquals("typed accents count as plain letters", "Crêperie", shown(adapter, "crêpe", "Crêperie"));
		// With no match, the adapter shows no rows at all, which joins to "".
		assertEquals("", shown(adapter, "zz", ""));
		assertEquals("an empty text shows every row", "Bar|Boucherie|Crêperie|Epicerie", shown(adapter, "", "Bar|Boucherie|Crêperie|Epicerie"));
	}

	@Test
	public void fastScrollLetterOfARowIsItsOwnInitial() throws Exception
	{
		ArrayAdapterBaseItem adapter = new ArrayAdapterBaseItem(context, R.layout.item_destination, places("Avoine", "Abri", "Bar", "Cave", "Bazar"));
		// The sorted rows are Abri, Avoine, Bar, Bazar and Cave, giving the letters A, B and C.
		// Rows 0-1 fall under A, rows 2-3 under B and row 4 under C, so letter 1 (B) starts at row
		// 2.
		shown(adapter, "", "Abri|Avoine|Bar|Bazar|Cave");
		assertEquals("[A, B, C]", Arrays.toString(adapter.getSections()));
		int[] sections = new int[adapter.getCount()];
		for (int i = 0; i < sections.length; i++)
			sections[i] = adapter.getSectionForPosition(i);
		assertEquals("[0, 0, 1, 1, 2]", Arrays.toString(sections));
		assertEquals(2, adapter.getPositionForSection(1));

		// Filtered, the letters and their first rows are those of the rows shown.
		shown(adapter, "v", "Avoine|Cave");
		// The letters can be rebuilt after the rows change, so the loop waits until only two
		// letters remain.
		for (int i = 0; i < 300 && adapter.getSections().length != 2; i++)
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		assertEquals("[A, C]", Arrays.toString(adapter.getSections()));
		// After filtering, the shown rows are Avoine and Cave. Letter 1 is now C, and both its
		// first row and row 1's letter are 1.
		assertEquals(1, adapter.getPositionForSection(1));
		assertEquals(1, adapter.getSectionForPosition(1));
	}

	@Test
	public void topicFiltersKeepNamesStartingWithAnIncludedPrefixAndNoExcludedOne()
	{
		// Writes six topic rows straight into the topics table. Row 5, COMMERCE_VIDE, gets empty
		// translations and appears in no result below.
		BddMap map = new BddMap(context);
		map.open(false);
		String[] names = { "COMMERCE_ALIMENTATION", "COMMERCE_MODE", "SERVICE_SANTE", "RESTAURANT", "LOCATION_COMMERCE", "COMMERCE_VIDE" };
		for (int i = 0; i < names.length; i++)
		{
			String text = i == 5 ? "" : names[i].toLowerCase();
			ContentValues values = new ContentValues();
			values.put(BddMap.COLUMN_TOPIC_ID, i);
			// Each row's JSON carries its id, its upper-case name and two translations with the
			// same lower-case text. The joined results show that text.
			values.put(BddMap.COLUMN_DATA, "{\"Id\":" + i + ",\"TextResource\":{\"Name\":\"" + names[i] + "\",\"Translations\":[{\"Text\":\"" + text + "\"},{\"Text\":\"" + text + "\"}]}}");
			map.insert(BddMap.TABLE_NAME_TOPICS, null, values);
		}
		// A null or an empty include and exclude array both keep every topic with text, sorted by
		// that text.
		assertEquals("commerce_alimentation|commerce_mode|location_commerce|restaurant|service_sante", join(map.getTopics(null, null)));
		assertEquals("commerce_alimentation|commerce_mode|location_commerce|restaurant|service_sante", join(map.getTopics(new String[0], new String[0])));
		// Includes match at the start of the name only: LOCATION_COMMERCE contains COMMERCE yet is
		// left out.
		assertEquals("commerce_alimentation|commerce_mode", join(map.getTopics(new String[] { "COMMERCE" }, null)));
		// A topic must start with one of the included prefixes and with none of the excluded ones.
		// Here COMMERCE_MODE is dropped, and SERVICE_SANTE comes in through its own prefix.
		assertEquals("commerce_alimentation|service_sante", join(map.getTopics(new String[] { "COMMERCE", "SERVICE" }, new String[] { "COMMERCE_MODE" })));
		// Exclusions alone also work on prefixes: COMMERCE_M drops COMMERCE_MODE, and REST drops
		// RESTAURANT.
		assertEquals("commerce_alimentation|location_commerce|service_sante", join(map.getTopics(null, new String[] { "COMMERCE_M", "REST" })));
		// ALIMENTATION only appears after the start of a name, so nothing matches.
		assertEquals("", join(map.getTopics(new String[] { "ALIMENTATION" }, null)));
		map.close();
	}
}
