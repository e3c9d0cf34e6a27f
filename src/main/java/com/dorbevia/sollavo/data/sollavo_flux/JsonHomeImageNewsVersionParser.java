package com.dorbevia.sollavo.data.sollavo_flux;

import com.dorbevia.sollavo.data.JsonParserBase;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

/**
 * Reads the news version at
 * Mobile_Home-version[0].Mobile_Home_News-version.Mobile_Home_News_Update_Date.
 */
public class JsonHomeImageNewsVersionParser extends JsonParserBase {
	
	/**
	 * Le nom du noeud racine
	 */
	private static final String ROOT_NODE_NAME = "Mobile_Home-version";
	
	/**
	 * Le nom de l'objet qui contient le champ "version"
	 */
	private static final String OBJECT_NAME = "Mobile_Home_News-version";
	
	/**
	 * Nom du champ qui contient la version du json nommé.
	 */
	private static final String FIELD_NAME = "Mobile_Home_News_Update_Date";
	
	public JsonHomeImageNewsVersionParser(InputStream is) throws IOException, JSONException {
		super(is);
	}
	
	public long getVersion(){
		// Stays 0 when any node on the path is missing, the array is empty or the value is not a
		// number.
		long version = 0;
		try {
			version = super
					.getJsonObject()
					.getJSONArray(ROOT_NODE_NAME)
					.getJSONObject(0)
					.getJSONObject(OBJECT_NAME)
					.getLong(FIELD_NAME);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return version;
	}
	
}
