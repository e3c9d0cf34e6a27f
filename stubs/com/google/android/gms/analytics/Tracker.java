/* Stand-in for Google Analytics' tracker: hits are logged, not sent. */
package com.google.android.gms.analytics;

import java.util.Map;

import android.util.Log;

public class Tracker
{
	private final String _trackingId;
	private String _screenName;

	Tracker(String trackingId)
	{
		_trackingId = trackingId;
	}

	public void setScreenName(String screenName)
	{
		_screenName = screenName;
	}

	public void send(Map<String, String> hit)
	{
		Log.i("Tracker", _trackingId + " " + _screenName + " " + hit);
	}
}
