/*
 * Converts the "shops" array of the parsed JSON into ShopItem objects, one per element, reading
 * each element's nested "shop" object. A field absent from that object is simply not set, so the
 * ShopItem keeps whatever value its own constructor gives it.
 */
package com.dorbevia.sollavo.data.sollavo_flux;

import com.dorbevia.sollavo.data.JsonParserBase;
import com.dorbevia.sollavo.model.ShopItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonShopsParser extends JsonParserBase {
	/**
	 * Le nom du noeud racine
	 */
	private static final String ROOT_NODE_NAME = "shops";
	
	private static final String SUB_ROOT_NODE_NAME = "shop";
	
	private static final String SHOP_ID_NODE_NAME = "shop_taxonomyid";
	
	private static final String SHOP_NID_NODE_NAME = "shop_nid";
	
	private static final String SHOP_DATE = "shop_updatedate";
	
	private static final String SHOP_LOGO_NODE_NAME = "shop_logo";
	
	private static final String SHOP_PICTURE_NODE_NAME = "shop_picture";

	public JsonShopsParser(InputStream is) throws IOException, JSONException {
		super(is);
	}
	
	/**
	 * Renvoi la liste des shops
	 */
	public ArrayList<ShopItem> getShops(){
		ArrayList<ShopItem> shopItems = new ArrayList<ShopItem>();
		JSONArray array;
		try{
			array = super.getJsonObject().getJSONArray(ROOT_NODE_NAME);
			for(int i = 0 ; i < array.length() ; i++){
				// Every element must wrap its data in a "shop" object; an element without it
				// throws, which ends the loop for the remaining elements.
				JSONObject object = array.getJSONObject(i).getJSONObject(SUB_ROOT_NODE_NAME);
				
				ShopItem shopItem = new ShopItem();
				if(object.has(SHOP_NID_NODE_NAME))
					shopItem.setShopNid(object.getInt(SHOP_NID_NODE_NAME));
				// The update date arrives as a string and is parsed to a long, so a non-numeric
				// value throws NumberFormatException rather than JSONException.
				if(object.has(SHOP_DATE))
					shopItem.setModifiedDate(Long.parseLong((object.getString(SHOP_DATE))));
				if(object.has(SHOP_LOGO_NODE_NAME))
					shopItem.setLogoUrl(object.getString(SHOP_LOGO_NODE_NAME));
				if(object.has(SHOP_PICTURE_NODE_NAME))
					shopItem.setPictureUrl(object.getString(SHOP_PICTURE_NODE_NAME));
				
				shopItems.add(shopItem);
			}
		}catch(Exception e){
			// Catching Exception covers both JSON errors and the number parsing above; in either
			// case the shops added before the failure are returned.
			e.printStackTrace();
		}
		
		return shopItems;
	}

}
