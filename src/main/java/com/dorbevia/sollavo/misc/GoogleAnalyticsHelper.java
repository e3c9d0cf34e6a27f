/*
 * Application subclass that lazily builds one analytics Tracker from the ga_tracking_id string
 * resource and returns that same static instance on every later call.
 */
package com.dorbevia.sollavo.misc;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.dorbevia.sollavo.avoriaz.R;

public class GoogleAnalyticsHelper extends Application{

	private static Tracker _tracker = null;
	
	synchronized public Tracker getTracker(){
		if(_tracker == null){
			String ga_tracking_id = getString(R.string.ga_tracking_id);
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			_tracker = analytics.newTracker(ga_tracking_id);
		}
		return _tracker;
	}
}
