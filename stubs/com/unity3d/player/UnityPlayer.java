/*
 * Stand-in for Unity's player (the 3-D engine is not rebuilt here): a view that draws nothing.
 * UnitySendMessage logs the object, method and argument it is sent and keeps them in sentMessages.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
	/** Every message sent to the engine, as "object.method(argument)", oldest first. */
	public static final List<String> sentMessages = new ArrayList<String>();

	private final Bundle _settings = new Bundle();

	public UnityPlayer(Context context)
	{
		super(context);
	}

	public static void UnitySendMessage(String object, String method, String argument)
	{
		String message = object + "." + method + "(" + argument + ")";
		Log.i("UnityPlayer", message);
		synchronized (sentMessages)
		{
			sentMessages.add(message);
		}
	}

	public Bundle getSettings()
	{
		return _settings;
	}

	public void init(int glesMode, boolean trueColor)
	{
	}

	public View getView()
	{
		return this;
	}

	public void pause()
	{
	}

	public void resume()
	{
	}

	public void quit()
	{
	}
}
