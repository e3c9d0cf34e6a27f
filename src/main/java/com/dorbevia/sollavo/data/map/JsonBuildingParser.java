package com.dorbevia.sollavo.data.map;

import com.dorbevia.sollavo.misc.Setting;
import com.dorbevia.sollavo.model.CategoryItem;
import com.dorbevia.sollavo.model.DestinationLightItem;
import com.dorbevia.sollavo.model.FloorItem;
import com.dorbevia.sollavo.model.TopicItem;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses building, destination, topic and category JSON. Translations are chosen by array index
 * using the language id, not by a lookup key.
 */
public class JsonBuildingParser
{

  public static final String KEY_DESTINATIONS = "Destinations";
  
  public static final String KEY_FLOORS = "Floors";
  public static final String KEY_CATEGORIESID  = "CategoriesId";
  public static final String KEY_TOPICSID = "TopicsId";
  public static final String KEY_KIOSKS = "Kiosks";
  /**
   * Holds the same value as KEY_TOPICSID, and DESTINATIONS equals KEY_DESTINATIONS, so either name
   * selects the same data.
   */
  public static final String TOPICS = "TopicsId";
  public static final String DESTINATIONS = "Destinations";//Contains the id of all the destinations on the building
  public static final String KEY_HIDDENTOPICSID = "HiddenTopicsId";
  public static final String HIDDEN_TOPICS = "HiddenTopics";


/**
 * Read once when the parser is created, so a language change made afterwards is not seen by
 * methods using _langId. getFloorItems reads the setting again on each call. The value must be
 * within the length of every Translations array.
 */
private int _langId = Setting.getInstance().getLangId();

  /**
   * Gets the definition of a destination from its json string
   * @param destiantionJson The json string corresponding to the destination description
   * @return The destination item filled with the information of the json string. Null if something going wrong during the parsing
   */
  public DestinationLightItem getDestiantionItemFromJson(String destiantionJson)
  {
    DestinationLightItem item = null;

    try
    {
      JSONObject json = new JSONObject(destiantionJson);
      
      String name = json.getJSONObject("TextResource").getString("Name").trim();
      // A missing key or an out-of-range translation index throws, and the whole item becomes
      // null.
      String firstTranslation = json.getJSONObject("TextResource").getJSONArray("Translations").getJSONObject(_langId).getString("Text").trim();
      String description = json.getJSONObject("Description").getJSONArray("Translations").getJSONObject(_langId).getString("Text").trim();
      Integer id = json.getInt("Id");

      // Topics and Categories stay null when they are absent, JSON null, or empty. An empty array
      // never produces a zero-length int array.
      int[] topics = null;
      if (!json.isNull("Topics"))
      {
        JSONArray topicsArr = json.getJSONArray("Topics");
        if (topicsArr != null && topicsArr.length() > 0)
        {
          topics = new int[topicsArr.length()];
          for (int i = 0; i < topics.length; i++)
          {
            topics[i] = topicsArr.getInt(i);
          }
        }
      }
      int[] categories = null;
      if (!json.isNull("Categories"))
      {
        JSONArray categoriesArr = json.getJSONArray("Categories");
        if (categoriesArr != null && categoriesArr.length() > 0)
        {
          categories = new int[categoriesArr.length()];
          for (int i = 0; i < categories.length; i++)
          {
            categories[i] = categoriesArr.getInt(i);
          }
        }
      }

      item = new DestinationLightItem(id, name, firstTranslation, description, true, topics, categories);
      
    }
    catch (JSONException e)
    {
      item = null;
      e.printStackTrace();
    }
    catch (Exception e)
    {
      item = null;
      e.printStackTrace();
    }

    return item;
  }

  /**
   * Gets the definition of a topic from its json string
   * @param topicJson The json string corresponding to the topic description
   * @return The topic item filled with the information of the json string. Null if something going wrong during the parsing
   */
  public TopicItem getTopicItemFromJson(String topicJson)
  {
    TopicItem item = null;

    try
    {
      JSONObject json = new JSONObject(topicJson);
      
      String name = json.getJSONObject("TextResource").getString("Name").trim();
      String firstTranslation = json.getJSONObject("TextResource").getJSONArray("Translations").getJSONObject(_langId).getString("Text").trim();
      Integer id = json.getInt("Id");

      item = new TopicItem(id, name, firstTranslation);
      
    }
    catch (JSONException e)
    {
      item = null;
      e.printStackTrace();
    }
    catch (Exception e)
    {
      item = null;
      e.printStackTrace();
    }

    return item;
  }
  
