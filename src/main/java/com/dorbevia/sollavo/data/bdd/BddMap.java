/*
 * Stores a downloaded indoor map in a set of SQLite tables and reads it back as model items. The
 * info table holds the map's date and archive path. Destination and topic rows each keep one JSON
 * text in the data column, which is parsed only when read, through JsonBuildingParser or
 * DestinationFullItem. The isXxxSetUp checks only test whether a table, or one id within it, has a
 * row. The list queries load every destination row and filter in Java on translation, topic ids or
 * category ids, so their cost grows with the whole table, not with the number of matches.
 */
package com.dorbevia.sollavo.data.bdd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.dorbevia.sollavo.data.BaseItemsList;
import com.dorbevia.sollavo.data.map.JsonBuildingParser;
import com.dorbevia.sollavo.misc.Helper;
import com.dorbevia.sollavo.model.DestinationFullItem;
import com.dorbevia.sollavo.model.DestinationLightItem;
import com.dorbevia.sollavo.model.TopicItem;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;

public class BddMap extends BddBase {

	public static final String TABLE_NAME_INFO = "map_info";
	
	public static final String TABLE_NAME_BUILDING = "map_building";
	public static final String TABLE_NAME_DESTINATIONS = "map_destinations";
	public static final String TABLE_NAME_FLOORS = "map_floors";
	public static final String TABLE_NAME_CATEGORIES = "map_categories";
	public static final String TABLE_NAME_TOPICS = "map_topics";
	public static final String TABLE_NAME_HIDDEN_TOPICS = "map_hidden_topic";
	
	
	public static final String TABLE_NAME_NODES = "map_nodes";
	public static final String TABLE_NAME_PATHEDGES = "map_path_edges";
	
	public static final String TABLE_NAME_ITINERARY = "map_itinerary";
	
	// map info table strings
	public static final String COLUMN_INFO_PATH = "map_archive_path";
	
	// common column string
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_DATE = "modified_date";
	public static final String COLUMN_DATA = "data";
	
	// destination table strings
	public static final String COLUMN_DESTINATION_ID = "destination_id";
	public static final String COLUMN_DESTINATION_NID = "destination_nid";
	
	// floor table strings
	public static final String COLUMN_FLOOR_ID = "floor_id";
	
	// category table strings
	public static final String COLUMN_CATEGORY_ID = "category_id";
	 
	// topic table strings
	public static final String COLUMN_TOPIC_ID = "topic_id";

	// hidden topic table strings
	public static final String COLUMN_HIDDEN_TOPIC_ID = "hidden_topic_id";
	
	/**
	 * Placeholders bind in this column order, and SQLiteStatement bind indexes start at 1: index 1
	 * is the date, 2 the destination id, 3 the nid and 4 the JSON data.
	 */
	public final static String INSERT_DEST = "INSERT INTO " + TABLE_NAME_DESTINATIONS + " (modified_date, destination_id, destination_nid, data) VALUES (?, ?, ?, ?)";
	/**
	 * Three placeholders, bound as 1 date, 2 topic id and 3 JSON data.
	 */
	public final static String INSERT_TOPIC = "INSERT INTO " + TABLE_NAME_TOPICS + " (modified_date, topic_id, data) VALUES (?, ?, ?)";

	public BddMap(Context context) {
		super(context);
	}
	
	/**
	 * This method and the ones down to drop only forward to BddBase, so their behaviour is
	 * whatever the base class gives them.
	 */
	public boolean open(boolean opendReadOnly) {
		return super.open(opendReadOnly);
	}

	public void close() {
		super.close();
	}

	public void beginTransactionNonExclusive() {
		super.beginTransactionNonExclusive();
	}

	public void endTransaction() {
		super.endTransaction();
	}

	public void commit() {
		super.commit();
	}

	public SQLiteStatement compileStatement(String query) {
		return super.compileStatement(query);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArg) { 
		return super.update(table, values, whereClause, whereArg);
	}
	
	public long insert(String table, String nullColumnHack, ContentValues values) {
		return super.insert(table, nullColumnHack, values);
	}

	public int delete(String table, String whereClause, String[] whereArg) {
		return super.delete(table, whereClause, whereArg);
	}
	
