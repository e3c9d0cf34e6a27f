/*
 * Keeps push-notification settings in a single row of the notification_push table: the setup,
 * enable and registered flags, the registration id and the previous app version. Each getter reads
 * the first row returned and falls back to false or an empty string when the table is empty. Each
 * setter updates only the row whose id getFirstId returns. Nothing in this class inserts that row,
 * so it must already exist for a setter to change anything.
 */
package com.dorbevia.sollavo.data.bdd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class BddNotificationsPush extends BddBase {

	private static final String TABLE_NAME = "notification_push";
	
	// columns
	private static final String COLUMN_ID = "id";
	private static final String COLUMN_APP_VERSION = "app_version";
	private static final String COLUMN_IS_SETUP = "notification_is_setup";
	private static final String COLUMN_IS_ENABLE = "notification_is_enable";
	private static final String COLUMN_IS_REGISTERED = "notification_is_registered";
	private static final String COLUMN_REGISTERED_ID = "notification_reg_id";
	
	
	public BddNotificationsPush(Context context) {
		super(context);
	}

	public boolean getNotificationSetUpState() {
		boolean state = false;
		
		Cursor c = _bdd.query(TABLE_NAME,
				new String[] { COLUMN_IS_SETUP }, null, null, null, null,
				null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			// SQLite keeps the flag as an integer; any non-zero value reads as true.
			state = (c.getInt(c.getColumnIndex(COLUMN_IS_SETUP)) == 0) ? false : true;
		}
		c.close();
		return state;
	}
	
	public boolean getNotificationIsEnable() {
		boolean enable = false;
		
		Cursor c = _bdd.query(TABLE_NAME,
				new String[] { COLUMN_IS_ENABLE }, null, null, null, null,
				null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			enable = (c.getInt(c.getColumnIndex(COLUMN_IS_ENABLE)) == 0) ? false : true;
		}
		c.close();
		return enable;
	}
	
	public boolean getNotificationIsRegistered() {
		boolean registered = false;
		
		Cursor c = _bdd.query(TABLE_NAME,
				new String[] { COLUMN_IS_REGISTERED }, null, null, null, null,
				null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			registered = (c.getInt(c.getColumnIndex(COLUMN_IS_REGISTERED)) == 0) ? false : true;
		}
		c.close();
		return registered;
	}
	
	public String getNotificationRegisteredId() {
		String registeredId = "";
		
		Cursor c = _bdd.query(TABLE_NAME,
				new String[] { COLUMN_REGISTERED_ID }, null, null, null, null,
				null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			registeredId = c.getString(c.getColumnIndex(COLUMN_REGISTERED_ID));
		}
		c.close();
		
		return registeredId;
	}

	public String getPreviousAppVersion() {
		String version = "";
		
		Cursor c = _bdd.query(TABLE_NAME,
				new String[] { COLUMN_APP_VERSION }, null, null, null, null,
				null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			version = c.getString(c.getColumnIndex(COLUMN_APP_VERSION));
		}
		c.close();
		
		return version;
	}
	
	public void setNotificationSetUpState(boolean setup) {
		ContentValues values = new ContentValues();
		// ContentValues stores the boolean as 1 or 0, which the getters' zero test turns back into
		// false or true.
		values.put(COLUMN_IS_SETUP, setup);
		
		// With a first id of 1 the clause is id=1; an empty table gives id=0, which the update
		// matches only if some row has id 0.
		String whereClause = String.format("%s=%d", COLUMN_ID, getFirstId());
		super.update(TABLE_NAME, values, whereClause, null);
	}
	
	public void setNotificationEnableState(boolean enable) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_IS_ENABLE, enable);
		
		String whereClause = String.format("%s=%d", COLUMN_ID, getFirstId());
		super.update(TABLE_NAME, values, whereClause, null);
	}
	
	public void setNotificationRegisteredState(boolean registered) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_IS_REGISTERED, registered);
		
		String whereClause = String.format("%s=%d", COLUMN_ID, getFirstId());
		super.update(TABLE_NAME, values, whereClause, null);
	}
	
	public void setNotificationRegisteredId(String registeredId) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_REGISTERED_ID, registeredId);
		
		String whereClause = String.format("%s=%d", COLUMN_ID, getFirstId());
		super.update(TABLE_NAME, values, whereClause, null);
	}
	
	public void setPreviousAppVersion(String version) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_APP_VERSION, version);
		
		String whereClause = String.format("%s=%d", COLUMN_ID, getFirstId());
		super.update(TABLE_NAME, values, whereClause, null);
	}
	
	/**
	 * Gives 0 when the table is empty; with several rows it takes the first row the unordered
	 * query returns.
	 */
	private int getFirstId() {
		int id = 0;
		
		Cursor c = _bdd.query(TABLE_NAME,
				new String[] { COLUMN_ID }, null, null, null, null,
				null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			id = c.getInt(c.getColumnIndex(COLUMN_ID));
		}
		c.close();
		return id;
	}
}
