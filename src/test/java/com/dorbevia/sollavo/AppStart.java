/*
 * Starts the app from its splash to the menu in one test, in native graphics mode so that drawing
 * a view gives real pixels. It makes the Unity side's first calls itself, then saves a PNG of the
 * splash and one of the menu. Unlike AppDriver.runSplash, it does not reset the singletons first.
 */
package com.dorbevia.sollavo;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dorbevia.sollavo.activity.ActivityMain;
import com.dorbevia.sollavo.activity.ActivityMenu;
import com.dorbevia.sollavo.data.ProxyUnityToEclispe;

/**
 * Starts the app as its host would (README: "Start the app"): the splash, the menu it opens, and
 * the Unity side's first calls; writes target/start-splash.png and target/start-menu.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		ActivityMain splash = Robolectric.buildActivity(ActivityMain.class).setup().get();
		screenshot(splash, "target/start-splash.png");
		// 1.5 s of main-looper time lets the splash start the menu's intent.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();

		ActivityMenu menu = Robolectric.buildActivity(ActivityMenu.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		// What the Unity side does once its scene is up.
		ProxyUnityToEclispe.Instance().GetBuildingJson();
		menu.Launch();
		// Three seconds let the work posted by Launch run before the menu is drawn.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		screenshot(menu, "target/start-menu.png");
	}

	private static void screenshot(Activity activity, String path) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		// Uses the decor view's size after setup; a width or height of 0 makes createBitmap throw
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target folder must already exist, or FileOutputStream throws FileNotFoundException.
		try (FileOutputStream out = new FileOutputStream(new File(path)))
		{
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
