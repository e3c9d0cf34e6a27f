/*
 * Reads and writes rows of the ws_destinations table through the database handle inherited from
 * BddBase. Each row holds a shop nid, a modified date and two image URLs. Each getter selects one
 * column for a given nid and reads the first matching row. It falls back to an empty string or 0
 * when no row matches. The getters and isInfoTableIsSetUp use _bdd directly and never call open,
 * so the caller must open the database first and close it afterwards.
 */
package com.dorbevia.sollavo.data.bdd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dorbevia.sollavo.model.ShopItem;

public class BddShops extends BddBase
{
  // Database table
  public static final String TABLE_NAME = "ws_destinations";
  public static final String COLUMN_ID = "id";
  public static final String COLUMN_SHOP_NID = "shop_nid";
  public static final String COLUMN_DATE = "modified_date";
  public static final String COLUMN_LOGO_URL = "logo_url";
  public static final String COLUMN_PICTURE_URL = "picture_url";

  public BddShops(Context context)
  {
    super(context);
  }

  /**
   * These overrides only forward to BddBase, so their behavior is entirely the base class's.
   */
  @Override
  public boolean open(boolean readable)
  {
    return super.open(readable);
  }

  @Override
  public void close()
  {
    super.close();
  }

  @Override
  protected int update(String table, ContentValues values, String where, String[] whereArgs)
  {
    return super.update(table, values, where, whereArgs);
  }

  @Override
  protected long insert(String table, String nullColumnHack, ContentValues values)
  {
    return super.insert(table, nullColumnHack, values);
  }

  @Override
  protected int delete(String table, String whereClause, String[] whereArgs)
  {
    return super.delete(table, whereClause, whereArgs);
  }

  @Override
  protected boolean drop(String table)
  {
    return super.drop(table);
  }

  public String getLogoUrl(int nid)
  {
    String url = "";

    // nid is an int, so %d yields a plain numeric clause such as shop_nid=42.
    String where = String.format("%s=%d", COLUMN_SHOP_NID, nid);
    Cursor cursor = _bdd.query(TABLE_NAME, new String[]
    { COLUMN_LOGO_URL }, where, null, null, null, null);

    // With no match the empty string is returned; with several matches, only the first row is
    // read.
    if (cursor.getCount() > 0)
    {
      cursor.moveToFirst();
      url = cursor.getString(cursor.getColumnIndex(BddShops.COLUMN_LOGO_URL)).replace("http: ", "http:");
    }
    cursor.close();

    return url;
  }

  public String getPictureUrl(int nid)
  {
    String url = "";

    String where = String.format("%s=%d", COLUMN_SHOP_NID, nid);
    Cursor cursor = _bdd.query(TABLE_NAME, new String[]
    { COLUMN_PICTURE_URL }, where, null, null, null, null);

    if (cursor.getCount() > 0)
    {
      cursor.moveToFirst();
      url = cursor.getString(cursor.getColumnIndex(BddShops.COLUMN_PICTURE_URL)).replace("http: ", "http:");
    }
    cursor.close();

    return url;
  }

  public long getModifiedDate(int nid)
  {
    long dateLastUpdate = 0;

    String where = String.format("%s=%d", COLUMN_SHOP_NID, nid);
    Cursor cursor = _bdd.query(TABLE_NAME, new String[]
    { COLUMN_DATE }, where, null, null, null, null);

    if (cursor.getCount() > 0)
    {
      cursor.moveToFirst();
      dateLastUpdate = cursor.getLong(cursor.getColumnIndex(BddShops.COLUMN_DATE));
    }
    cursor.close();

    return dateLastUpdate;
  }

  public void deleteAll()
  {
    // A null where clause removes every row of the table.
    super.delete(TABLE_NAME, null, null);
  }

  /**
   * Nothing here checks for an existing row with the same nid, and the getters read only the first
   * match.
   */
  public void insertShop(ShopItem shop)
  {
    ContentValues values = new ContentValues();
    values.put(COLUMN_SHOP_NID, shop.getShopNid());
    values.put(COLUMN_DATE, shop.getModifiedDate());
    values.put(COLUMN_LOGO_URL, shop.getLogoUrl());
    values.put(COLUMN_PICTURE_URL, shop.getPictureUrl());

    super.insert(TABLE_NAME, null, values);
  }

  /**
   * Returns true when the table holds at least one row and false when it is empty.
   */
  public boolean isInfoTableIsSetUp()
  {
    boolean setup = true;

    Cursor cursor = _bdd.query(TABLE_NAME, new String[]
    { COLUMN_ID }, null, null, null, null, null);

    int count = cursor.getCount();
    cursor.close();
    if(count == 0)
      setup = false;

    return setup;
  }
}
