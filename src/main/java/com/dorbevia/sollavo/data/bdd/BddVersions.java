/*
 * Caches a long stamp for each content name, read from the version table, so callers can compare
 * stamps without touching the database. load fills the cache, and each getter reads only the
 * cache, returning 0 for a name not yet loaded. Each setter opens the database, updates the row
 * for its name, reloads the whole cache and closes again. After a successful write the cache
 * therefore matches the table. If open fails, load and the setters do nothing and report nothing.
 */
package com.dorbevia.sollavo.data.bdd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Hashtable;

public class BddVersions extends BddBase
{
  // Database table
  private static final String TABLE_NAME = "version";
  private static final String COLUMN_NAME = "name";
  private static final String COLUMN_DATE = "modified_date";
  private final static String NAME_HOME_IMAGES = "home_images";
  private final static String NAME_PROMOTIONS = "promotions";
  private final static String NAME_TOPICS = "topics";
  private final static String NAME_CATEGORIES = "categories";
  private final static String NAME_SHOPS = "shops";
  private final static String NAME_SHOPS_BIS = "shops_bis";
  private final static String NAME_NEWS = "news";
  private final static String NAME_OPEN_HOURS = "open_hours";
  private final static String NAME_ACCESS = "access";
  private final static String NAME_APP = "app";

  /**
   * Keys are values of the name column; entries are overwritten on each reload but never removed.
   */
  private Hashtable<String, Long> _versions = new Hashtable<String, Long>();

  public BddVersions(Context context)
  {
    super(context);
  }

  /**
   * This must run before the getters are useful, because they never query the table themselves.
   */
  public void load()
  {
    if (super.open(false))
    {
      loadVersion();
      super.close();
    }
  }

  /**
   * Every getter follows this pattern: the containsKey check makes a missing name return 0 instead
   * of unboxing a null Long.
   */
  public long getHomeImagesVersion()
  {
    long version = 0;
    if(_versions.containsKey(NAME_HOME_IMAGES))
      version = _versions.get(NAME_HOME_IMAGES);
    return version;
  }

  /**
   * Every setter uses this order: write, reload so the getter sees the new value, then close. The
   * reload comes before close because loadVersion queries _bdd.
   */
  public void setHomeImagesVersion(long version)
  {
    if(super.open(false))
    {
      updateVersion(NAME_HOME_IMAGES, version);
      loadVersion();
      super.close();
    }
  }

  public long getPromotionsVersion()
  {
    long version = 0;
    if(_versions.containsKey(NAME_PROMOTIONS))
      version = _versions.get(NAME_PROMOTIONS);
    return version;
  }

  public void setPromotionsVersion(long version)
  {
    if(super.open(false))
    {
      updateVersion(NAME_PROMOTIONS, version);
      loadVersion();
      super.close();
    }
  }

  public long getTopicsVersion()
  {
    long version = 0;
    if(_versions.containsKey(NAME_TOPICS))
      version = _versions.get(NAME_TOPICS);
    return version;
  }

  public void setTopicsVersion(long version)
  {
    if(super.open(false))
    {
      updateVersion(NAME_TOPICS, version);
      loadVersion();
      super.close();
    }
  }

  public long getCategoriesVersion()
  {
    long version = 0;
    if(_versions.containsKey(NAME_CATEGORIES))
      version = _versions.get(NAME_CATEGORIES);
    return version;
  }

  public void setCategoriesVersion(long version)
  {
    if(super.open(false))
    {
      updateVersion(NAME_CATEGORIES, version);
      loadVersion();
      super.close();
    }
  }

  public long getShopsVersion()
  {
    long version = 0;
    if(_versions.containsKey(NAME_SHOPS))
      version = _versions.get(NAME_SHOPS);
    return version;
  }

  public void setShopsVersion(long version)
  {
    if(super.open(false))
    {
      updateVersion(NAME_SHOPS, version);
      loadVersion();
      super.close();
    }
  }

  public long getShopsBisVersion()
  {
    long version = 0;
    if(_versions.containsKey(NAME_SHOPS_BIS))
      version = _versions.get(NAME_SHOPS_BIS);
    return version;
  }

  public void setShopsBisVersion(long version)
  {
    if(super.open(false))
    {
      updateVersion(NAME_SHOPS_BIS, version);
      loadVersion();
      super.close();
    }
  }

  public long getNewsVersion()
  {
    long version = 0;
    if(_versions.containsKey(NAME_NEWS))
      version = _versions.get(NAME_NEWS);
    return version;
  }

  public void setNewsVersion(long version)
  {
    if(super.open(false))
    {
      updateVersion(NAME_NEWS, version);
      loadVersion();
      super.close();
    }
  }

  public long getOpenHoursVersion()
  {
    long version = 0;
    if(_versions.containsKey(NAME_OPEN_HOURS))
      version = _versions.get(NAME_OPEN_HOURS);
    return version;
  }

  public void setOpenHoursVersion(long version)
  {
    if(super.open(false))
    {
      updateVersion(NAME_OPEN_HOURS, version);
      loadVersion();
      super.close();
    }
  }

  public long getAccessVersion()
  {
    long version = 0;
    if(_versions.containsKey(NAME_ACCESS))
      version = _versions.get(NAME_ACCESS);
    return version;
  }

  public void setAccessVersion(long version)
  {
    if(super.open(false))
    {
      updateVersion(NAME_ACCESS, version);
      loadVersion();
      super.close();
    }
  }

  public long getAppVersion()
  {
    long version = 0;
    if(_versions.containsKey(NAME_APP))
      version = _versions.get(NAME_APP);
    return version;
  }

  public void setAppVersion(long version)
  {
    if(super.open(false))
    {
      updateVersion(NAME_APP, version);
      loadVersion();
      super.close();
    }
  }
  
  /**
   * Requires an open _bdd and copies every row into _versions; an empty table leaves the cache as
   * it was.
   */
  private void loadVersion()
  {
    String[] info = { COLUMN_NAME, COLUMN_DATE };
    
    Cursor cursor = _bdd.query(TABLE_NAME, info, null, null, null, null, null);
    if(cursor.getCount() > 0)
    {
      for(int i = 0; i < cursor.getCount(); ++i)
      {
        cursor.moveToPosition(i);
        // Indices 0 and 1 follow the order of the info projection: name, then modified_date.
        String name = cursor.getString(0);
        long version = cursor.getLong(1);
        _versions.put(name, version);
      }
    }
    cursor.close();
  }
  
  /**
   * This only updates an existing row. If the table has no row for name, nothing is written and
   * the getter keeps returning its previous value, which is 0 if the name was never loaded.
   */
  private void updateVersion(String name, long version)
  {
    ContentValues values = new ContentValues();
    values.put(COLUMN_DATE, version);

    // Builds a clause such as name="news"; the only callers are the setters above, which pass the
    // class constants.
    String where = String.format("%s=\"%s\"", COLUMN_NAME, name);
    super.update(TABLE_NAME, values, where, null);
  }
}
