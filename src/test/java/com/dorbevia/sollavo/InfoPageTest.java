/*
 * Drives the menu's info page against the local content server. The tests cover its legal text and
 * versions, its home and back navigation, updater callbacks that arrive after the menu is
 * destroyed, and the debug tab's "check new map" download with the restart prompt it ends in. Each
 * test starts from the menu opened by AppDriver, with 1.5 s of main-looper time after the start
 * and after each click. ShadowEndingActivity turns the point where the app would end its process
 * into an exception that confirm catches.
 */
package com.dorbevia.sollavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorbevia.sollavo.activity.ActivityMenu;
import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.ProxyUnityToEclispe;
import com.dorbevia.sollavo.data.bdd.BddMap;
import com.dorbevia.sollavo.fragments.FragmentAppInfo;
import com.dorbevia.sollavo.fragments.FragmentMenu;
import com.dorbevia.sollavo.interfaces.IUpdaterCommunicator;
import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

/** Job 16, the info page; job 18, the restart its map check leads to; and the exit dialog's confirm. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InfoPageTest.ShadowEndingActivity.class)
public class InfoPageTest
{
	/** The restart calls System.exit right after finish(): once armed, finish() ends the test's run there instead. */
	@Implements(Activity.class)
	public static class ShadowEndingActivity extends ShadowActivity
	{
		/**
		 * Static, so setUp and tearDown both clear it; otherwise any later finish() in the run
		 * would throw.
		 */
		static boolean armed;

		@Override
		@Implementation
		protected void finish()
		{
			// super runs first, so isFinishing is already true when the exception leaves finish().
			super.finish();
			if (armed)
				throw new IllegalStateException("the process would end here");
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private ActivityController<ActivityMenu> controller;
	private ActivityMenu menu;

	@Before
	public void setUp() throws Exception
	{
		ShadowEndingActivity.armed = false;
		server = ContentServer.start(18080, new File("stubs/content"));
		controller = AppDriver.startMenu();
		menu = controller.get();
		// Lets the menu's delayed start-up work run before a test clicks.
		idle(1500);
	}

	@After
	public void tearDown()
	{
		ShadowEndingActivity.armed = false;
		server.stop(0);
	}

	private static void idle(long ms)
	{
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private void click(int id)
	{
		menu.findViewById(id).performClick();
		// Each click is followed by 1.5 s of main-looper time, so fragment changes are done before
		// the next assertion.
		idle(1500);
	}

	private String text(int id)
	{
		return ((TextView) menu.findViewById(id)).getText().toString();
	}

	private Object primaryPage()
	{
		// Whichever fragment currently fills layout_menu: the menu or the info page.
		return menu.getFragmentManager().findFragmentById(R.id.layout_menu);
	}

	/** The HTML a browser shows for the WebView's last data: loadData's data URL ends at its first '#' unless base64. */
	private static String shownHtml(WebView webView)
	{
		ShadowWebView view = shadowOf(webView);
		if (view.getLastLoadDataWithBaseURL() != null)
			return view.getLastLoadDataWithBaseURL().data;
		ShadowWebView.LoadData page = view.getLastLoadData();
		// For example, non-base64 data "abc#def" is shown as "abc"; base64 data is decoded in
		// full.
		return "base64".equals(page.encoding) ? new String(Base64.decode(page.data, Base64.DEFAULT)) : page.data.split("#", 2)[0];
	}

	@Test
	public void infoPageShowsLegalTextAndVersionsThenHomeAndBackFlipToTheMenu()
	{
		click(R.id.topbar_home_button_info);
		assertTrue(primaryPage() instanceof FragmentAppInfo);
		String html = shownHtml((WebView) menu.findViewById(R.id.webview_app_info));
		assertTrue(html, html.contains(context.getString(R.string.appInfo_description)));

		// Set before the debug tab opens, so the tab shows 5.6.7.
		ProxyUnityToEclispe.Instance().SetUnityCodeVersion("5.6.7");
		click(R.id.appInfo_button_debug);
		assertEquals(context.getString(R.string.appInfo_appVersionTitle) + "1.0.0", text(R.id.app_info_textView_appVersion));
		assertEquals(context.getString(R.string.appInfo_unityVersionTitle) + "5.6.7", text(R.id.app_info_textView_unityVersion));
		// Map version 0, because no map has been downloaded yet in this test.
		assertEquals(context.getString(R.string.appInfo_mapVersionTitle) + "0", text(R.id.app_info_textView_mapVersion));

		click(R.id.appInfo_button_home);
		assertTrue(primaryPage() instanceof FragmentMenu);
		click(R.id.topbar_home_button_info);
		// Back from the info page must return to the menu, just as its home button does.
		menu.onBackPressed();
		idle(1500);
		assertTrue(primaryPage() instanceof FragmentMenu);
	}

	@Test
	public void mapCheckCallbacksAfterTheAppWasLeftAreDropped() throws Exception
	{
		click(R.id.topbar_home_button_info);
		click(R.id.appInfo_button_debug);
		IUpdaterCommunicator page = (IUpdaterCommunicator) menu.getFragmentManager().findFragmentById(R.id.frameAppInfoContainer);
		// The user leaves the app while the map download runs; its updater calls back after.
		controller.pause().stop().destroy();
		page.onUpdaterStart();
		page.onUpdaterOnProgress(50, 100);
		page.onUpdaterFinish();
	}

	/** The debug tab's "check new map": the download, then the restart prompt it leads to. */
	private AlertDialog checkNewMap() throws Exception
	{
		click(R.id.topbar_home_button_info);
		click(R.id.appInfo_button_debug);
		// The latest dialog before the download is the debug tab's notification prompt. The loop
		// waits for a newer one for up to 200 × 50 ms, about 10 s, of real time while the download
		// runs off the main thread.
		AlertDialog notificationOptIn = ShadowAlertDialog.getLatestAlertDialog();
		click(R.id.app_info_buttonCheckNewMap);
		AlertDialog prompt = notificationOptIn;
		for (int i = 0; i < 200 && prompt == notificationOptIn; i++)
		{
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			prompt = ShadowAlertDialog.getLatestAlertDialog();
		}
		BddMap map = new BddMap(context);
		map.open(true);
		// The downloaded map must be recorded in the map info table before the prompt is checked.
		assertTrue("the new map is recorded", map.isInfoTableIsSetUp());
		map.close();
		assertEquals(context.getString(R.string.updateDialogBox_title), shadowOf(prompt).getTitle());
		return prompt;
	}

	/** Taps the prompt's OK, up to where the app ends its process. */
	private static void confirm(AlertDialog prompt)
	{
		ShadowEndingActivity.armed = true;
		try
		{
			// OK leads to finish(), which throws once armed and so stops the run at the point
			// where the process would end.
			prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		catch (IllegalStateException e)
		{
			// The point where the app ends its process.
		}
	}

	@Test
	public void checkNewMapDownloadsItAndTheRestartPromptRelaunchesTheApp() throws Exception
	{
		confirm(checkNewMap());
		assertTrue(menu.isFinishing());
		// The restart relaunches the app through an alarm whose pending intent targets
		// ActivityMenu.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(ActivityMenu.class.getName(), relaunch.getComponent().getClassName());
	}

	@Test
	public void aMenuStartedAgainAfterTheFirstWasLeftShowsAndEndsItsOwnRestartPrompt() throws Exception
	{
		// The first menu was left and destroyed; the launcher starts a new one in the same process.
		controller.pause().stop().destroy();
		// A second ActivityMenu in the same process must show its own prompt and be the one that
		// finishes.
		menu = Robolectric.buildActivity(ActivityMenu.class, new Intent(context, ActivityMenu.class)).setup().get();
		idle(1500);
		confirm(checkNewMap());
		assertTrue(menu.isFinishing());
	}
}
