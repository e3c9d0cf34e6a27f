package com.dorbevia.sollavo.data.sollavo_flux;

import com.dorbevia.sollavo.data.JsonParserBase;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

/**
 * Reads the image version at
 * Mobile_Home-version[0].Mobile_Home_Images-version.Mobile_Home_URL_update_date.
 */
public class JsonHomeImageVersionParser extends JsonParserBase {

	/**
	 * Le nom du noeud racine
	 */
	private static final String ROOT_NODE_NAME = "Mobile_Home-version";
	
	/**
	 * Le nom de l'objet qui contient le champ "version"
	 */
	private static final String OBJECT_NAME = "Mobile_Home_Images-version";
	
	/**
	 * Le nom du champ contenant la version du json
	 */
	private static final String FIELD_NAME = "Mobile_Home_URL_update_date";
	
	public JsonHomeImageVersionParser(InputStream is) throws IOException, JSONException {
		super(is);
	}
	
	public long getVersion(){
		// Stays 0 when any node on the path is missing or unreadable, so callers get 0 instead of
		// an exception.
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
