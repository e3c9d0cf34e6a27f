package com.dorbevia.sollavo.data.bdd;

import android.content.ContentValues;
import android.content.Context;

/**
 * Class wrapped all function of <b>home page images</b>.
 *
 */
public class BddHomeImages extends BddBase {

	// Table name
	public static final String TABLE_NAME = "home_images";
	
	// Column
	public static final String COLUMN_LANG = "language";
	public static final String COLUMN_DATE = "modified_date";
	public static final String COLUMN_DATA = "data";
	
	
	/**
	 * Call the super constructor 
	 * @param context
	 */
	public BddHomeImages(Context context) {
		// All helpers act on home_images. Writes need open(false) first; otherwise update, insert
		// and delete return -1 and drop returns false.
		super (context);
	}

	
	/**
	 * Open the database, read-only or writable
	 */
	@Override
	public boolean open(boolean opendReadOnly) {
		// Reopens the handle in the other mode if needed; see BddBase.open.
		return super.open(opendReadOnly);
	}
	
	
	/**
	 * Close the database
	 */
	@Override
	public void close(){
		super.close();
	}
	
	
	/**
	 * Update a row. Return the number of row updated.
	 * @param cv
	 * @param whereClause
	 * @param whereArgs
	 * @return
	 */
	public int update(ContentValues cv, String whereClause, String[] whereArgs){
		return super.update(TABLE_NAME, cv, whereClause, whereArgs);
	}
	
	
	/**
	 * Insert a row. Return the row's id inserted.
	 * @param nullColumnHack
	 * @param cv
	 * @return
	 */
	public long insert(String nullColumnHack, ContentValues cv){
		return super.insert(TABLE_NAME, nullColumnHack, cv);
	}
	
	
	/**
	 * Delete a row. Return the number of row deleted.
	 * @param whereClause
	 * @param whereArgs
	 * @return
	 */
	public int delete(String whereClause, String[] whereArgs){
		return super.delete(TABLE_NAME, whereClause, whereArgs);
	}
	
	
	/**
	 * Drop the table
	 * @return
	 */
	public boolean drop(){
		// Removes the table itself, not just its rows. Later operations on it fail until it exists
		// again.
		return super.drop(TABLE_NAME);
	}
}