	public boolean drop(String tablename) {
		return super.drop(tablename);
	}	
	
	
	/**
	 * A null where clause deletes every row of each of the ten tables while keeping the tables
	 * themselves; there is no transaction here, so each delete takes effect on its own.
	 */
	public void deleteAll() {
		delete(TABLE_NAME_BUILDING, null, null);
		delete(TABLE_NAME_CATEGORIES, null, null);
		delete(TABLE_NAME_DESTINATIONS, null, null);
		delete(TABLE_NAME_FLOORS, null, null);
		delete(TABLE_NAME_HIDDEN_TOPICS, null, null);
		delete(TABLE_NAME_INFO, null, null);
		delete(TABLE_NAME_TOPICS, null, null);
		delete(TABLE_NAME_NODES, null, null);
		delete(TABLE_NAME_PATHEDGES, null, null);
		delete(TABLE_NAME_ITINERARY, null, null);
	}
	
	/**
	 * Returns the data column of the first row the where text selects, or an empty string when
	 * none match; whereCause goes into the SQL as raw text with no bound arguments.
	 */
	public String query(String tableName, String whereCause) {
		String json = "";
		Cursor c = _bdd.query(tableName,
				new String[] { COLUMN_DATA }, whereCause, null, null, null,
				null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			json = c.getString(c.getColumnIndex(COLUMN_DATA));
		}
		c.close();
		return json;
	}
	
	/**
	 * Whether the query found a row. The cursor is closed.
	 */
	private boolean hasRows(Cursor c) {
		// Any row at all gives true; closing here spares every isXxxSetUp caller from closing its
		// cursor.
		boolean setUp = (c.getCount() == 0) ? false : true;
		c.close();
		return setUp;
	}

	public boolean isInfoTableIsSetUp() {
		Cursor c = _bdd.query(TABLE_NAME_INFO, new String[] { COLUMN_ID }, null, null, null, null, null);
		return hasRows(c);
	}
	
	public boolean isBuildingTableIsSetUp() {
		Cursor c = _bdd.query(TABLE_NAME_BUILDING, new String[] { COLUMN_ID }, null, null, null, null, null);
		return hasRows(c);
	}

	public boolean isDestinationsTableIsSetUp(int destinationId) {
		// The id is written straight into the SQL, so destinationId 12 gives the selection
		// destination_id=12.
		String selection = String.format("%s=%s", COLUMN_DESTINATION_ID, destinationId);
		Cursor c = _bdd.query(TABLE_NAME_DESTINATIONS, new String[] { COLUMN_ID }, selection, null, null, null, null);
		return hasRows(c);
	}
	
	public boolean isFloorsTableIsSetUp(String floorId) {
		// floor id is bound as an argument rather than written into the SQL
		String selection = COLUMN_FLOOR_ID + "=?";
		Cursor c = _bdd.query(TABLE_NAME_FLOORS, new String[] { COLUMN_ID }, selection, new String[] { String.valueOf(floorId) }, null, null, null);
		return hasRows(c);
	}
	
	public boolean isCategoriesTableIsSetUp(int categoryId) {
		String selection = String.format("%s=%s", COLUMN_CATEGORY_ID, categoryId);
		Cursor c = _bdd.query(TABLE_NAME_CATEGORIES, new String[] { COLUMN_ID }, selection, null, null, null, null);
		return hasRows(c);
	}
	
	public boolean isTopicsTableIsSetUp(int topicId) {
		String selection = String.format("%s=%s", COLUMN_TOPIC_ID, topicId);
		Cursor c = _bdd.query(TABLE_NAME_TOPICS, new String[] { COLUMN_ID }, selection, null, null, null, null);
		return hasRows(c);
	}
	
	public boolean isHiddenTopicTableIsSetUp(int hiddenTopicId) {
		String selection = String.format("%s=%s", COLUMN_HIDDEN_TOPIC_ID, hiddenTopicId);
		Cursor c = _bdd.query(TABLE_NAME_HIDDEN_TOPICS, new String[] { COLUMN_ID }, selection, null, null, null, null);
		return hasRows(c);
	}
	
	public boolean isNodesTableIsSetUp() {
		Cursor c = _bdd.query(TABLE_NAME_NODES, new String[] { COLUMN_ID }, null, null, null, null, null);
		return hasRows(c);
	}
	
