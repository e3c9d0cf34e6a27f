/*
 * Reads the array under "Mobile_Home" from the JSON parsed by the base class and turns each
 * element into a HomeImageNewsItem, keeping only items whose isJsonCorrect check passes.
 */
package com.dorbevia.sollavo.data.sollavo_flux;

import com.dorbevia.sollavo.data.JsonParserBase;
import com.dorbevia.sollavo.model.HomeImageNewsItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonHomeImageNewsParser extends JsonParserBase {
	
	/**
	 * Le nom du noeud racine
	 */
	private static final String ROOT_NODE_NAME = "Mobile_Home";
	
	public JsonHomeImageNewsParser(InputStream is) throws IOException, JSONException {
		super(is);
	}
	
	public ArrayList<HomeImageNewsItem> getHomeImageNewsItems(){
		ArrayList<HomeImageNewsItem> homeImageNewsItems = new ArrayList<HomeImageNewsItem>();
		JSONArray array;
		try {
			// A missing root array, or a JSONException on any element, ends the loop early; the
			// items collected before it are still returned, so the caller gets a partial or empty
			// list, never null.
			array = super.getJsonObject().getJSONArray(ROOT_NODE_NAME);
			for(int i = 0 ; i < array.length() ; i++){
				HomeImageNewsItem homeImageNewsItem = new HomeImageNewsItem(array.getJSONObject(i));
				if(homeImageNewsItem.isJsonCorrect()){
					homeImageNewsItems.add(homeImageNewsItem);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return homeImageNewsItems;
	}

}
