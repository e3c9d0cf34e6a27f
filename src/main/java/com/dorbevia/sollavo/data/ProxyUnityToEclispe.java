/*
 * Bridges the Unity map view and the Android side: Unity calls the public getters to pull map
 * JSON, image bytes and resource-driven settings, and the other methods push commands to Unity
 * objects through UnityPlayer.UnitySendMessage. Most JSON getters look in a BddMap table first
 * and, on a miss, read the file from the APK assets or from a dot-prefixed folder under external
 * storage, convert it with Helper.unicodeToHtmlEntity and cache it. The choice between assets and
 * storage is made once, during construction, and shared by every loader. One instance is kept, and
 * Instance(context, communicator) must run before Instance() returns anything but null. Category
 * and topic loads also record the ids of specially named entries, which the matching getters
 * expose.
 */
package com.dorbevia.sollavo.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.dorbevia.sollavo.activity.ActivityShopInfo;
import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.bdd.BddMap;
import com.dorbevia.sollavo.data.map.JsonBuildingParser;
import com.dorbevia.sollavo.interfaces.IUnityCommunicator;
import com.dorbevia.sollavo.misc.FileHelper;
import com.dorbevia.sollavo.misc.Helper;
import com.dorbevia.sollavo.model.CategoryItem;
import com.dorbevia.sollavo.model.DestinationFullItem;
import com.dorbevia.sollavo.model.TopicItem;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;

public class ProxyUnityToEclispe
{
	/**
	 * Created by the first call to Instance(context, communicator) and never replaced; Instance()
	 * returns null until then.
	 */
	private static ProxyUnityToEclispe _instance = null;
	
	private Context _context;
	private IUnityCommunicator _communicator;
	
	/**
	 * True when the map folder is absent from external storage, so every loader reads from APK
	 * assets; set by isAsset during construction.
	 */
	private boolean _loadFromAsset;
	
	/**
	 * The store, services, activities and accommodations ids stay -1 until GetCategoryJson loads a
	 * category whose name matches the corresponding string resource.
	 */
	private int _categoryIdStore;
	private int _categoryIdServices;
	private int _categoryIdActivities;
	private int _categoryIdAccommodations;
	private int _categoryIdRent;
	private int _categoryIdParkings;
	
	/**
	 * Holds -1 until GetTopicJson loads a topic named like the special_topic_restaurant string.
	 */
	private int _topicIdRestaurant;
	
	/**
	 * Set to -1 by the constructor and changed only through setDestinationIdEnd.
	 */
	private int _destinationIdEnd;
	
	private String _unityVersion;
	
	/**
	 * Itinerary steps last passed to SetItinerary; SelectDestination resets them to null.
	 */
	private String[] _instructions;
	
	/**
	 * Ids of loaded categories whose names appear in the unity_important_categories_name array, in
	 * load order.
	 */
	private ArrayList<Integer> _importantCategoriesId;
	private String[] _importantCategoriesName;
	
	/**
	 * External storage root with a trailing separator; loaders append a dot and a relative path,
	 * so a relative path P is read from root + "." + P.
	 */
	private String _mapDirectory;
	
	/**
	 * With a null context nothing is set, so every field keeps its Java default: null references,
	 * 0 ids and a false asset flag. isAsset runs last because it needs both _mapDirectory and
	 * _context.
	 */
	private ProxyUnityToEclispe(Context context, IUnityCommunicator communicator)
	{
		if (context != null)
		{
			_communicator = communicator;
			
			_importantCategoriesId = new ArrayList<Integer>();
			
			_categoryIdStore = -1;
			_categoryIdActivities = -1;
			_categoryIdServices = -1;
			_categoryIdAccommodations = -1;
			
			_topicIdRestaurant = -1;
			
			_destinationIdEnd = -1;
			
			_unityVersion = "";

			_context = context;
			_mapDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar;
			_importantCategoriesName = _context.getResources().getStringArray(R.array.unity_important_categories_name);
			
			isAsset();
		}
	}
	
	/**
	 * Later calls return the existing instance and ignore their arguments, so the first context
	 * and communicator are the ones kept.
	 */
	public static ProxyUnityToEclispe Instance(Context context, IUnityCommunicator communicator)
	{
		if (_instance == null) { _instance = new ProxyUnityToEclispe(context,communicator); }
		return _instance;
	}
	
	public static ProxyUnityToEclispe Instance()
	{
		return _instance;
	}
	
	public boolean isLoadFromAssetIsRequire()
	{
		return _loadFromAsset;
	}
	
