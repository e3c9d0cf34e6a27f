/*
 * Tests push opt-in, registration with the push server, and showing a push message, against a
 * local content server on port 18080. The server reads a temporary copy of stubs/content, so a
 * test may change the files it serves, such as push/tokens.txt, where the tests read the ids the
 * server holds. setUp makes the copy and starts the server; tearDown stops it. The static folder
 * and server fields are read by the static helpers, which other test classes call too. Each test
 * starts the menu with AppDriver, answers the opt-in dialog or presets the row with store, and
 * then polls stored or tokens until the expected state appears.
 */
package com.dorbevia.sollavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorbevia.sollavo.activity.ActivityMenu;
import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.bdd.BddNotificationsPush;
import com.dorbevia.sollavo.net.notification_push.NotificationIntentService;
import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

/** Jobs 13 and 14: push opt-in and registration with the push server, and showing a push message. */
@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	/**
	 * Static so that static helpers such as tokens reach the running test's copy and server; setUp
	 * replaces both for every test.
	 */
	static File folder;
	static HttpServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	/** A copy of stubs/content that a test may change. */
	static File copyOfContent() throws Exception
	{
		// Files.walk visits a directory before its contents, so each directory is created before
		// the files copied into it; the root is skipped because the temporary directory already
		// exists.
		Path from = new File("stubs/content").toPath();
		File copy = Files.createTempDirectory("content").toFile();
		try (Stream<Path> files = Files.walk(from))
		{
			// The cast lets a for-each loop run over the stream's iterator.
			for (Path p : (Iterable<Path>) files::iterator)
				if (!p.equals(from))
					Files.copy(p, copy.toPath().resolve(from.relativize(p).toString()));
		}
		return copy;
	}

	/** Content server on a copy of stubs/content; the dialog singleton forgets the last test's menu. */
	@Before
	public void setUp() throws Exception
	{
		folder = copyOfContent();
		server = ContentServer.start(18080, folder);
	}

	@After
	public void tearDown()
	{
		// A delay of 0 stops the server at once, freeing port 18080 for the next test's server.
		server.stop(0);
	}

	static List<String> tokens() throws Exception
	{
		// One line per id the server holds; an empty file means none is registered.
		return Files.readAllLines(new File(folder, "push/tokens.txt").toPath());
	}

	/** setup, enable, registered, id, app version as stored. */
	static List<Object> stored()
	{
		// Opened and closed within the call, so each row is a fresh snapshot and the tests can
		// poll it repeatedly from waitFor.
		BddNotificationsPush bdd = new BddNotificationsPush(RuntimeEnvironment.getApplication());
		bdd.open(true);
		List<Object> row = Arrays.<Object>asList(bdd.getNotificationSetUpState(), bdd.getNotificationIsEnable(),
				bdd.getNotificationIsRegistered(), bdd.getNotificationRegisteredId(), bdd.getPreviousAppVersion());
		bdd.close();
		return row;
	}

	/**
	 * Presets the row as if the opt-in had been answered: the setup state is always true and the
	 * other four values are written as given.
	 */
	static void store(boolean enable, boolean registered, String id, String version)
	{
		BddNotificationsPush bdd = new BddNotificationsPush(RuntimeEnvironment.getApplication());
		bdd.open(false);
		bdd.setNotificationSetUpState(true);
		bdd.setNotificationEnableState(enable);
		bdd.setNotificationRegisteredState(registered);
		bdd.setNotificationRegisteredId(id);
		bdd.setPreviousAppVersion(version);
		bdd.close();
	}

	/** Answers the opt-in dialog shown at the menu's start. */
	static void answerOptIn(int button)
	{
		// The latest dialog must be the opt-in one, showing and titled
		// notificationDialogBox_title; after the click the main looper runs so that the work the
		// button posts follows.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notificationDialogBox_title), shadowOf(dialog).getTitle());
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void waitFor(BooleanSupplier done) throws Exception
	{
		// Up to 100 tries 50 ms apart, about 5 seconds, each also running the main looper; the
		// last assertion fails if the condition still does not hold.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void firstStartAsksAndOkRegistersWithThePushServer() throws Exception
	{
		AppDriver.startMenu();
		answerOptIn(AlertDialog.BUTTON_POSITIVE);
		// The test waits for the stored version to become 1.0.0 before reading the rest of the
		// row.
		waitFor(() -> "1.0.0".equals(stored().get(4)));
		List<Object> row = stored();
		assertEquals(Arrays.asList(true, true, true), row.subList(0, 3));
		// The server's list then holds exactly the one id stored on the device, and that id is not
		// empty.
		assertEquals(Arrays.asList(row.get(3)), tokens());
		assertFalse(((String) row.get(3)).isEmpty());

		// A later start with setup already done shows no new dialog, so the latest dialog is still
		// the same object.
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		AppDriver.startMenu();
		assertSame("a later start does not ask again", asked, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Registration at the menu's start runs only when enabled and not up to date; the id changes only on HTTP 200. */
	@Test
	public void registersOnlyWhenEnabledAndNotUpToDate() throws Exception
	{
		// AsyncTasks run at once on the calling thread, so each startMenu ends its registration
		// work before the next assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AppDriver.startMenu();
		answerOptIn(AlertDialog.BUTTON_NEGATIVE);
		// Declining stores setup as true, enable and registered as false, and an empty id and
		// version.
		assertEquals(Arrays.asList(true, false, false, "", ""), stored());
		AppDriver.startMenu();
		assertTrue("disabled: nothing is sent", tokens().isEmpty());

		// Enabled, registered and already at the current version 1.0.0: no request is made and the
		// id stays.
		store(true, true, "kept", "1.0.0");
		AppDriver.startMenu();
		assertTrue("up to date: nothing is sent", tokens().isEmpty());
		assertEquals("kept", stored().get(3));

		// Version 0.9 differs from 1.0.0, so registration runs; "old" is unknown to the server,
		// and a new id is posted and stored.
		store(true, true, "old", "0.9");
		AppDriver.startMenu();
		String id = tokens().get(0);
		assertEquals("new version: old id deleted (404), new id posted", Arrays.asList(true, true, true, id, "1.0.0"), stored());

		// The id the server already holds is kept after a version change and stays in the server's
		// list.
		store(true, true, id, "0.9");
		AppDriver.startMenu();
		assertEquals("new version, same id: kept", Arrays.asList(true, true, true, id, "1.0.0"), stored());
		assertEquals("and not deleted on the server", Arrays.asList(id), tokens());

		// With tokens.txt emptied, the server no longer knows the id, yet the device keeps it and
		// sends nothing.
		Files.write(new File(folder, "push/tokens.txt").toPath(), new byte[0]);
		store(true, true, id, "0.9");
		AppDriver.startMenu();
		assertEquals("same id unknown to the server: nothing sent, the id kept", id, stored().get(3));

		// With the server down, a start with an empty id cannot register and the id stays empty;
		// once the server is back, the next start registers the earlier id again.
		server.stop(0);
		store(true, true, "", "1.0.0");
		AppDriver.startMenu();
		assertEquals("POST without a server keeps the empty id", "", stored().get(3));
		server = ContentServer.start(18080, folder);
		AppDriver.startMenu();
		assertEquals("an empty id registers again", id, stored().get(3));
		assertEquals(Arrays.asList(id), tokens());
	}

	@Test
	public void pushMessageIsShownOnlyWhenEnabledAndOpensTheMenu() throws Exception
	{
		// Declined: a push message posts no notification, and the wake lock taken for it is
		// released.
		AppDriver.startMenu();
		answerOptIn(AlertDialog.BUTTON_NEGATIVE);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		receive("hidden");
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
		assertFalse("the wake lock is released", ShadowPowerManager.getLatestWakeLock().isHeld());

		// Enabled but not registered, with no id, is enough for the message to be shown with the
		// app's title, the message text and a tap intent that opens the menu.
		store(true, false, "", "");
		receive("Fresh snow");
		Notification notification = shadowOf(manager).getNotification(NotificationIntentService.NOTIFICATION_ID);
		assertNotNull(notification);
		assertEquals(app.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Fresh snow", notification.extras.getString(Notification.EXTRA_TEXT));
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ActivityMenu.class.getName(), tap.getComponent().getClassName());
	}

	/** The GCM broadcast reaches the receiver, and the service it starts is run as the host runs it. */
	private void receive(String message)
	{
		// A broadcast with the GCM RECEIVE action and a message extra; running the looper delivers
		// it, and the receiver must start NotificationIntentService.
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message);
		app.sendOrderedBroadcast(gcm, null);
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotificationIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records started services, so the service is built from that intent and
		// its intent handled here, synchronously.
		Robolectric.buildIntentService(NotificationIntentService.class, started).create().handleIntent();
	}
}
