/*
 * Shows two non-cancelable alert dialogs on a menu activity's UI thread. One asks the user to
 * restart, then schedules a relaunch and ends the process. The other asks whether to enable push
 * notifications, stores the answer and reports it to a communicator. The shared instance is bound
 * to one activity, and the two-argument getInstance must run before the no-argument form, which
 * otherwise returns null. Only the restart dialog's open state is tracked.
 */
package com.dorbevia.sollavo.misc;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;

import com.dorbevia.sollavo.activity.ActivityMenu;
import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.bdd.BddNotificationsPush;
import com.dorbevia.sollavo.interfaces.IDialogCommunicator;

public class ShowDialogHandler {
	
	public static final String DIALOG_NOTIFICATION = "notification";
	
	// Singleton
	private static ShowDialogHandler _instance = null;
	
	/**
	 * A new activity, such as a menu created again, gets a new handler, with no dialog open; a
	 * call from the same activity keeps the existing one.
	 */
	public static ShowDialogHandler getInstance(ActivityMenu activity, IDialogCommunicator communicator) {
		// The activities are compared by reference, and a communicator passed with the same
		// activity is ignored, so the first one given stays.
		if (_instance == null || _instance._activity != activity) {
			_instance = new ShowDialogHandler(activity, communicator);
			_instance._isAskRestartOpen = false;
		}		
		return _instance;
	}
	/**
	 * Returns null until the two-argument form has run.
	 */
	public static ShowDialogHandler getInstance() {
		return _instance;
	}
	
	//------- Data -------
	private ActivityMenu _activity;
	private IDialogCommunicator _communicator;
	/**
	 * Set when the restart dialog is built and cleared by either of its buttons; read by isOpen.
	 */
	private boolean _isAskRestartOpen;
	
	private ShowDialogHandler(ActivityMenu activity, IDialogCommunicator communicator) {
		_activity = activity;
		_communicator = communicator;
	}
	
	public void askUserToRestart() {
		// The dialog is built inside runOnUiThread, so callers on background threads can use this
		// method.
		_activity.runOnUiThread(new Runnable() {
    		public void run() {
    			_isAskRestartOpen = true;
        		AlertDialog.Builder exitAlertDialog = new AlertDialog.Builder(_activity);
        		exitAlertDialog.setTitle(R.string.updateDialogBox_title);
        		exitAlertDialog.setCancelable(false);
        		exitAlertDialog.setPositiveButton(R.string.updateDialogBox_confirm, new DialogInterface.OnClickListener() {
        			// Code associated to the OK Button
	    			public void onClick(DialogInterface dialog, int which){
	    				_isAskRestartOpen = false;
	    				// restart the Activity
	    				Intent i = new Intent(_activity.getApplicationContext(), _activity.getClass());
	                    // NEW_TASK is needed because the launch comes from the application context
	                    // through a pending intent rather than from an activity.
	                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                    AlarmManager mgr = (AlarmManager) _activity.getSystemService(_activity.ALARM_SERVICE);
	                    // The alarm relaunches the same activity class 3000 ms later, after the
	                    // process has been ended below, through a new PendingIntent with these flags.
	                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 3000, PendingIntent.getActivity(_activity.getApplicationContext(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT));
		                _activity.finish();
		                // Ending the process after finishing the activity means the relaunch
		                // starts with fresh static state, including this handler and the settings.
		                System.exit(2);
	    			}
	    		});
        		exitAlertDialog.setNegativeButton(R.string.updateDialogBox_cancel, new DialogInterface.OnClickListener() {
        			// Code associated to the Cancel Button
        			public void onClick(DialogInterface dialog, int which){
        				_isAskRestartOpen = false;
        				// Cancel only dismisses the dialog, and nothing is scheduled.
        				dialog.cancel();
        			}
        		});
        		AlertDialog alert = exitAlertDialog.create();
        		if (alert != null) {
        			try {
        				// show can throw, for example when the activity is no longer running; the
        				// error is only printed.
        				alert.show();
        			}catch (Exception ex) {
        				ex.printStackTrace();
        			}
        		}
    		}
    	});
	}
	
	public void askUserToEnableNotificationPush() {
		_activity.runOnUiThread(new Runnable() {
    		public void run() {
    			AlertDialog.Builder exitAlertDialog = new AlertDialog.Builder(_activity);
    			exitAlertDialog.setTitle(R.string.notificationDialogBox_title);
    			exitAlertDialog.setCancelable(false);
    			exitAlertDialog.setPositiveButton(R.string.notificationDialogBox_confirm, new DialogInterface.OnClickListener() {
    				// Code associated to the OK Button
    				public void onClick(DialogInterface dialog, int which){
    					// Changes Notification State
    					BddNotificationsPush bdd = new BddNotificationsPush(_activity.getApplicationContext());
                    	// Both buttons mark notification setup as done and differ only in the
                    	// enable state, so the question is answered once either way.
                    	bdd.open(false);
                    	bdd.setNotificationEnableState(true);
                    	bdd.setNotificationSetUpState(true);
                    	bdd.close();
                    	// The storage is closed before the callback, and the DIALOG_NOTIFICATION
                    	// key lets the communicator tell which dialog answered.
                    	_communicator.onDialogResultOk(DIALOG_NOTIFICATION);
        				dialog.cancel();
    				}
    			});
    			exitAlertDialog.setNegativeButton(R.string.notificationDialogBox_cancel, new DialogInterface.OnClickListener() {
    				// Code associated to the Cancel Button
    				public void onClick(DialogInterface dialog, int which){
    					// Changes Notification State
    					BddNotificationsPush bdd = new BddNotificationsPush(_activity.getApplicationContext());
                    	bdd.open(false);
                    	bdd.setNotificationEnableState(false);
                    	bdd.setNotificationSetUpState(true);
                    	bdd.close();
                    	_communicator.onDialogResultCancel(DIALOG_NOTIFICATION);
        				dialog.cancel();
    				}
    			});
    			AlertDialog alert = exitAlertDialog.create();
    			if (alert != null) {
    				try {
    					alert.show();
    				}catch (Exception ex) {
    					ex.printStackTrace();
    				}
    			}
    		}
    	});
	}
	
	/**
	 * Reports only the restart dialog, not the notification one.
	 */
	public boolean isOpen() {
		return _isAskRestartOpen;
	}
}
