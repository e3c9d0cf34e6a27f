/*
 * Tests the itinerary flow with the plan opened from the menu and Unity's calls made by the test
 * through PlanTest's helpers. The first test picks places in ActivityItinerarySelection, hands its
 * intent back to the menu, and checks the messages sent to Unity, the step-by-step panel and its
 * buttons. The others check that the step buttons stop at the first and last step and that the
 * selection's swap and show buttons follow which places are set. Sent messages are shared with
 * PlanTest, so each test starts by clearing them.
 */
package com.dorbevia.sollavo;

import static com.dorbevia.sollavo.PlanTest.clearSent;
import static com.dorbevia.sollavo.PlanTest.sent;
import static com.dorbevia.sollavo.PlanTest.unityCalls;
import static com.dorbevia.sollavo.PlanTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.dorbevia.sollavo.activity.ActivityItinerarySelection;
import com.dorbevia.sollavo.activity.ActivityMenu;
import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.ProxyUnityToEclispe;
import com.dorbevia.sollavo.misc.Setting;
import com.unity3d.player.UnityPlayer;

/**
 * Job 9: an itinerary chosen in ActivityItinerarySelection, drawn by Unity and walked step by step
 * in FragmentItiniraryStepByStep; then the rules it rests on. Unity's calls are made by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class ItineraryTest
{
	/**
	 * Three steps give a first, a middle and a last step for the button bounds.
	 */
	private static final String[] STEPS = {"Take the lift", "Turn left", "Arrive"};

	@Before
	public void setUp() throws Exception
	{
		PlanTest.clearSent();
	}

	private static ActivityController<ActivityMenu> planWithUnityReady() throws Exception
	{
		// The menu, then the plan, then Unity's launch: the plan buttons below need all three.
		ActivityController<ActivityMenu> controller = AppDriver.startMenu();
		PlanTest.openPlanFromMenu(controller.get());
		PlanTest.unityLaunches(controller.get());
		return controller;
	}

	/** Unity answers GetItinerary with its steps; the plan shows them a second after the request. */
	private static void unityAnswers(ActivityMenu menu, String... steps) throws InterruptedException
	{
		unityCalls(() -> ProxyUnityToEclispe.Instance().SetItinerary(steps));
		// The panel counts as shown once its title reads step 1 of the step count, for example
		// step 1 of 3.
		String first = String.format(menu.getString(R.string.unity_itinerary_step), 1, steps.length);
		waitFor(() -> {
			TextView title = (TextView) menu.findViewById(R.id.textView_unity_itinerary_text_title_step);
			return title != null && title.getText().toString().equals(first);
		});
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void assertItineraryRequested(int start, int end)
	{
		assertTrue(sent("BuildingObject.SelectDestination(" + end + ",  false)"));
		synchronized (UnityPlayer.sentMessages)
		{
			// findFirst().get() throws NoSuchElementException if no FindPathFromJson message was
			// sent. The message must hold both place ids and repeatMode 5.
			String path = UnityPlayer.sentMessages.stream().filter(m -> m.startsWith("BuildingObject.FindPathFromJson(")).findFirst().get();
			assertTrue(path, path.contains(": " + start + ",") && path.contains(": " + end + ",") && path.contains("repeatMode: 5"));
		}
		// GetItinerary is sent with the current language id.
		assertTrue(sent("BuildingObject.GetItinerary(" + Setting.getInstance().getLangId() + ")"));
	}

	@Test
	public void itineraryChosenOnThePlanIsShownStepByStep() throws Exception
	{
		ActivityController<ActivityMenu> controller = planWithUnityReady();
		ActivityMenu menu = controller.get();
		// Unity selecting 105 makes that place the route's end, so the selection opens with "The
		// Tavern" as its end, no start, and show disabled.
		unityCalls(() -> ProxyUnityToEclispe.Instance().OnSelectDestination(105));
		menu.findViewById(R.id.unity_button_itinerary).performClick();
		ActivityItinerarySelection selection = Robolectric.buildActivity(ActivityItinerarySelection.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		SearchView start = (SearchView) selection.findViewById(R.id.itinerary_selection_searchView_start);
		SearchView end = (SearchView) selection.findViewById(R.id.itinerary_selection_searchView_end);
		Button show = (Button) selection.findViewById(R.id.itinerary_selection_button_show_itinerary);
		assertEquals("The Tavern", end.getQuery().toString());
		assertNull(start.getTag());
		assertFalse(show.isEnabled());

		ListView places = (ListView) selection.findViewById(R.id.list_shops_AtoZ);
		// The list shows all 7 places, and the query "cim" narrows it to 1.
		waitFor(() -> places.getAdapter().getCount() == 7);
		start.performClick();
		start.setQuery("cim", false);
		waitFor(() -> places.getAdapter().getCount() == 1);
		places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0);
		// Picking that row fills the start with "Les Cimes Hotel" (id 101); with both places set,
		// show is enabled.
		assertEquals("Les Cimes Hotel", start.getQuery().toString());
		assertTrue(show.isEnabled());
		// Cleared here so the checks below see only the messages from this request.
		clearSent();
		show.performClick();
		// The selection's intent reaches the running menu through newIntent.
		controller.newIntent(shadowOf(selection).getNextStartedActivity());
		ShadowLooper.idleMainLooper();
		assertItineraryRequested(101, 105);
		// The plan's itinerary button starts the next route where this one ends.
		menu.findViewById(R.id.unity_button_itinerary).performClick();
		// The next route starts where this one ends: 105 becomes its start.
		assertEquals(105, shadowOf(menu).getNextStartedActivity().getIntExtra("destinationIdA", -1));

		unityAnswers(menu, STEPS);
		assertEquals(STEPS[0], text(menu, R.id.textView_unity_itinerary_text));
		// checkedPerformClick fails unless the button is enabled and shown. Next sends
		// FocusOnPathWay(1), because step indexes sent to Unity start at 0.
		shadowOf((Button) menu.findViewById(R.id.button_unity_itinerary_next)).checkedPerformClick();
		assertTrue(sent("BuildingObject.FocusOnPathWay(1)"));
		assertEquals(STEPS[1], text(menu, R.id.textView_unity_itinerary_text));
		shadowOf((Button) menu.findViewById(R.id.button_unity_itinerary_previous)).checkedPerformClick();
		assertTrue(sent("BuildingObject.FocusOnPathWay(0)"));
		assertEquals(STEPS[0], text(menu, R.id.textView_unity_itinerary_text));

		Button close = (Button) menu.findViewById(R.id.button_unity_itinerary_close);
		// After 1 s the close button shows the hide drawable. After a tap and another second it
		// shows the show drawable.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(R.drawable.button_itinerary_hide, shadowOf(close.getBackground()).getCreatedFromResId());
		close.performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(R.drawable.button_itinerary_show, shadowOf(close.getBackground()).getCreatedFromResId());

		menu.findViewById(R.id.button_unity_itinerary_button_edit).performClick();
		// Edit reopens the selection with both places' ids and names as extras.
		Intent edit = shadowOf(menu).getNextStartedActivity();
		assertEquals(ActivityItinerarySelection.class.getName(), edit.getComponent().getClassName());
		assertEquals(101, edit.getIntExtra("destinationIdA", -1));
		assertEquals("Les Cimes Hotel", edit.getStringExtra("destinationNameA"));
		assertEquals(105, edit.getIntExtra("destinationIdB", -1));
		assertEquals("The Tavern", edit.getStringExtra("destinationNameB"));

		clearSent();
		// Full view sends the same three messages as the first request, for the same places.
		menu.findViewById(R.id.button_unity_itinerary_full_view).performClick();
		assertItineraryRequested(101, 105);
	}

	@Test
	public void stepButtonsMoveOnlyTowardsExistingSteps() throws Exception
	{
		ActivityController<ActivityMenu> controller = planWithUnityReady();
		ActivityMenu menu = controller.get();
		// What the selection's show button sends.
		controller.newIntent(new Intent(menu, ActivityMenu.class).putExtra("destinationId", 101).putExtra("destinationIdEnd", 105));
		unityAnswers(menu, STEPS);
		Button previous = (Button) menu.findViewById(R.id.button_unity_itinerary_previous);
		Button next = (Button) menu.findViewById(R.id.button_unity_itinerary_next);
		// At step 1 of 3 only next works; at step 3 of 3 only previous.
		assertFalse(previous.isEnabled());
		assertTrue(next.isEnabled());
		shadowOf(next).checkedPerformClick();
		assertTrue(previous.isEnabled() && next.isEnabled());
		shadowOf(next).checkedPerformClick();
		assertEquals(String.format(menu.getString(R.string.unity_itinerary_step), 3, 3), text(menu, R.id.textView_unity_itinerary_text_title_step));
		assertTrue(previous.isEnabled());
		assertFalse(next.isEnabled());

		// Unity's next answer (here to full view; show after edit goes the same way) replaces the panel.
		menu.findViewById(R.id.button_unity_itinerary_full_view).performClick();
		// A one-step answer disables both step buttons.
		unityAnswers(menu, "Arrive");
		assertFalse(menu.findViewById(R.id.button_unity_itinerary_previous).isEnabled());
		assertFalse(menu.findViewById(R.id.button_unity_itinerary_next).isEnabled());
	}

	@Test
	public void switchSwapsThePlacesAndShowNeedsBoth() throws Exception
	{
		// As the step-by-step page's edit button opens it.
		Intent edit = new Intent(RuntimeEnvironment.getApplication(), ActivityItinerarySelection.class)
				.putExtra("destinationIdA", 101).putExtra("destinationNameA", "Les Cimes Hotel")
				.putExtra("destinationIdB", 105).putExtra("destinationNameB", "The Tavern");
		ActivityItinerarySelection selection = Robolectric.buildActivity(ActivityItinerarySelection.class, edit).setup().get();
		ShadowLooper.idleMainLooper();
		SearchView start = (SearchView) selection.findViewById(R.id.itinerary_selection_searchView_start);
		SearchView end = (SearchView) selection.findViewById(R.id.itinerary_selection_searchView_end);
		Button show = (Button) selection.findViewById(R.id.itinerary_selection_button_show_itinerary);
		Button swap = (Button) selection.findViewById(R.id.itinerary_selection_button_switch_itinerary);
		assertTrue(show.isEnabled());

		// Swap exchanges both the ids in the tags and the shown names, so show stays enabled.
		swap.performClick();
		assertEquals(105, start.getTag());
		assertEquals("The Tavern", start.getQuery().toString());
		assertEquals(101, end.getTag());
		assertEquals("Les Cimes Hotel", end.getQuery().toString());
		assertTrue(show.isEnabled());

		// The field's close button: the first tap clears the text, the second closes the field.
		end.setIconified(true);
		end.setIconified(true);
		assertNull(end.getTag());
		assertFalse(show.isEnabled());
		assertTrue(swap.isEnabled());

		// Swapping again moves the empty start to the end and leaves the start empty.
		swap.performClick();
		assertNull(start.getTag());
		assertEquals(105, end.getTag());
		assertEquals("The Tavern", end.getQuery().toString());
		assertFalse(show.isEnabled());

		// With both places empty, swap is disabled as well as show.
		end.setIconified(true);
		end.setIconified(true);
		assertFalse(show.isEnabled());
		assertFalse(swap.isEnabled());
	}
}
