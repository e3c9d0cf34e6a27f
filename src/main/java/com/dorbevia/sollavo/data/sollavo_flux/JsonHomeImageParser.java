/*
 * Builds HomeImageItem objects from each element of the "Mobile_Home" array of the parsed JSON,
 * dropping every item whose isJsonCorrect check fails.
 */
package com.dorbevia.sollavo.data.sollavo_flux;

import com.dorbevia.sollavo.data.JsonParserBase;
import com.dorbevia.sollavo.model.HomeImageItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonHomeImageParser extends JsonParserBase {

	/**
	 * Le nom du noeud racine
	 */
	private static final String ROOT_NODE_NAME = "Mobile_Home";

	public JsonHomeImageParser(InputStream is) throws IOException,	JSONException {
		super(is);
	}
	
	public ArrayList<HomeImageItem> getHomeImageItems(){
		ArrayList<HomeImageItem> homeImageItems = new ArrayList<HomeImageItem>();
		JSONArray array;
		try {
			// If the root array is missing the result is empty; a bad element partway through
			// stops the loop and keeps the items read before it.
			array = super.getJsonObject().getJSONArray(ROOT_NODE_NAME);
			for(int i = 0 ; i < array.length() ; i++){
				HomeImageItem homeImageItem = new HomeImageItem(array.getJSONObject(i));
				if(homeImageItem.isJsonCorrect()){
					homeImageItems.add(homeImageItem);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return homeImageItems;
	}

}