	/**
	 * Returns an empty string at once; the building JSON reaches Unity later from a worker thread,
	 * as the argument of SetBuilding on the Launcher object. On a cache miss it also inserts
	 * destination and topic rows for every id found in the building data.
	 */
	public String GetBuildingJson()
	{
		new Thread(new Runnable() {						
			@Override
			public void run() {				
				long begin = System.currentTimeMillis();

				// The database is opened and closed inside the worker thread, so this connection
				// belongs to that thread alone.
				BddMap bdd = new BddMap(_context);
				bdd.open(false);					
				if (bdd.isBuildingTableIsSetUp())
				{
					String jsonFromBdd = bdd.query("map_building", null);

					// Cached data is sent as stored, that is, already passed through
					// unicodeToHtmlEntity.
					UnityPlayer.UnitySendMessage("Launcher", "SetBuilding", jsonFromBdd);
				}
				else
				{
					String jsonFromFile = "";
					if(_loadFromAsset) { jsonFromFile = FileHelper.ReadFileTextFromAsset(JsonParserBase.jsonFilename, _context);	}
					else { jsonFromFile = FileHelper.ReadFileText(_mapDirectory+"."+JsonParserBase.jsonFilename);	}

					// Unity receives the file text as read, before the entity conversion below,
					// and receives it even when it is empty.
					UnityPlayer.UnitySendMessage("Launcher", "SetBuilding", jsonFromFile);

					// An empty read stores and parses nothing, so no building, destination or
					// topic row is written on this call.
					if (jsonFromFile.length() == 0)
					{
						Helper.logMe("ProxyUnityToEclispe", "Couldn't get building data!");
					}
					else
					{						
						jsonFromFile = Helper.unicodeToHtmlEntity(jsonFromFile);
						
						// Timestamps are whole seconds, e.g. a clock reading of 5,250 ms stores 5.
						long now = System.currentTimeMillis() / 1000;
						
						ContentValues values = new ContentValues();          
						values.put("modified_date", now);
						values.put("data", jsonFromFile);   		        
						bdd.insert("map_building", null, values);					

						JsonBuildingParser builingParser = new JsonBuildingParser();
						
						// begin is reset here, so the final GetBuildingJson log measures from
						// parsing onward rather than from thread start.
						begin = System.currentTimeMillis();
						// getElementsId groups ids by key; only the KEY_DESTINATIONS and
						// KEY_TOPICSID lists are acted on below, and other keys are skipped.
						Hashtable<String, ArrayList<String>> keyValue = builingParser.getElementsId(jsonFromFile, null);
						Helper.logTime("GetBuildingJson:getElementsId", begin);

						// All destination and topic inserts share one transaction and two compiled
						// statements, which are rebound for each row instead of building a
						// ContentValues per row.
						bdd.beginTransactionNonExclusive();								
						SQLiteStatement stmpDest = bdd.compileStatement("INSERT INTO map_destinations (modified_date, destination_id, destination_nid, data) VALUES (?, ?, ?, ?)");
						SQLiteStatement stmpTopic = bdd.compileStatement("INSERT INTO map_topics (modified_date, topic_id, data) VALUES (?, ?, ?)");
						
						// An exception from any row ends the whole loop, but the rows already
						// inserted are still committed below.
						try
						{
							for(String key : keyValue.keySet()) 
							{
							    for(String item :  keyValue.get(key))
							    {
							    	if(key.contentEquals(JsonBuildingParser.KEY_DESTINATIONS)) { SaveDestinationToBDD(item, stmpDest); }
							    	else if(key.contentEquals(JsonBuildingParser.KEY_TOPICSID)) { SaveTopicToBDD(item, stmpTopic); }
							    }
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						
						bdd.commit();
						bdd.endTransaction();
						stmpDest.close();
						stmpTopic.close();
					}
				}
				bdd.close();
				
				Helper.logTime("GetBuildingJson", begin);
			}
		}).start();
		
		return "";
	}
	
	/**
	 * Synchronous read-only variant: returns the cached building JSON, or an empty string when the
	 * table is not set up, without touching any file.
	 */
	public String GetBuildingJsonRaw()
	{
		long begin = System.currentTimeMillis();
		
		String JsonFromBdd = "";
		
		BddMap bdd = new BddMap(_context);
		bdd.open(false);
		
		if (bdd.isBuildingTableIsSetUp()) { JsonFromBdd = bdd.query("map_building", null); }
		
		bdd.close();
		
		Helper.logTime("GetBuildingJsonRaw", begin);
		
		return JsonFromBdd;
	}
	
	/**
	 * Runs on the caller's thread and returns the stored text; on a miss it reads
	 * DESTINATIONS_FOLDER/id/id.json, converts it, inserts it and returns the converted text.
	 */
	public String GetDestinationJson(int destinationId)
	{
		long begin;
		
		String JsonFromDestination = "";
		
		BddMap bdd = new BddMap(_context);
		bdd.open(false);
		
		if (bdd.isDestinationsTableIsSetUp(destinationId))
		{
			begin = System.currentTimeMillis();
			
			// The id is an int, so it is written unquoted, e.g. destinationId 42 gives
			// destination_id=42.
			String where = String.format("%s=%s", "destination_id", destinationId);
			JsonFromDestination = bdd.query("map_destinations", where);
			
			Helper.logTime("GetDestinationJson:ReadFromBdd", begin);
		}
		else
		{
			begin = System.currentTimeMillis();
			
			// webId stays -1 when the JSON does not parse, and the row is still inserted with
			// destination_nid -1.
			int webId = -1;
			
			// e.g. id 42 gives DESTINATIONS_FOLDER/42/42.json; in storage mode the read path
			// becomes root + "." + that path.
			String filePath = String.format("%s/%s/%s.json", JsonParserBase.DESTINATIONS_FOLDER, destinationId, destinationId);
			
			if(_loadFromAsset) { JsonFromDestination = FileHelper.ReadFileTextFromAsset(filePath, _context); }
			else { JsonFromDestination = FileHelper.ReadFileText(_mapDirectory + "." + filePath); }
						
			Helper.logTime("GetDestinationJson:ReadFileText", begin);
			
			begin = System.currentTimeMillis();
			
			DestinationFullItem destinationRaw;
			try 
			{
				destinationRaw = new DestinationFullItem(JsonFromDestination);
				
				webId = destinationRaw.getWebId();
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}		

			Helper.logTime("GetDestinationJson:DestinationFullItem", begin);
			
			begin = System.currentTimeMillis();
			
			JsonFromDestination = Helper.unicodeToHtmlEntity(JsonFromDestination);
			
			Helper.logTime("GetDestinationJson:unicodeToHtmlEntity", begin);
			
			begin = System.currentTimeMillis();
			
			long now = System.currentTimeMillis() / 1000;
			
			ContentValues values = new ContentValues();          
			values.put("modified_date", now);
			values.put("destination_id", destinationId);
			values.put("destination_nid", webId);
			values.put("data", JsonFromDestination);
			
			bdd.insert("map_destinations", null, values);	
			
			Helper.logTime("GetDestinationJson:insertBdd", begin);
		}
		
		bdd.close();
		
		return JsonFromDestination;
	}
	
	/**
	 * Bulk-load counterpart of GetDestinationJson's miss branch, called from GetBuildingJson: same
	 * file and web id lookup, but written through the shared prepared statement inside the
	 * caller's transaction.
	 */
	private void SaveDestinationToBDD(String destinationId, SQLiteStatement stmtInsert)
	{
		int webId = -1;
		
		String filePath = String.format("%s/%s/%s.json", JsonParserBase.DESTINATIONS_FOLDER, destinationId, destinationId);
		
		String JsonFromDestination;
		if(_loadFromAsset) { JsonFromDestination = FileHelper.ReadFileTextFromAsset(filePath, _context); }
		else { JsonFromDestination = FileHelper.ReadFileText(_mapDirectory + "." + filePath); }
					
		DestinationFullItem destinationRaw;
		try 
		{
			destinationRaw = new DestinationFullItem(JsonFromDestination);			
			webId = destinationRaw.getWebId();
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		JsonFromDestination = Helper.unicodeToHtmlEntity(JsonFromDestination);
		
		long now = System.currentTimeMillis() / 1000;			
		// Positions 1 to 4 follow the column order of the INSERT compiled in GetBuildingJson:
		// modified_date, destination_id, destination_nid, data. Every value is bound as text.
		stmtInsert.bindString(1, now + "");
		stmtInsert.bindString(2, destinationId + "");
		stmtInsert.bindString(3, webId + "");
		stmtInsert.bindString(4, JsonFromDestination);
		stmtInsert.execute();
		// Clearing the bindings leaves the statement ready for the next row of the caller's loop.
		stmtInsert.clearBindings();
	}
	
	/**
	 * Returns an empty string immediately and delivers the floor JSON later through the Launcher
	 * object's SetFloor message. floorId is captured by the Runnable, so it must not be reassigned
	 * in this method.
	 */
	public String GetFloorJson(String floorId)
	{
		String JsonFromFloor = "";
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {				
				long begin = System.currentTimeMillis();

				BddMap bdd = new BddMap(_context);
				bdd.open(false);
				String JsonFromFloorTemp;
				if (bdd.isFloorsTableIsSetUp(floorId))
				{
					// floor_id is compared as text, so the id is wrapped in double quotes, e.g.
					// floorId F1 gives floor_id="F1".
					String where = String.format("%s=\"%s\"", "floor_id", floorId);
					JsonFromFloorTemp = bdd.query("map_floors", where);
				}
				else
				{
					String filePath = String.format("%s/%s/%s.json", JsonParserBase.FLOORS_FOLDER, floorId, floorId);
					
					if(_loadFromAsset) { JsonFromFloorTemp = FileHelper.ReadFileTextFromAsset(filePath, _context); }
					else { JsonFromFloorTemp = FileHelper.ReadFileText(_mapDirectory + "." + filePath); }
					
					JsonFromFloorTemp = Helper.unicodeToHtmlEntity(JsonFromFloorTemp);
					
					long now = System.currentTimeMillis() / 1000;
					
					ContentValues values = new ContentValues();          
					values.put("modified_date", now);
					values.put("floor_id", floorId);
					values.put("data", JsonFromFloorTemp);   		        
					bdd.insert("map_floors", null, values);
				}			
				bdd.close();
				
				// The payload is the floor id, a semicolon, then the JSON, e.g. "F1;{...}".
				JsonFromFloorTemp = floorId + ";" + JsonFromFloorTemp;
				
				UnityPlayer.UnitySendMessage("Launcher", "SetFloor", JsonFromFloorTemp);
				
				Helper.logTime("GetFloorJson", begin);
			}
		}).start();
		
		return JsonFromFloor;
	}
	
	/**
	 * Synchronous cache-or-file load of a topic that also records the restaurant topic id the
	 * first time such a topic is loaded.
	 */
	public String GetTopicJson(int topicId)
	{
		long begin = System.currentTimeMillis();
		
		String JsonFromTopic = "";
		
		BddMap bdd = new BddMap(_context);
		bdd.open(false);
		
		if (bdd.isTopicsTableIsSetUp(topicId))
		{
			String where = String.format("%s=%s", "topic_id", topicId);
			JsonFromTopic = bdd.query("map_topics", where);
		}
		else
		{
			// Uses %d on the int id, while SaveTopicToBDD uses %s on a string id; both give
			// TOPICS_FOLDER/id/id.json.
			String filePath = String.format("%s/%d/%d.json", JsonParserBase.TOPICS_FOLDER, topicId, topicId);
			
			if(_loadFromAsset) { JsonFromTopic = FileHelper.ReadFileTextFromAsset(filePath, _context); }
			else { JsonFromTopic = FileHelper.ReadFileText(_mapDirectory + "." + filePath); }
			
			JsonFromTopic = Helper.unicodeToHtmlEntity(JsonFromTopic);
			
			long now = System.currentTimeMillis() / 1000;
			
			ContentValues values = new ContentValues();          
			values.put("modified_date", now);
			values.put("topic_id", topicId);
			values.put("data", JsonFromTopic);   		        
			bdd.insert("map_topics", null, values);
		}
		
		// The name check runs only while the id is still -1; once it is set, later topic loads
		// skip this parse.
		if(_topicIdRestaurant == -1)
		{
			JsonBuildingParser builingParser = new JsonBuildingParser();
			
			TopicItem item = builingParser.getTopicItemFromJson(JsonFromTopic);
			// The name must equal the localized special_topic_restaurant string exactly, and a
			// null parse result is skipped.
			if(item != null && item.getName().contentEquals(_context.getString(R.string.special_topic_restaurant))) { _topicIdRestaurant = item.getId(); }
		}
		
		bdd.close();
		
		Helper.logTime("GetTopicJson", begin);
		
		return JsonFromTopic;
	}
	
	/**
	 * Bulk-load counterpart of GetTopicJson's miss branch; binds modified_date, topic_id and data
	 * in the column order of the INSERT compiled in GetBuildingJson, and does not look for the
	 * restaurant topic.
	 */
	private void SaveTopicToBDD(String topicId, SQLiteStatement stmtInsert)
	{
		String filePath = String.format("%s/%s/%s.json", JsonParserBase.TOPICS_FOLDER, topicId, topicId);
		
		String JsonFromTopic;			
		if(_loadFromAsset) { JsonFromTopic = FileHelper.ReadFileTextFromAsset(filePath, _context); }
		else { JsonFromTopic = FileHelper.ReadFileText(_mapDirectory + "." + filePath); }
		
		JsonFromTopic = Helper.unicodeToHtmlEntity(JsonFromTopic);
		
		long now = System.currentTimeMillis() / 1000;			
		stmtInsert.bindString(1, now + "");
		stmtInsert.bindString(2, topicId + "");
		stmtInsert.bindString(3, JsonFromTopic);
		stmtInsert.execute();
		stmtInsert.clearBindings();
	}
	
	/**
	 * Same cache-or-file pattern as GetTopicJson, over map_hidden_topic and HIDDEN_TOPICS_FOLDER,
	 * with no special-name detection.
	 */
	public String GetHiddenTopicJson(int topicId)
	{
		long begin = System.currentTimeMillis();
		
		String JsonFromTopic = "";
		
		BddMap bdd = new BddMap(_context);
		bdd.open(false);
		
		if (bdd.isHiddenTopicTableIsSetUp(topicId))
		{
			String where = String.format("%s=%s", "hidden_topic_id", topicId);
			JsonFromTopic = bdd.query("map_hidden_topic", where);
		}
		else
		{
			String filePath = String.format("%s/%d/%d.json", JsonParserBase.HIDDEN_TOPICS_FOLDER, topicId, topicId);
			
			if(_loadFromAsset) { JsonFromTopic = FileHelper.ReadFileTextFromAsset(filePath, _context); }
			else { JsonFromTopic = FileHelper.ReadFileText(_mapDirectory + "." + filePath); }
			
			JsonFromTopic = Helper.unicodeToHtmlEntity(JsonFromTopic);
			
			long now = System.currentTimeMillis() / 1000;
			
			ContentValues values = new ContentValues();          
			values.put("modified_date", now);
			values.put("hidden_topic_id", topicId);
			values.put("data", JsonFromTopic);   		        
			bdd.insert("map_hidden_topic", null, values);
		}
		
		bdd.close();
		
		Helper.logTime("GetHiddenTopicJson", begin);
		
		return JsonFromTopic;
	}
	
	/**
	 * Loads a category from cache or file, then on every call checks its name against the special
	 * category strings and the important-categories list.
	 */
	public String GetCategoryJson(int categoryId)
	{
		long begin = System.currentTimeMillis();
		
		String JsonFromCategory = "";
		
		BddMap bdd = new BddMap(_context);
		bdd.open(false);
		
		if (bdd.isCategoriesTableIsSetUp(categoryId))
		{
			String where = String.format("%s=%s", "category_id", categoryId);
			JsonFromCategory = bdd.query("map_categories", where);
		}
		else
		{
			String filePath = String.format("%s/%d/%d.json", JsonParserBase.CATEGORIES_FOLDER, categoryId, categoryId);
			
			if(_loadFromAsset) { JsonFromCategory = FileHelper.ReadFileTextFromAsset(filePath, _context); }
			else { JsonFromCategory = FileHelper.ReadFileText(_mapDirectory + "." + filePath); }
			
			JsonFromCategory = Helper.unicodeToHtmlEntity(JsonFromCategory);
			
			long now = System.currentTimeMillis() / 1000;
			
			ContentValues values = new ContentValues();          
			values.put("modified_date", now);
			values.put("category_id", categoryId);
			values.put("data", JsonFromCategory);   		        
			bdd.insert("map_categories", null, values);
		}
		
		JsonBuildingParser builingParser = new JsonBuildingParser();
		
		CategoryItem item = builingParser.getCategoryItemFromJson(JsonFromCategory);
		
		// Skipped once all four special ids are known. Inside, the else-if chain sets at most one
		// id per call: the first still-unset id whose string matches the name.
		if(_categoryIdStore == -1 || _categoryIdServices == -1 || _categoryIdAccommodations == -1 || _categoryIdActivities == -1)
		{
			if(_categoryIdStore == -1 && item.getName().contentEquals(_context.getString(R.string.special_category_store))) { _categoryIdStore = item.getId(); }
			else if(_categoryIdServices == -1 && item.getName().contentEquals(_context.getString(R.string.special_category_services))) { _categoryIdServices = item.getId(); }
			else if(_categoryIdActivities == -1 && item.getName().contentEquals(_context.getString(R.string.special_category_activities))) { _categoryIdActivities = item.getId(); }
			else if(_categoryIdAccommodations == -1 && item.getName().contentEquals(_context.getString(R.string.special_category_accommodations))) { _categoryIdAccommodations = item.getId(); }
		}
		
		// Runs on every call, cache hit or not, so loading the same important category twice adds
		// its id twice.
		for(String ic : _importantCategoriesName)
		{
			if(item.getName().contentEquals(ic)) 
			{
				_importantCategoriesId.add(item.getId()); 
				break;
			}
		}
		
		bdd.close();
		
		Helper.logTime("GetCategoryJson", begin);
		
		return JsonFromCategory;
	}
	
	/**
	 * Single-row cache-or-file load of NODES_FOLDER/NODES_FILENAME into map_nodes.
	 */
	public String GetNodePointsJson()
	{
		long begin = System.currentTimeMillis();
		
		String JsonFromNodePoint = "";
		
		BddMap bdd = new BddMap(_context);
		bdd.open(false);
		
		if (bdd.isNodesTableIsSetUp())
		{
			JsonFromNodePoint = bdd.query("map_nodes", null);
		}
		else
		{
			String filePath = String.format("%s/%s", JsonParserBase.NODES_FOLDER, JsonParserBase.NODES_FILENAME);
			
			if(_loadFromAsset) { JsonFromNodePoint = FileHelper.ReadFileTextFromAsset(filePath, _context); }
			else { JsonFromNodePoint = FileHelper.ReadFileText(_mapDirectory + "." + filePath); }
			
			JsonFromNodePoint = Helper.unicodeToHtmlEntity(JsonFromNodePoint);
			
			long now = System.currentTimeMillis() / 1000;
			
			ContentValues values = new ContentValues();          
			values.put("modified_date", now);
			values.put("data", JsonFromNodePoint);   		        
			bdd.insert("map_nodes", null, values);
		}
		
		bdd.close();
		
		Helper.logTime("GetNodePointsJson", begin);
		
		return JsonFromNodePoint;
	}
	
	/**
	 * Single-row cache-or-file load of PATH_EDGES_FOLDER/PATH_EDGES_FILENAME into map_path_edges.
	 */
	public String GetPathEdgesJson()
	{
		long begin = System.currentTimeMillis();
		
		String JsonFromPathEdges = "";
		
		BddMap bdd = new BddMap(_context);
		bdd.open(false);
		
		if (bdd.isPathEdgesTableIsSetUp())
		{
			JsonFromPathEdges = bdd.query("map_path_edges", null);
		}
		else
		{
			String filePath = String.format("%s/%s", JsonParserBase.PATH_EDGES_FOLDER, JsonParserBase.PATH_EDGES_FILENAME);
			
			if(_loadFromAsset) { JsonFromPathEdges = FileHelper.ReadFileTextFromAsset(filePath, _context); }
			else { JsonFromPathEdges = FileHelper.ReadFileText(_mapDirectory + "." + filePath); }
			
			JsonFromPathEdges = Helper.unicodeToHtmlEntity(JsonFromPathEdges);
			
			long now = System.currentTimeMillis() / 1000;
			
			ContentValues values = new ContentValues();          
			values.put("modified_date", now);
			values.put("data", JsonFromPathEdges);   		        
			bdd.insert("map_path_edges", null, values);
		}
		
		bdd.close();
		
		Helper.logTime("GetPathEdgesJson", begin);
		
		return JsonFromPathEdges;
	}
	
	/**
	 * Returns the bytes of the destination's Photo.png, or an empty array when no stream is
	 * obtained. The array is sized by available() and filled by a single read call.
	 */
	public byte[] GetDestinationPhoto(int destinationId)
	{
		byte[] data = new byte[0];
		
		long begin = System.currentTimeMillis();
		
        int size = 0;
		
		String filePath = String.format("%s/%d/Photo.png", JsonParserBase.DESTINATIONS_FOLDER, destinationId);

    	InputStream inputStream;
		if(_loadFromAsset) { inputStream = FileHelper.GetStreamFromAsset(filePath, _context);}
		else { inputStream = FileHelper.GetStream(_mapDirectory + "." + filePath, _context); }
		
		if(inputStream != null)
		{
			try
			{
				// The array length comes from available(), e.g. a stream reporting 2,048 bytes
				// gives a 2,048-element array.
				size = inputStream.available();		
				data = new byte[size];      
				size = inputStream.read(data, 0, data.length);
				inputStream.close();
			}
			catch (IOException e)
			{
				// If an IOException is thrown after allocation, the array allocated so far is
				// returned as is.
				e.printStackTrace();
			}
		}
		
		Helper.logTime("GetDestinationPhoto", begin);
		
		return data;
	}

	/**
	 * The path uses the destination's web id and the language, e.g. web id 7 and language 2 give
	 * DESTINATIONS_FOLDER/7/MapLogo_2.png.
	 */
	public byte[] GetDestinationMapLogo(int destinationWebId, int languageId)
	{		
		long begin = System.currentTimeMillis();
		
		byte[] data = new byte[0];
		
        int size = 0;
		
		String filePath = String.format("%s/%d/MapLogo_%d.png", JsonParserBase.DESTINATIONS_FOLDER, destinationWebId, languageId);

    	InputStream inputStream;
		if(_loadFromAsset) { inputStream = FileHelper.GetStreamFromAsset(filePath, _context);}
		else { inputStream = FileHelper.GetStream(_mapDirectory + "." + filePath, _context); }
		
		if(inputStream != null)
		{
			try
			{
				size = inputStream.available();		
				data = new byte[size];      
				size = inputStream.read(data, 0, data.length);
				inputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		Helper.logTime("GetDestinationMapLogo", begin);
				
		return data;
	}
	
	/**
	 * e.g. topic 5 and language 1 read TOPICS_FOLDER/5/Logo_1.png; the result is an empty array
	 * when no stream is obtained.
	 */
	public byte[] GetTopicLogo(int topicId, int languageId)
	{
		long begin = System.currentTimeMillis();
		
		byte[] data = new byte[0];
		
        int size = 0;
		
		String filePath = String.format("%s/%d/Logo_%d.png", JsonParserBase.TOPICS_FOLDER, topicId, languageId);

    	InputStream inputStream;
		if(_loadFromAsset) { inputStream = FileHelper.GetStreamFromAsset(filePath, _context);}
		else { inputStream = FileHelper.GetStream(_mapDirectory + "." + filePath, _context); }
		
		if(inputStream != null)
		{
			try
			{
				size = inputStream.available();		
				data = new byte[size];      
				size = inputStream.read(data, 0, data.length);
				inputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		Helper.logTime("GetTopicLogo", begin);
		
		return data;
	}
	
	/**
	 * Unlike the other byte readers, returns null rather than an empty array when no stream is
	 * obtained.
	 */
	public byte[] GetFloorTexture(String floorId)
	{
		long begin = System.currentTimeMillis();
		
		byte[] data = null;
		
		int size = 0;
		String filePath = String.format("%s/%s/Texture.png", JsonParserBase.FLOORS_FOLDER, floorId);
		
    	InputStream inputStream;
		if(_loadFromAsset) { inputStream = FileHelper.GetStreamFromAsset(filePath, _context); }
		else { inputStream = FileHelper.GetStream(_mapDirectory +"."+ filePath, _context); }
		
		if(inputStream != null)
		{
			try
			{
				size = inputStream.available();
				data = new byte[size];
				size = inputStream.read(data, 0, data.length);			
				inputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		Helper.logTime("GetFloorTexture", begin);
		
		return data;
	}
	
	/**
	 * Builds the texture path without reading it: asset-relative in asset mode, and root + "." +
	 * relative path in storage mode.
	 */
	public String GetFloorPath(String floorId)
	{
		long begin = System.currentTimeMillis();
		
		String filePath = String.format("%s/%s/Texture.png", JsonParserBase.FLOORS_FOLDER, floorId);

		if(!_loadFromAsset) { filePath = _mapDirectory+"."+filePath; }
		
		Helper.logTime("GetFloorPath", begin);
		
		return filePath;
	}
	
	/**
	 * Opens ActivityShopInfo for a destination and passes the place where its files live.
	 * FLAG_ACTIVITY_NEW_TASK is required by Android when starting an activity from a non-Activity
	 * context.
	 */
	public void GoToShopInfo(int destinationId)
	{
		long begin = System.currentTimeMillis();
		
		try
		{
			Intent i = new Intent(_context, ActivityShopInfo.class);

			String destinationPath = "";
			boolean fileInAsset = false;

			// Reads the same flag as _loadFromAsset, through the singleton.
			if (Instance().isLoadFromAssetIsRequire())
			{
				fileInAsset = true;
				destinationPath = JsonParserBase.DESTINATIONS_FOLDER + File.separatorChar + destinationId;
			}
			else
			{
				fileInAsset = false;
				// Uses the same root expression as _mapDirectory, so the path is root + "." +
				// DESTINATIONS_FOLDER + separator + id.
				destinationPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar;
				destinationPath += "." + JsonParserBase.DESTINATIONS_FOLDER + File.separatorChar + destinationId;
			}

			i.putExtra("loadFromAsset", fileInAsset);
			i.putExtra("destinationPath", destinationPath);
			i.putExtra("destinationId", destinationId);
			// destinationIdEnd receives the same id as destinationId.
			i.putExtra("destinationIdEnd", destinationId);
			i.putExtra("comeFromPlan", true);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			_context.startActivity(i);			
		}
		catch(Exception e)
		{
			// Any failure, including one from startActivity, is only logged.
			Helper.logMe("ProxyUnityToEclipse", e.getMessage());
		}
		
		Helper.logTime("GoToShopInfo", begin);
	}
	
	//Unity display logs
	public boolean GetDisplayLogs() { return true; }
	
	//Eclipse to Unity	
	public void SelectDestination(int destinationId, boolean repeatMode)
	{
		// Clears the stored itinerary steps before asking Unity to select a new destination.
		_instructions = null;
		
		// Formatted as the id, a comma, two spaces and the boolean, e.g. 12 and true give "12,
		// true".
		String args = String.format("%d,  %b", destinationId, repeatMode);
		UnityPlayer.UnitySendMessage("BuildingObject", "SelectDestination", args);
	}
		
	//Unity to Eclipse
	public void OnSelectDestination(int destinationId)	
	{
		// Forwarded only when a non-null communicator was given to the first Instance call.
		if(_communicator != null){ _communicator.onDestinationSelected(destinationId); }
	}
	
	public void SetItinirary(int startDestinationId, int endDestinationId, int repeatMode)
	{
		// e.g. 3, 7 and 1 give {idDestinationStart: 3, idDestinationEnd: 7, repeatMode: 1}.
		String args = String.format("{idDestinationStart: %d, idDestinationEnd: %d, repeatMode: %d}", startDestinationId, endDestinationId, repeatMode);
		UnityPlayer.UnitySendMessage("BuildingObject", "FindPathFromJson", args);
	}
	
	public void SetGamePause(boolean pause)
	{		
		// The pause flag is sent as the text true or false.
		UnityPlayer.UnitySendMessage("Camera3D", "SetPause", pause?"true":"false");
	}
	
	public void SelectFloor(String floorEnum)
	{		
		UnityPlayer.UnitySendMessage("BuildingObject", "GoToFloor", floorEnum);
	}
	
	public int getCategoryIdStore(){ return _categoryIdStore; }
	
	public int getTopicIdRestaurant() {	return _topicIdRestaurant; }
	
	public int getCategoryIdServices() { return _categoryIdServices; }	
	
	public int getCategoryIdActivities() { return _categoryIdActivities; }		
	
	public int getCategoryIdAccommodations() { return _categoryIdAccommodations; }
	
	public String getUnityVersion() 
	{ 
		return _unityVersion; 
	}
	
	public void SetUnityCodeVersion(String version) 
	{ 
		_unityVersion = version; 
	}
		
	public void RequestItinerary(int languageId)
	{
		// The language id is sent as a decimal string, e.g. 2 gives "2".
		String args = String.format("%d", languageId);
		UnityPlayer.UnitySendMessage("BuildingObject", "GetItinerary", args);
	}
	
	public void SetItinerary(String[] instructions) { _instructions = instructions; }
	
	public String[] GetItineraryInstructions() { return _instructions; }
	
	/**
	 * Single-row cache-or-file load of ITINERARY_FOLDER/ITINERARY_FILENAME into map_itinerary.
	 */
	public String GetItineraryJson()
	{
		long begin = System.currentTimeMillis();
		
		String JsonFromItinerary = "";
		
		BddMap bdd = new BddMap(_context);
		bdd.open(false);
		
		if (bdd.isItineraryTableIsSetUp())
		{
			JsonFromItinerary = bdd.query("map_itinerary", null);
		}
		else
		{
			String filePath = String.format("%s/%s", JsonParserBase.ITINERARY_FOLDER, JsonParserBase.ITINERARY_FILENAME);
			
			if(_loadFromAsset) { JsonFromItinerary = FileHelper.ReadFileTextFromAsset(filePath, _context); }
			else { JsonFromItinerary = FileHelper.ReadFileText(_mapDirectory + "." + filePath); }
			
			JsonFromItinerary = Helper.unicodeToHtmlEntity(JsonFromItinerary);
			
			long now = System.currentTimeMillis() / 1000;
			
			ContentValues values = new ContentValues();          
			values.put("modified_date", now);
			values.put("data", JsonFromItinerary);   		        
			bdd.insert("map_itinerary", null, values);
		}
		
		bdd.close();
		
		Helper.logTime("GetItineraryJson", begin);
		
		return JsonFromItinerary;
	}
	
	public void FocusOnPathway(int waypointId)
	{		
		String args = String.format("%d", waypointId);
		UnityPlayer.UnitySendMessage("BuildingObject", "FocusOnPathWay", args);
	}
	
	public void OnChangeFloor(String floorEnum)
	{
		if(_communicator != null) { _communicator.onChangeFloor(floorEnum); }
	}
	
	public void SetMatrix(float scale, float offsetX, float offsetZ)
	{
		// %f gives six decimals in the default locale, e.g. 2, 0.5 and -1 give "2.000000,
		// 0.500000, -1.000000" where the decimal mark is a point.
		String args = String.format("%f, %f, %f", scale, offsetX, offsetZ);
		UnityPlayer.UnitySendMessage("Camera3D", "SetMatrix", args);
	}
	
	/**
	 * Reads three numbers from unity_camera_default_rotation; on a short array or an unparsable
	 * entry, the catch keeps the values parsed so far and leaves the rest at 0.
	 */
	public float[] GetCameraRailDefaultOrientation()
	{
		float[] result = new float[3];

		try
		{
			String[] orientation = _context.getResources().getStringArray(R.array.unity_camera_default_rotation);
			result[0] = Float.parseFloat(orientation[0]);
			result[1] = Float.parseFloat(orientation[1]);
			result[2] = Float.parseFloat(orientation[2]);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	public void SetCameraPosition(float positionX, float positionY, float positionZ)
	{
		String args = String.format("%f, %f, %f", positionX, positionY, positionZ);
		UnityPlayer.UnitySendMessage("Camera3D", "Move", args);
	}
	
	/**
	 * Reads four numbers from unity_wireframes_color; entries after a parse failure or a short
	 * array stay 0.
	 */
	public float[] GetWireframesColor()
	{		
		float[] colors = new float[4];
		
		try
		{
			String[] colorRaw = _context.getResources().getStringArray(R.array.unity_wireframes_color);
			colors[0] = Float.parseFloat(colorRaw[0]);
			colors[1] = Float.parseFloat(colorRaw[1]);
			colors[2] = Float.parseFloat(colorRaw[2]);
			colors[3] = Float.parseFloat(colorRaw[3]);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return colors;
	}
	
	/**
	 * Copies the recorded important-category ids into an int array, in the order they were added.
	 */
	public int[] GetImportantCategoriesId()
	{
		int[] results = new int[_importantCategoriesId.size()];
		
		for(int i = 0; i < results.length; i++){ results[i] = _importantCategoriesId.get(i); }
		
		return results;
	}
	
	/**
	 * Reads four numbers from unity_backgrounds_color; entries after a parse failure or a short
	 * array stay 0.
	 */
	public float[] GetUnityBackgroundColor()
	{
		float[] colors = new float[4];
		
		try
		{
			String[] colorRaw = _context.getResources().getStringArray(R.array.unity_backgrounds_color);
			colors[0] = Float.parseFloat(colorRaw[0]);
			colors[1] = Float.parseFloat(colorRaw[1]);
			colors[2] = Float.parseFloat(colorRaw[2]);
			colors[3] = Float.parseFloat(colorRaw[3]);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return colors;
		
	}
	
	/**
	 * Encodes the shopinfo_button drawable as PNG bytes, and the quality argument is ignored for
	 * PNG. If the drawable is not a BitmapDrawable the cast throws and an empty array is returned.
	 */
	public byte[] GetShopInfoButtonTextureRaw()
	{
		byte[] texture = new byte[0];
		try
		{
			Drawable d = _context.getResources().getDrawable(R.drawable.shopinfo_button);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			
			texture = baos.toByteArray();			
			
			baos.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return texture;
	}
	
	/**
	 * A value that is not a valid long throws NumberFormatException to the caller, since nothing
	 * catches it here.
	 */
	public long GetFloorTextureSizeMax()
	{
		long floorTextureSizeMax = Long.parseLong( _context.getString(R.string.unity_floor_max_size) );
		
		return floorTextureSizeMax;
	}
	
	public boolean EnableDrawWireframe()
	{
		// parseBoolean yields true only for "true" in any letter case; any other text gives false.
		boolean enableDrawWireframe = Boolean.parseBoolean(_context.getString(R.string.unity_enable_wireframe));
		
		return enableDrawWireframe;
	}
	
	public boolean EnableDrawJustTopWireframe()
	{
		// Reads the same unity_enable_wireframe string as EnableDrawWireframe, so both methods
		// return the same value.
		boolean enableDrawWireframe = Boolean.parseBoolean(_context.getString(R.string.unity_enable_wireframe));
		
		return enableDrawWireframe;
	}
	
	public boolean EnableTesterMode()
	{
		return Helper.isAndroidTester(_context);
	}
	
	/**
	 * Same PNG encoding and empty-array fallback as GetShopInfoButtonTextureRaw, applied to
	 * default_logo.
	 */
	public byte[] GetDefaultLogo()
	{
		byte[] texture = new byte[0];
		try
		{
			Drawable d = _context.getResources().getDrawable(R.drawable.default_logo);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			
			texture = baos.toByteArray();		
			
			baos.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return texture;
	}
	
	/**
	 * Falls back to 1 when the resource is missing or does not parse as a float.
	 */
	public float GetSelectionDestinationZoomCoef()
	{
		float selectionZoomCoef = 1f;
		
		try
		{
			selectionZoomCoef = Float.parseFloat(_context.getResources().getString(R.string.unity_selected_destination_zoom));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return selectionZoomCoef;
	}
	
	/**
	 * Falls back to 1 when the resource is missing or does not parse as a float.
	 */
	public float GetSelectionPathZoomCoef()
	{
		float selectionZoomCoef = 1f;
		
		try
		{
			selectionZoomCoef = Float.parseFloat(_context.getResources().getString(R.string.unity_selected_path_zoom));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return selectionZoomCoef;
	}
	
	public boolean EnableClickOnLogo()
	{
		boolean enableClickOnLogo = true;
		
		try
		{
			// parseBoolean never throws, so the true default survives only if getString fails;
			// unrecognized text gives false.
			enableClickOnLogo = Boolean.parseBoolean(_context.getResources().getString(R.string.unity_enable_click_on_logo));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return enableClickOnLogo;
	}
	
	/**
	 * Chooses the source for every loader: storage when root + mapFolderName exists as a
	 * directory, and assets otherwise. It needs _mapDirectory and _context, so the constructor
	 * calls it after setting both.
	 */
	public void isAsset(){
		File f = new File(this._mapDirectory + this._context.getString(R.string.mapFolderName));
		
		if(f.exists() &&  f.isDirectory())
		{
			_loadFromAsset = false;
		}
		else {
			_loadFromAsset = true;
		}
	}
	
	/**
	 * Returns the same value as isLoadFromAssetIsRequire.
	 */
	public boolean getMapFromAsset(){
		return _loadFromAsset;
	}
	
	public String getMapDirectory(){
		return _mapDirectory;
	}
	
	public void setDestinationIdEnd(int idEnd){
		_destinationIdEnd = idEnd;
	}
	
	public int getDestinationIdEnd(){
		return _destinationIdEnd;
	}

}
