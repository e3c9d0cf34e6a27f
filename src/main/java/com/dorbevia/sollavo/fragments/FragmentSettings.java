/*
 * Shows a settings page with two switches: push notifications, whose state is kept in
 * BddNotificationsPush, and a tester mode, whose state is kept in BddAndroidTester.
 * onActivityCreated reads both stored states, sets the switches to match and attaches one shared
 * click listener. Each click flips the stored value and then sets the switch to the value just
 * written. validNotificationSettings runs on its own thread, compares the stored notification
 * state with _notificationEnable and posts the registered id to the backend through
 * NotificationPushHandler when that state has changed.
 */
package com.dorbevia.sollavo.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.bdd.BddAndroidTester;
import com.dorbevia.sollavo.data.bdd.BddNotificationsPush;
import com.dorbevia.sollavo.misc.Helper;
import com.dorbevia.sollavo.net.notification_push.NotificationPushHandler;

public class FragmentSettings extends BaseFragmentPage
{
	/**
	 * Application context assigned in onActivityCreated; the click listener and
	 * validNotificationSettings open their stores with it, so they rely on that method having run
	 * first.
	 */
	private Context _context;
	boolean _notificationEnable;
	/**
	 * Stays false unless Helper.isAndroidTester returns true, so for other users the tester switch
	 * is shown unchecked.
	 */
	boolean _androidTetserEnable;
	private CompoundButton _toogleButtonNotification;
	private CompoundButton _toogleButtonAndroidTester;
	private FrameLayout _frameAndroidTester;
	
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
				case R.id.toggleButton_notification_on_off: {
					try {
						BddNotificationsPush bdd = new BddNotificationsPush(_context);
						bdd.open(true);

						// The new value comes from the store, not from the switch, and the switch
						// is then forced to match it. If opening or writing throws, the trace is
						// printed and setChecked is never reached.
						boolean	isEnabled = !bdd.getNotificationIsEnable();
						bdd.setNotificationEnableState(isEnabled);
						bdd.close();
						_toogleButtonNotification.setChecked(isEnabled);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
				case R.id.toggleButton_android_tester_on_off: {
					try {
						BddAndroidTester bdd = new BddAndroidTester(_context);
						bdd.open(false);

						boolean	isEnabled = !bdd.getAndroidTesterIsEnable();
						bdd.setAndroidTesterState(isEnabled);
						bdd.setResetBdd(true);
						bdd.close();
						_toogleButtonAndroidTester.setChecked(isEnabled);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			} // switch
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		_context = getActivity().getApplicationContext();
		
		BddNotificationsPush bdd = new BddNotificationsPush(_context);
    	bdd.open(true);
    	// State taken when the page opens. validNotificationSettings compares the current stored
    	// state against it, then keeps the state it has handled.
    	_notificationEnable = bdd.getNotificationIsEnable();
    	bdd.close();
    	
    	_toogleButtonNotification = (CompoundButton) getActivity().findViewById(R.id.toggleButton_notification_on_off);
    	_toogleButtonNotification.setChecked(_notificationEnable);
    	_toogleButtonNotification.setOnClickListener(onClick);
    	
    	// Android tester
    	_frameAndroidTester = (FrameLayout) getActivity().findViewById(R.id.frame_android_tester);
    	// Only the frame's visibility and the stored read depend on this check; the switch lookup
    	// and listener below run for every user.
    	if (Helper.isAndroidTester(_context)) {
    		_frameAndroidTester.setVisibility(View.VISIBLE);
    		BddAndroidTester bddAndroidTester = new BddAndroidTester(_context);
    		bddAndroidTester.open(true);
    		_androidTetserEnable = bddAndroidTester.getAndroidTesterIsEnable();
    		bddAndroidTester.close();
    	}
    	_toogleButtonAndroidTester = (CompoundButton) getActivity().findViewById(R.id.toggleButton_android_tester_on_off);
    	_toogleButtonAndroidTester.setChecked(_androidTetserEnable);
    	_toogleButtonAndroidTester.setOnClickListener(onClick);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_settings, container, false);
	}
	
	public void validNotificationSettings()
	{
		// Each call starts a separate thread and returns at once, before the store has been read.
		Thread threadBddUpdate = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				BddNotificationsPush bdd = new BddNotificationsPush(_context);
				bdd.open(true);
				boolean isEnabled = bdd.getNotificationIsEnable();
				
				// Only when notifications were on at page open or at the last call, are off now, and a
				// registered id exists. The id is then posted with false.
				if (!isEnabled && isEnabled != _notificationEnable && !bdd.getNotificationRegisteredId().isEmpty())
				{
					NotificationPushHandler notificationPush = new NotificationPushHandler(getActivity());
					notificationPush.postRegisteredIdOnBackend(bdd.getNotificationRegisteredId(), false);
				}
				else if (isEnabled && isEnabled != _notificationEnable)
				{
					// With no id the handler registers a new one; a kept id is posted again.
					NotificationPushHandler notificationPush = new NotificationPushHandler(getActivity());
					if (!bdd.getNotificationRegisteredId().isEmpty())
					{
						notificationPush.postRegisteredIdOnBackend(bdd.getNotificationRegisteredId(), true);
					}
				}
				// Records the handled state so a repeat call posts nothing. Example: the page
				// opens with true and the user turns it off; the first call posts false and stores
				// false, and a second call matches neither branch.
				_notificationEnable = isEnabled;
				
				bdd.close();
			}
		});
		threadBddUpdate.start();
	}
}
