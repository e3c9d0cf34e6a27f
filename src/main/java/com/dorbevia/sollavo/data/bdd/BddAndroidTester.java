package com.dorbevia.sollavo.data.bdd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Every accessor reads only the first row returned, so the table is used as a single settings row.
 */
public class BddAndroidTester extends BddBase {
  
  // Table name
  private static final String TABLE_NAME = "android_tester";
  
  // Column
  private static final String COLUMN_IS_ENABLE = "android_tester_is_enable";
  private static final String COLUMN_RESET_BDD = "reset_bdd";
  private static final String COLUMN_ID = "id";

  /**
   * Call the super constructor
   * @param context
   */
  public BddAndroidTester(Context context) {
    super (context);
  }
  /**
   * Return the state content of the bdd
   * @return
   */
  public boolean getAndroidTesterIsEnable(){
    boolean isEnable = false;

    // Returns false when the table is empty. Unlike getResetBddState, query errors propagate to
    // the caller.
    Cursor c = _bdd.query(TABLE_NAME, new String[] {COLUMN_IS_ENABLE}, null, null, null, null, null);
    if (c.getCount() > 0){
      c.moveToFirst();
      int dbStatus = c.getInt(c.getColumnIndex(COLUMN_IS_ENABLE));
      // Any non-zero stored value counts as enabled.
      isEnable = (dbStatus == 0) ? false : true;
    }
    c.close();

    return isEnable;
  }

  /**
   * Update the state of bdd
   * @param isEnable
   */
  public void setAndroidTesterState(boolean isEnable){
    ContentValues contentValue = new ContentValues();
    // Add isEnable
    contentValue.put(COLUMN_IS_ENABLE, isEnable);

    // Update android_tester
    String clause = String.format("%s=%d", COLUMN_ID, getFirstId());
    super.update(TABLE_NAME, contentValue, clause, null);
  }
  
  /**
   * Return the reset bdd state
   * @return
   */
  public boolean getResetBddState() {
    boolean isEnable = false;

    try {
      Cursor c = _bdd.query(TABLE_NAME, new String[] {COLUMN_RESET_BDD}, null, null, null, null, null);
      if (c.getCount() > 0){
        c.moveToFirst();
        int dbStatus = c.getInt(c.getColumnIndex(COLUMN_RESET_BDD));
        isEnable = (dbStatus == 0) ? false : true;
      }
      c.close();
    }
    catch (Exception e){
      // Errors are ignored, the state stays disabled
    }

    return isEnable;
  }
  
  /**
   * Update the reset bdd state
   * @param isEnable
   */
  public void setResetBdd(boolean isEnable) {
    ContentValues contentValue = new ContentValues();
    contentValue.put(COLUMN_RESET_BDD, isEnable);
    
    // Update android_tester
    String clause = String.format("%s=%d", COLUMN_ID, getFirstId());
    super.update(TABLE_NAME, contentValue, clause, null);
    
  }

  /**
   * Retrieve the id of the first row of this table.
   * @return
   */
  private int getFirstId(){
    // 0 when the table has no rows.
    int id = 0;
    Cursor c = _bdd.query(TABLE_NAME, new String[] {COLUMN_ID}, null, null, null, null, null);
    if (c.getCount() > 0){
      c.moveToFirst();
      id = c.getInt(c.getColumnIndex(COLUMN_ID));
    }
    c.close();

    return id;
  }
}
