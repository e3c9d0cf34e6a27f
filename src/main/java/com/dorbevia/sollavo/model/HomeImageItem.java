/*
 * Reads a home image entry from the object nested under "Mobile_Home_Images": two node ids, title,
 * URL, a numeric update date and a lowercased language code. It also keeps the whole outer object
 * as text. isJsonCorrect is true only when the nested object exists and the date parses. A null
 * argument returns at once, leaving the strings null, the numbers 0 and the flag false.
 */
package com.dorbevia.sollavo.model;

import com.dorbevia.sollavo.misc.Helper;

import org.json.JSONException;
import org.json.JSONObject;

// get information for image action
public class HomeImageItem
{
	// json nodes
	private static final String KEY_NODE_NAME ="Mobile_Home_Images";
	private static final String LANG_NODE_NAME = "Mobile_Home_URL_Lang";
	private static final String URL_NODE_NAME = "Mobile_Home_URL";
	private static final String URL_NID_NODE_NAME = "Mobile_Home_URL_NID";
	private static final String DATE_NODE_NAME = "Mobile_Home_URL_update_date";
	private static final String TITLE_NODE_NAME = "Mobile_Home_URL_Title";
	private static final String NID_NODE_NAME = "Mobile_Home_URL_Original_NID";
	
	private int _nidUrl;
	private int _nid;
	private String _title;
	private String _url;
	private long _date;
	private String _language;
	private String _rawData;
	private boolean _jsonCorrect;
	
	public HomeImageItem(JSONObject object)
	{
		// Early return leaves the item in its Java default state, with the flag false.
		if (object==null)
			return;
		
		try {
			// getJSONObject throws when the nested key is absent, and the catch below marks the
			// item incorrect.
			JSONObject subObject=object.getJSONObject(KEY_NODE_NAME);
			// Ids arrive as strings through optString, so a missing key hands "" to
			// Helper.parseInt.
			_nidUrl=Helper.parseInt(subObject.optString(URL_NID_NODE_NAME));
			_nid=Helper.parseInt(subObject.optString(NID_NODE_NAME));
			_title=subObject.optString(TITLE_NODE_NAME);
			_url=subObject.optString(URL_NODE_NAME);
			// A missing or non-numeric date makes parseLong throw NumberFormatException, which
			// marks the item incorrect like a JSON error.
			_date=Long.parseLong(subObject.optString(DATE_NODE_NAME));
			// toLowerCase() follows the default locale.
			_language=subObject.optString(LANG_NODE_NAME).toLowerCase();
			// The raw data is the outer object, not only the nested one.
			_rawData=object.toString();
			
			_jsonCorrect=true;
		} catch (JSONException | NumberFormatException e) {
			_jsonCorrect=false;
			e.printStackTrace();
		}		
	}
	
	public int getNidUrl()
	{
		return _nidUrl;
	}
	
	public int getNid()
	{
		return _nid;
	}
	
	public String getTitle()
	{
		return _title;
	}
	
	public String getUrl()
	{
		return _url;
	}
	
	public long getDate()
	{
		return _date;
	}
	
	public String getLanguage()
	{
		return _language;
	}
	
	public String getRawData()
	{
		return _rawData;
	}
	
	public boolean isJsonCorrect()
	{
		return _jsonCorrect;
	}
}
