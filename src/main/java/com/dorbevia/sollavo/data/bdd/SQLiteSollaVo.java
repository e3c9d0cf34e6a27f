/*
 * Builds the schema the first time the database file is created: one CREATE TABLE per TABLES
 * entry, then one version row per VERSION_NAMES entry with modified_date 0, then one default row
 * each in notification_push and android_tester. Code that only updates those tables therefore
 * finds a row already there. onUpgrade is empty, so an existing database keeps whatever tables and
 * rows it was first created with.
 */
package com.dorbevia.sollavo.data.bdd;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SOLLAVO database: creates every table the Bdd* classes read and write, and the rows that
 * their setters only UPDATE.
 */
public class SQLiteSollaVo extends SQLiteOpenHelper {

  /**
   * Each entry is a table name followed by its column list, and onCreate wraps it as "CREATE TABLE
   * <entry>;". home_images, news and version declare no primary key, so inserting the same values
   * twice gives two rows.
   */
  private static final String[] TABLES = {
    "map_info (id INTEGER PRIMARY KEY, modified_date INTEGER, map_archive_path TEXT)",
    "map_building (id INTEGER PRIMARY KEY, modified_date INTEGER, data TEXT)",
    "map_destinations (id INTEGER PRIMARY KEY, modified_date INTEGER, destination_id INTEGER, destination_nid INTEGER, data TEXT)",
    "map_topics (id INTEGER PRIMARY KEY, modified_date INTEGER, topic_id INTEGER, data TEXT)",
    "map_floors (id INTEGER PRIMARY KEY, modified_date INTEGER, floor_id TEXT, data TEXT)",
    "map_categories (id INTEGER PRIMARY KEY, modified_date INTEGER, category_id INTEGER, data TEXT)",
    "map_hidden_topic (id INTEGER PRIMARY KEY, modified_date INTEGER, hidden_topic_id INTEGER, data TEXT)",
    "map_nodes (id INTEGER PRIMARY KEY, modified_date INTEGER, data TEXT)",
    "map_path_edges (id INTEGER PRIMARY KEY, modified_date INTEGER, data TEXT)",
    "map_itinerary (id INTEGER PRIMARY KEY, modified_date INTEGER, data TEXT)",
    "ws_destinations (id INTEGER PRIMARY KEY, shop_nid INTEGER, modified_date INTEGER, logo_url TEXT, picture_url TEXT)",
    "home_images (modified_date INTEGER, language TEXT, data TEXT)",
    "news (modified_date INTEGER, new_id INTEGER, new_carousel INTEGER, language TEXT, data TEXT)",
    "version (name TEXT, modified_date INTEGER)",
    "notification_push (id INTEGER PRIMARY KEY, app_version TEXT, notification_is_setup INTEGER, notification_is_enable INTEGER, notification_is_registered INTEGER, notification_reg_id TEXT)",
    "android_tester (id INTEGER PRIMARY KEY, android_tester_is_enable INTEGER, reset_bdd INTEGER)"
  };

  /**
   * Each name gets its own version row, starting at modified_date 0. Because onUpgrade does
   * nothing, a name added here reaches only databases created after the change.
   */
  private static final String[] VERSION_NAMES = {
    "home_images", "promotions", "topics", "categories", "shops", "shops_bis", "news", "open_hours", "access", "app"
  };

  public SQLiteSollaVo(Context context, String name, CursorFactory factory, int version) {
    super(context, name, factory, version);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Tables are created before any insert below, which would fail on a missing table.
    for (String table : TABLES) {
      db.execSQL("CREATE TABLE " + table + ";");
    }

    for (String name : VERSION_NAMES) {
      ContentValues values = new ContentValues();
      values.put("name", name);
      values.put("modified_date", 0);
      db.insert("version", null, values);
    }

    // The insert gives no id, so the INTEGER PRIMARY KEY takes the next rowid: 1 in this new,
    // empty table. The false values are stored as 0 in the INTEGER columns.
    ContentValues notification = new ContentValues();
    notification.put("app_version", "");
    notification.put("notification_is_setup", false);
    notification.put("notification_is_enable", false);
    notification.put("notification_is_registered", false);
    notification.put("notification_reg_id", "");
    db.insert("notification_push", null, notification);

    // Same as the notification row: one row, both flags stored as 0.
    ContentValues tester = new ContentValues();
    tester.put("android_tester_is_enable", false);
    tester.put("reset_bdd", false);
    db.insert("android_tester", null, tester);
  }

  /**
   * Empty: changing the version passed to the constructor neither migrates nor recreates any
   * table.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
}