	public boolean isPathEdgesTableIsSetUp() {
		Cursor c = _bdd.query(TABLE_NAME_PATHEDGES, new String[] { COLUMN_ID }, null, null, null, null, null);
		return hasRows(c);
	}
	
	public boolean isItineraryTableIsSetUp() {
		Cursor c = _bdd.query(TABLE_NAME_ITINERARY, new String[] { COLUMN_ID }, null, null, null, null, null);
		return hasRows(c);
	}
	
	/**
	 * Adds a new info row without removing older ones, so the info table can hold several map
	 * entries.
	 */
	public void insertNewMapToExtract(long date, String path) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_DATE, date);
		values.put(COLUMN_INFO_PATH, path);
		_bdd.insert(TABLE_NAME_INFO, null, values);
	}
	
	/**
	 * Gives -1 when the info table is empty or the query throws; otherwise the date in the first
	 * row of an unordered query, so with several rows the query does not fix which date comes
	 * back.
	 */
	public long getLastMapDate() {
		long ts = -1;
		
		try {
			Cursor c = _bdd.query(TABLE_NAME_INFO, new String[] { COLUMN_DATE }, null, null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				ts = c.getLong(0);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ts;
	}
	
	/**
	 * Gives an empty string when there is no info row or the query throws, and otherwise the path
	 * from the first row returned.
	 */
	public String getLastMapPath() {
		String path = "";
		
		try {
			Cursor c = _bdd.query(TABLE_NAME_INFO, new String[] { COLUMN_INFO_PATH }, null, null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				path = c.getString(0);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return path;
	}
	
	/**
	 * Gives null when no row has this destination id; if several rows share the id, only the first
	 * one returned is parsed.
	 */
	public DestinationLightItem getDestinationById(int shopId) {
		DestinationLightItem shopItem = null;
		
		String whereClause = String.format("%s=%s", COLUMN_DESTINATION_ID, shopId);
		Cursor c = _bdd.query(TABLE_NAME_DESTINATIONS, new String[] { COLUMN_DATA }, whereClause, null, null, null, null);
		if (c.getCount() > 0) {
			int index =  c.getColumnIndex(COLUMN_DATA);
			JsonBuildingParser jbp = new JsonBuildingParser();
			c.moveToFirst();
			shopItem = jbp.getDestiantionItemFromJson(c.getString(index));
		}
		c.close();
		return shopItem;
	}

	/**
	 * Builds the full item from the same JSON as the light one; a JSONException is printed and the
	 * method returns null, the same as when no row matches.
	 */
	public DestinationFullItem getFullDestinationById(int shopId) {
		DestinationFullItem shopItem = null;
		
		String whereClause = String.format("%s=%s", COLUMN_DESTINATION_ID, shopId);
		Cursor c = _bdd.query(TABLE_NAME_DESTINATIONS, new String[] { COLUMN_DATA }, whereClause, null, null, null, null);
		if (c.getCount() > 0) {
			int index =  c.getColumnIndex(COLUMN_DATA);
			c.moveToFirst();
			
			try {
				shopItem = new DestinationFullItem(c.getString(index));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		c.close();
		return shopItem;
	}
	
	/**
	 * Same lookup as getFullDestinationById, but keyed on the destination_nid column instead of
	 * destination_id.
	 */
	public DestinationFullItem getDestinationByNid(int nid) {
		DestinationFullItem shopItem = null;
		
		String whereClause = String.format("%s=%s", COLUMN_DESTINATION_NID, nid);
		Cursor c = _bdd.query(TABLE_NAME_DESTINATIONS, new String[] { COLUMN_DATA }, whereClause, null, null, null, null);
		if (c.getCount() > 0) {
			int index =  c.getColumnIndex(COLUMN_DATA);
			c.moveToFirst();
			
			try {
				shopItem = new DestinationFullItem(c.getString(index));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		c.close();
		return shopItem;
	}
	
	/**
	 * Gives -1 when no row matches; shopId 5 gives the where clause destination_id=5, and only the
	 * first match's nid is read.
	 */
	public int getNidFromId(int shopId) {
		int nid = -1;
		
		String whereClause = String.format("%s=%d", COLUMN_DESTINATION_ID, shopId);
		Cursor c = _bdd.query(TABLE_NAME_DESTINATIONS, new String[] { COLUMN_DESTINATION_NID }, whereClause, null, null, null, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			nid = c.getInt(c.getColumnIndex(COLUMN_DESTINATION_NID));
		}
		c.close();
		
		return nid;
	}
	
	/**
	 * Keeps only destinations that parsed, have a non-empty translation and have at least one
	 * topic id; all other rows are dropped without notice.
	 */
	public BaseItemsList getDestinations() {
		Cursor c = _bdd.query(TABLE_NAME_DESTINATIONS, new String[] { COLUMN_DATA }, null, null, null, null, null);
		BaseItemsList list = new BaseItemsList();
		
		if (c.getCount() > 0) {
			
			int indexJson = c.getColumnIndex(COLUMN_DATA);
			JsonBuildingParser jbp = new JsonBuildingParser();

			c.moveToFirst();
			while (!c.isAfterLast()) {
				DestinationLightItem destination = jbp.getDestiantionItemFromJson(c.getString(indexJson));
				// A destination with an empty topic array is left out here, while
				// getDestinationsByTopic only requires the array to be non-null.
				if (destination != null && destination.getTranslation().length() > 0 && destination.getTopicsId() != null && destination.getTopicsId().length > 0) {
					list.add(destination);
				} 
				c.moveToNext();
			}
		}
		c.close();
		return list;
	}
	
	/**
	 * Unlike getDestinations, an empty category array is accepted here, but then no id can match,
	 * so that destination is still left out.
	 */
	public BaseItemsList getDestinationsByCategory(int categoryId) {
		Cursor c = _bdd.query(TABLE_NAME_DESTINATIONS, new String[] { COLUMN_DATA }, null, null, null, null, null);
		BaseItemsList list = new BaseItemsList();
		
		if (c.getCount() > 0) {
			
			int indexJson = c.getColumnIndex(COLUMN_DATA);
			JsonBuildingParser jbp = new JsonBuildingParser();

			c.moveToFirst();
			while (!c.isAfterLast()) {
				DestinationLightItem destination = jbp.getDestiantionItemFromJson(c.getString(indexJson));
				if (destination != null && destination.getTranslation().length() > 0 && destination.getCategoriesId() != null) {
					boolean add = false;
					for (int catId : destination.getCategoriesId()) {
						if (catId == categoryId) {
							add = true;
							break;
						}
					}
					if (add) {
						list.add(destination);
					}
				} 
				c.moveToNext();
			}
		}
		c.close();
		return list;
	}
	
	public BaseItemsList getDestinationsByTopic(int topicId) {
		Cursor c = _bdd.query(TABLE_NAME_DESTINATIONS, new String[] { COLUMN_DATA }, null, null, null, null, null);
		BaseItemsList list = new BaseItemsList();
		
		if (c.getCount() > 0) {
			
			int indexJson = c.getColumnIndex(COLUMN_DATA);
			JsonBuildingParser jbp = new JsonBuildingParser();

			c.moveToFirst();
			while (!c.isAfterLast()) {
				DestinationLightItem destination = jbp.getDestiantionItemFromJson(c.getString(indexJson));
				if (destination != null && destination.getTranslation().length() > 0 && destination.getTopicsId() != null) {
					boolean add = false;
					for (int id : destination.getTopicsId()) {
						if (id == topicId) {
							add = true;
							break;
						}
					}
					if (add) {
						list.add(destination);
					}
				} 
				c.moveToNext();
			}
		}
		c.close();
		return list;
	}
	
	/**
	 * Works in two passes. The first loads every topic into a map keyed by topic id. The second
	 * keeps a destination when any of its topic ids maps to a topic whose name is in the name
	 * array. For example, with name {"Food"} and topic 7 named Food, a destination whose topics
	 * are [3, 7] is added.
	 */
	public BaseItemsList getDestinationsByTopicThatContains(String[] name) {
		Cursor cd = _bdd.query(TABLE_NAME_DESTINATIONS, new String[] { COLUMN_DATA }, null, null, null, null, null);
		// Both cursors are opened before either is read; ct is closed after the first pass and cd
		// after the second.
		Cursor ct = _bdd.query(TABLE_NAME_TOPICS, new String[] { COLUMN_DATA }, null, null, null, null, null);
		BaseItemsList list = new BaseItemsList();
		Hashtable<Integer, TopicItem> listTopic = new Hashtable<Integer, TopicItem>();
		JsonBuildingParser jbp = new JsonBuildingParser();
		
		int indexJson;
		if (ct.getCount() > 0) {
			indexJson = ct.getColumnIndex(COLUMN_DATA);
			ct.moveToFirst();
			while (!ct.isAfterLast()) {
				TopicItem t = jbp.getTopicItemFromJson(ct.getString(indexJson));
				if (t != null) {
					listTopic.put(t.getId(), t);
				}
				ct.moveToNext();
			}
		}
		ct.close();
		
		if (cd.getCount() > 0) {
			
			indexJson = cd.getColumnIndex(COLUMN_DATA);

			cd.moveToFirst();
			while (!cd.isAfterLast()) {
				DestinationLightItem destination = jbp.getDestiantionItemFromJson(cd.getString(indexJson));
				if (destination != null && destination.getTranslation().length() > 0 && destination.getTopicsId() != null) {
					boolean add = false;
					for (int id : destination.getTopicsId()) {
						// A topic id with no row in the topics table is skipped instead of failing
						// on a null lookup.
						if (listTopic.containsKey(id) && Helper.isThatArrayContainsThisString(name, listTopic.get(id).getName())) {
							add = true;
							break;
						}
					}
					if (add) {
						list.add(destination);
					}
				} 
				cd.moveToNext();
			}
		}
		cd.close();
		return list;
	}
	
	/**
	 * Gives null when no topic row matches; if several rows match, only the first is parsed.
	 */
	public TopicItem getTopicById(int topicId) {
		TopicItem t = null;
		
		String whereClause = String.format("%s=%d", COLUMN_TOPIC_ID, topicId);
		Cursor c = _bdd.query(TABLE_NAME_TOPICS, new String[] { COLUMN_DATA }, whereClause, null, null, null, null);
		if (c.getCount() > 0) {
			int index =  c.getColumnIndex(COLUMN_DATA);
			JsonBuildingParser jbp = new JsonBuildingParser();
			c.moveToFirst();
			t = jbp.getTopicItemFromJson(c.getString(index));
		}
		c.close();
		return t;
	}
	
	public BaseItemsList getTopics(String[] allow, String[] deny) {
		// A null or empty array turns its filter off. With allow {"A"} and deny null, only topics
		// named A that have a non-empty translation are kept; a name in both arrays is rejected.
		boolean denyFilter = (deny != null && deny.length > 0) ? true : false;
		boolean allowFilter = (allow != null && allow.length > 0) ? true : false;
		Cursor c = _bdd.query(TABLE_NAME_TOPICS, new String[] { COLUMN_DATA }, null, null, null, null, null);
		BaseItemsList list = new BaseItemsList();
		
		if (c.getCount() > 0) {
			int indexJson = c.getColumnIndex(COLUMN_DATA);
			JsonBuildingParser jbp = new JsonBuildingParser();
			
			c.moveToFirst();
			while (!c.isAfterLast()) {
				TopicItem topic = jbp.getTopicItemFromJson(c.getString(indexJson));
				if (topic != null && topic.getTranslation().length() > 0 
						&& ((allowFilter == false) || (allowFilter && Helper.isThatArrayContainsThisString(allow, topic.getName())))
						&& ((denyFilter == false) || (denyFilter && !Helper.isThatArrayContainsThisString(deny, topic.getName())))) {
					list.add(topic);
				} 
				c.moveToNext();
			}
		}
		c.close();
		return list;
	}
	
	/**
	 * Gives every topic_id in the order the query returns the rows, or an empty list when the
	 * table has none; the JSON is not parsed here.
	 */
	public ArrayList<Integer> getTopicsId() {
		Cursor c = _bdd.query(TABLE_NAME_TOPICS, new String[] { COLUMN_TOPIC_ID }, null, null, null, null, null);
		ArrayList<Integer> list = new ArrayList<Integer>();
		
		int indexId = 0;
		if (c.getCount() > 0) {
			c.moveToFirst();
			indexId = c.getColumnIndex(COLUMN_TOPIC_ID);
			while (!c.isAfterLast()) {
				list.add(c.getInt(indexId));
				c.moveToNext();
			}
		}
		c.close();
		return list;
	}
}
