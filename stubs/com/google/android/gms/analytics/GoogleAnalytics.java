/* Stand-in for Google Analytics (a remote service): hands out trackers that log their hits. */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics
{
	private static GoogleAnalytics _instance;

	public static synchronized GoogleAnalytics getInstance(Context context)
	{
		if (_instance == null)
			_instance = new GoogleAnalytics();
		return _instance;
	}

	public Tracker newTracker(String trackingId)
	{
		return new Tracker(trackingId);
	}
}