  /**
   * Creates the list of the floors of a building
   * @param buildingJson The json string describing the building
   * @return the list of the floors of the building
   */
  public ArrayList<FloorItem> getFloorItems(String buildingJson)
  {
    ArrayList<FloorItem> floorList = new ArrayList<FloorItem>();
    
    // Any failure stops parsing and is printed, but floors added before it are still returned.
    // For example, a bad third entry yields a list of two.
    try
    {
      JSONObject json = new JSONObject(buildingJson);
      JSONArray arr = json.getJSONArray(JsonBuildingParser.KEY_FLOORS);
      
      for (int i = 0; i < arr.length(); ++i)
      {
        String name = arr.getJSONObject(i).getJSONObject("TextResource").getString("Name");
        String firstTranslation = arr.getJSONObject(i).getJSONObject("TextResource").getJSONArray("Translations").getJSONObject(Setting.getInstance().getLangId()).getString("Text");
        
        // The floor id is its position in the Floors array, not a value taken from the JSON.
        FloorItem floor = new FloorItem(i, name, firstTranslation);
        floorList.add(floor);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    return floorList;
  }
  
  /**
   * Gets the definition of a category from its json string
   * @param categoryJson The json string corresponding to the category description
   * @return The category item filled with the information of the json string. Null if something going wrong during the parsing
   */
  public CategoryItem getCategoryItemFromJson(String categoryJson)
  {
    CategoryItem item = null;

    try
    {
      JSONObject json = new JSONObject(categoryJson);
      
      String name = json.getJSONObject("TextResource").getString("Name").trim();
      String firstTranslation = json.getJSONObject("TextResource").getJSONArray("Translations").getJSONObject(_langId).getString("Text").trim();
      Integer id = json.getInt("Id");

      item = new CategoryItem(id, name, firstTranslation);
      
    }
    catch (JSONException e)
    {
      item = null;
      e.printStackTrace();
    }
    catch (Exception e)
    {
      item = null;
      e.printStackTrace();
    }

    return item;
  }
  
  /**
   * The key should be one of the KEY_ constants. An unknown key, or JSON that cannot be read,
   * gives an empty list. A known key whose array is missing also gives an empty list, because the
   * list is stored before the array is read.
   */
  public ArrayList<String> getElementsIdForSpecificItem(String json, String key)
  {
    Hashtable<String, ArrayList<String>> idList = getElementsId(json, key);
    
    ArrayList<String> result = null;

    if (idList.size() > 0)
    {
      result = idList.get(key);
    }
    else
    {
      result = new ArrayList<String>();
    }

    return result;
  }
  
  
  /**
   * Parse the json string describing a building and gives the list of the id corresponding to a specific key
   * @param jsonBuilding The json string describing the building
   * @param key the key corresponding to the ids we want
   * @return a list of ids stored in a hashtable
   * <br>If the key is null all the id will be stored in the hash table
   */
  public Hashtable<String, ArrayList<String>> getElementsId(String jsonBuilding, String key)
  {
    // Each list is put in the table before its array is read, so a missing array leaves an empty
    // list under that key. With a null key the sections run in the order below, and the first
    // failure stops the rest, so later keys are absent.
    Hashtable<String, ArrayList<String>> hashtable = new Hashtable<String, ArrayList<String>>();
    
    try
    {
      JSONObject json = new JSONObject(jsonBuilding);
      
      if(key == null || key.contentEquals(KEY_CATEGORIESID))
      {
        hashtable.put(KEY_CATEGORIESID, new ArrayList<String>());
        JSONArray arr = json.getJSONArray(KEY_CATEGORIESID);
        for (int i = 0; i < arr.length(); ++i)
        {
          hashtable.get(KEY_CATEGORIESID).add(arr.getString(i));
        }
      }
      
      if(key == null || key.contentEquals(KEY_TOPICSID))
      {
        hashtable.put(KEY_TOPICSID, new ArrayList<String>());
        JSONArray arr = json.getJSONArray(KEY_TOPICSID);
        for (int i = 0; i < arr.length(); ++i)
        {
          hashtable.get(KEY_TOPICSID).add(arr.getString(i));
        }
      }
      
      if(key == null || key.contentEquals(KEY_HIDDENTOPICSID))
      {
        hashtable.put(KEY_HIDDENTOPICSID, new ArrayList<String>());
        JSONArray arr = json.getJSONArray(KEY_HIDDENTOPICSID);
        for (int i = 0; i < arr.length(); ++i)
        {
          hashtable.get(KEY_HIDDENTOPICSID).add(arr.getString(i));
        }
      }
      
      if(key == null || key.contentEquals(KEY_DESTINATIONS))
      {
        hashtable.put(KEY_DESTINATIONS, new ArrayList<String>());
        JSONArray arr = json.getJSONArray(KEY_DESTINATIONS);
        for (int i = 0; i < arr.length(); ++i)
        {
          // Destination and kiosk entries are objects, and their id is found at Value.Id.
          String id = arr.getJSONObject(i).getJSONObject("Value").getString("Id");
          hashtable.get(KEY_DESTINATIONS).add(id);
        }
      }
      
      if(key == null || key.contentEquals(KEY_FLOORS))
      {
        hashtable.put(KEY_FLOORS, new ArrayList<String>());
        JSONArray arr = json.getJSONArray(KEY_FLOORS);
        for (int i = 0; i < arr.length(); ++i)
        {
          // Floors carry no id here, so each floor's Name is stored in its place.
          String id = arr.getJSONObject(i).getJSONObject("TextResource").getString("Name");
          hashtable.get(KEY_FLOORS).add(id);
        }
      }
      if(key == null || key.contentEquals(KEY_KIOSKS))
      {
        hashtable.put(KEY_KIOSKS, new ArrayList<String>());
        JSONArray arr = json.getJSONArray(KEY_KIOSKS);
        for (int i = 0; i < arr.length(); ++i)
        {
          String id = arr.getJSONObject(i).getJSONObject("Value").getString("Id");
          hashtable.get(KEY_KIOSKS).add(id);
        }
      }
      
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    
    return hashtable;
  }
}
