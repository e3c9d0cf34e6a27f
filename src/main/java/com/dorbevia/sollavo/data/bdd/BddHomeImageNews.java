package com.dorbevia.sollavo.data.bdd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.misc.LanguageHelper;
import com.dorbevia.sollavo.misc.Setting;
import com.dorbevia.sollavo.model.HomeImageNewsItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Class wrapped all function of <b>news</b>.
 *
 */
public class BddHomeImageNews extends BddBase {

	// Table name
	public static final String TABLE_NAME = "news";

	// Column
	public static final String COLUMN_LANG = "language";
	public static final String COLUMN_DATE = "modified_date";
	public static final String COLUMN_DATA = "data";
	public static final String COLUMN_NEWS_ID = "new_id";
	public static final String COLUMN_NEWS_CAROUSEL = "new_carousel";
	
	private Context _context;

	/**
	 * Call the super constructor 
	 * @param context
	 */
	public BddHomeImageNews(Context context) {
		// The context is kept for the resource and private directory lookups in getThumbnail.
		super (context);
		_context = context;
	}

	
	/**
	 * Open the database, read-only or writable
	 */
	@Override
	public boolean open(boolean opendReadOnly) {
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
		return super.drop(TABLE_NAME);
	}


	/**
	 * Get the number of news rows
	 * @return
	 */
	public int getNewsCount() {
		int count = 0;

		try {
			Cursor c = _bdd.query(TABLE_NAME, new String[] {COLUMN_NEWS_ID}, null, null, null, null, null);
			// 0 when the query fails, for example before open() has been called.
			count = c.getCount();
			c.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return count;
	}
	
	
	/**
	 * Retrieve the news list from the news id, in the current language
	 * @param id
	 * @return
	 */
	public ArrayList<HomeImageNewsItem> getNewsFromId(int id) {
		// News lists
		ArrayList<HomeImageNewsItem> news = new ArrayList<HomeImageNewsItem>();
		Cursor c = null;

		try {
			HomeImageNewsItem tempNews;
			String result;
			String langTemp = "";
			
			String clause = String.format("%s=%d", COLUMN_NEWS_ID, id);

			// At most four rows with this id are read before filtering by language. The result can
			// hold fewer than four, and rows past the fourth are never considered.
			c = _bdd.query(TABLE_NAME, new String[] {COLUMN_DATA}, clause, null, null, null, null, "4");

			if (c.getCount() > 0) {

				c.moveToFirst();
				// Any exception, including one from parsing a row, stops the loop and returns the
				// items collected so far.
				while (!c.isAfterLast()) {
					
					result = c.getString(c.getColumnIndex(COLUMN_DATA));
					tempNews = new HomeImageNewsItem(result);
					langTemp = tempNews.getLanguage();
					// The item's language must exactly equal the current setting's language
					// string.
					if (Setting.getInstance().getLanguage().contentEquals(langTemp)) {
						news.add(tempNews);
					}
					c.moveToNext();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (c != null)
				c.close();
		}

		return news;
	}

	/**
	 * Retrieve the news list
	 * @return
	 */
	public ArrayList<HomeImageNewsItem> getNews(boolean limitTo4Items) {
		// News lists
		ArrayList<HomeImageNewsItem> news = new ArrayList<HomeImageNewsItem>();
		Cursor c = null;

		try {
			HomeImageNewsItem tempNews;
			String result;

			if (limitTo4Items) {
				// Carousel mode keeps only rows with new_carousel = 1, at most four. Otherwise
				// every row is returned. Neither query sets an order.
				String clause = String.format("%s=1", COLUMN_NEWS_CAROUSEL);
				c = _bdd.query(TABLE_NAME, new String[] {COLUMN_DATA}, clause, null, null, null, null, "4");
			}
			else { 
				c = _bdd.query(TABLE_NAME, new String[] {COLUMN_DATA}, null, null, null, null, null, null);
			}


			if (c.getCount() > 0) {

				c.moveToFirst();
				while (!c.isAfterLast()) {
					result = c.getString(c.getColumnIndex(COLUMN_DATA));
					tempNews = new HomeImageNewsItem(result);
					news.add(tempNews);
					
					c.moveToNext();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (c != null)
				c.close();
		}

		return news;
	}

	/**
	 * Return drawable from file 
	 * @param newsID
	 * @return
	 */
	public Drawable getThumbnail(int newsID) {
		Drawable thumbnail;
		try{
			ArrayList<HomeImageNewsItem> news = this.getNewsFromId(newsID);
			// Uses the first news item in the current language. An empty list throws and falls
			// back to the default drawable.
			String imgName = news.get(0).getThumbnailName();
			String path = _context.getString(R.string.internalStorage_homeImageNewsPath);
			// getDir also creates the directory, which Android names with an "app_" prefix. With
			// path "news" the file is ".../app_news.<short name>/<imgName>", a sibling folder
			// named with the language suffix.
			String rootpath = _context.getDir(path, Context.MODE_PRIVATE).getAbsolutePath() + ".";
			rootpath += LanguageHelper.getShortName(news.get(0).getLanguage());
			rootpath += File.separatorChar;

			rootpath += imgName;

			File archivo = new File(rootpath);
			// A missing file falls back to the bundled news_thumbail drawable.
			if(archivo.exists())
				thumbnail = Drawable.createFromPath(rootpath);
			else
				thumbnail = _context.getResources().getDrawable(R.drawable.news_thumbail);
		}
		catch (Exception e){
			thumbnail = _context.getResources().getDrawable(R.drawable.news_thumbail);
			e.printStackTrace();
		}	
		return thumbnail;
	}
}
