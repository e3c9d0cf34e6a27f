package com.dorbevia.sollavo.data;

import com.dorbevia.sollavo.misc.Helper;
import com.dorbevia.sollavo.misc.Setting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic class to parse json file.
 */
public abstract class JsonParserBase {
	
	// Filenames
	public static String jsonFilename = "/building.json";

    /**
     * These hold relative paths until Init prefixes them with the map data folder.
     */
    public static String DESTINATIONS_FOLDER = "/Destinations";
    public static String CATEGORIES_FOLDER = "/Categories";
    public static String FLOORS_FOLDER = "/Floors";
    public static String HIDDEN_TOPICS_FOLDER = "/HiddenTopics";
    public static String TOPICS_FOLDER = "/Topics";
    public static String NODES_FOLDER = "/Nodes";
    public static String PATH_EDGES_FOLDER = "/PathEdges";
    public static String ITINERARY_FOLDER = "/Itinerary";

    public static final String NODES_FILENAME = "nodes.json";
    public static final String PATH_EDGES_FILENAME = "pathedges.json";
    public static final String ITINERARY_FILENAME = "itinerary.json";

    private static boolean _isInitilized = false;

	/**
	 * Use to get access to all data
	 */
	private static JSONObject jsonObj = null;
	
	/**
	 * Current language
	 */
	private int _langId; 

    /**
     * Prefixes every path only once. Later calls, even with another folder, change nothing, so
     * Init must run before any path is read.
     */
    public static void Init(String mapdataFolderName) {
        if(!_isInitilized) {
            // Build complete path
            jsonFilename = mapdataFolderName + jsonFilename;
            DESTINATIONS_FOLDER = mapdataFolderName + DESTINATIONS_FOLDER;
            CATEGORIES_FOLDER = mapdataFolderName + CATEGORIES_FOLDER;
            FLOORS_FOLDER = mapdataFolderName + FLOORS_FOLDER;
            HIDDEN_TOPICS_FOLDER = mapdataFolderName + HIDDEN_TOPICS_FOLDER;
            TOPICS_FOLDER = mapdataFolderName + TOPICS_FOLDER;
            NODES_FOLDER = mapdataFolderName + NODES_FOLDER;
            PATH_EDGES_FOLDER = mapdataFolderName + PATH_EDGES_FOLDER;
            ITINERARY_FOLDER = mapdataFolderName + ITINERARY_FOLDER;

            _isInitilized = true;
        }
    }

	/**
	 * Constructor
	 * @param jsonStream
	 * @throws IOException 
	 * @throws JSONException 
	 */
	public JsonParserBase(InputStream jsonStream) throws IOException, JSONException{
		String jsonData = "";

		if (jsonStream != null) {

			// The stream is read in 8192-byte chunks until its end, whatever available() reports,
			// and the bytes are decoded once, with the platform default charset, so a character
			// split between two chunks stays whole.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int nbRead = 0;
			byte[] data = new byte[8192];
			while((nbRead = jsonStream.read(data)) != -1) {
				bytes.write(data, 0, nbRead);
			}
			jsonData = bytes.toString();
		
			// close stream
			jsonStream.close();
			
			try {
				// jsonObj is static, so each new parser replaces the object returned by every
				// existing instance.
				jsonObj = new JSONObject(jsonData);
                Helper.logMe("Debug", "###JSON loaded!###");
			}
			catch (JSONException e) {
				e.printStackTrace();
				// Rethrown as a new JSONException whose message starts with "Parse error: ".
				throw new JSONException("Parse error: " + e.getMessage());
			}
		}
		else {
			// A null stream gives an empty object instead of an error.
			jsonObj = new JSONObject();
		}
		
		// Keep current LANG
		_langId = Setting.getInstance().getLangId();
	}
	
	
	/**
	 * @return  the jsonObject
	 */
	public JSONObject getJsonObject(){
		return jsonObj;
	}
		
	/**
	 * @return the jsonData (raw)
	 */
	public String getRaw() {
		return jsonObj.toString();
	}
	
	
	/**
	 * Get the language id
	 * @return
	 */
	public int getLangId(){
		return _langId;
	}
}
