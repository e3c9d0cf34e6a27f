/*
 * Reads version numbers from a version JSON: getVersion takes an update-date long from the first
 * element of the "shops-version" array, and getFilesVersion pulls numeric stamps out of the two
 * file URLs under "files". On each failure path the affected value is left at 0 instead of an
 * exception reaching the caller, so 0 is what a caller sees when a value could not be read.
 */
package com.dorbevia.sollavo.data.sollavo_flux;

import com.dorbevia.sollavo.data.JsonParserBase;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonShopsVersionParser extends JsonParserBase {

	/**
	 * Le nom du noeud racine
	 */
	private static final String ROOT_NODE_NAME = "shops-version";
	
	/**
	 * Le nom de l'objet qui contient le champ "version"
	 */
	private static final String OBJECT_NAME = "shop-version";
	
	/**
	 * Le nom du champ contenant la version du json
	 */
	private static final String FIELD_NAME = "shop_updatedate";
	
	/**
	 * Nom du noeud contenant les infos sur les fichiers
	 */
	private static final String ROOT_NODE_FILES_NAME = "files";
	

	
	private static final String ROOT_NODE_FILES_DB_NAME = "content-db";
	
	private static final String ROOT_NODE_FILES_MAP_NAME = "json_map";
	
	public JsonShopsVersionParser(InputStream is) throws IOException, JSONException {
		super(is);
	}
	
	public long getVersion(){
		long version = 0;
		try {
			JSONArray array = super
					.getJsonObject()
					.getJSONArray(ROOT_NODE_NAME);
			JSONObject object = null;
			// The inner object may be keyed "shop-version" or "shops-version"; the first is tried
			// and the second used otherwise, and an element with neither throws and leaves the
			// version at 0.
			if(array.getJSONObject(0).has(OBJECT_NAME)){
				object = array
						.getJSONObject(0)
						.getJSONObject(OBJECT_NAME);
			} else {
				object = array
						.getJSONObject(0)
						.getJSONObject(ROOT_NODE_NAME);
			}
			version = object.getLong(FIELD_NAME);
					
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return version;
	}
	
	public long[] getFilesVersion(){
		// Index 0 holds the content-db stamp and index 1 the json_map stamp; if reading the second
		// URL fails, the first stays set and the second stays 0.
		long[] versions = new long[2];
		try {
			JSONObject files = super
					.getJsonObject()
					.getJSONObject(ROOT_NODE_FILES_NAME);
			
			versions[0] = getVersionFromUrl(files.getString(ROOT_NODE_FILES_DB_NAME));
			versions[1] = getVersionFromUrl(files.getString(ROOT_NODE_FILES_MAP_NAME));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return versions;
	}
	
	private long getVersionFromUrl(String url){
		long result = 0;
		try{
			Pattern pattern;
	    	Matcher matcher;
		
			// Takes the first run of 8 to 12 digits, and a longer run is cut to its first 12 by
			// the greedy match: "db_12345678901234.zip" gives 123456789012, while a URL with fewer
			// than 8 consecutive digits gives 0.
			pattern = Pattern.compile("([0-9]{8,12})");
			matcher = pattern.matcher(url);
			if(matcher.find() && matcher.groupCount() > 0){
				result = Long.parseLong(matcher.group(0));
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

}
