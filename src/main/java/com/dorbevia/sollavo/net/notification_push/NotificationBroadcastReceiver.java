package com.dorbevia.sollavo.net.notification_push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM broadcast and hands it to NotificationIntentService, holding a wake lock until
 * the service calls completeWakefulIntent.
 */
public class NotificationBroadcastReceiver extends WakefulBroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		ComponentName service = new ComponentName(context, NotificationIntentService.class);
		startWakefulService(context, intent.setComponent(service));
		setResultCode(Activity.RESULT_OK);
	}
}
