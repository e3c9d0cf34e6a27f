/*
 * Builds one destination from its JSON object: shop id, trimmed name, the picture URL, and an
 * address, phone and email gathered from the "Address" entries of ExternalDatas. The translation
 * is the entry of the Translations array at the position given by the language id from the Setting
 * singleton. The object constructor catches JSONException and reports success only through
 * isJsonIsCorrect. After an error, fields already read keep their values. A null object leaves
 * every field at its Java default and the flag false.
 */
package com.dorbevia.sollavo.model;

import com.dorbevia.sollavo.misc.Setting;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// to get all informations about destination
public class DestinationFullItem
{
	// json items
	public static final String NODE_DESCRIPTION = "Description";
	public static final String NODE_PICTURE = "Picture";
	public static final String NODE_PICTURE_URL = "Url";
	public static final String NODE_SHOP_ID = "Id";
	public static final String NODE_TEXT_RESOURCE = "TextResource";
	public static final String NODE_TEXT_RESOURCE_NAME = "Name";
	public static final String NODE_TRANSLATIONS = "Translations";
	public static final String NODE_TRANSLATIONS_TEXT = "Text";
	public static final String NODE_EXTERNAL_DATAS = "ExternalDatas";
	public static final String NODE_EXTERNAL_DATAS_DATA = "Data";
	public static final String NODE_EXTERNAL_DATAS_DATA_ADDRESS = "Address";
	public static final String NODE_EXTERNAL_DATAS_DATA_ADDRESS_ADDITIONAL = "additional";
	public static final String NODE_EXTERNAL_DATAS_DATA_ADDRESS_CITY = "city";
	public static final String NODE_EXTERNAL_DATAS_DATA_ADDRESS_COUNTRY_NAME = "country_name";
	public static final String NODE_EXTERNAL_DATAS_DATA_ADDRESS_EMAIL = "email";
	public static final String NODE_EXTERNAL_DATAS_DATA_ADDRESS_NAME = "name";
	public static final String NODE_EXTERNAL_DATAS_DATA_ADDRESS_PHONE = "phone";
	public static final String NODE_EXTERNAL_DATAS_DATA_ADDRESS_POSTAL_CODE = "postal_code";
	public static final String NODE_EXTERNAL_DATAS_DATA_ADDRESS_STREET = "street";
	
	// attributes
	private int _shopId;
	private int _webId;
	private String _name; // destination title without translation
	private String _translation;
	private String _address;
	private String _email;
	private String _phoneNumber;
	private boolean _jsonIsCorrect;
	private String _urlPicture;
	private int _langId;
	
	/**
	 * Unlike the object constructor, this one throws JSONException when the text is not valid
	 * JSON.
	 */
	public DestinationFullItem(String jsonRaw) throws JSONException
	{
		this(new JSONObject(jsonRaw));
	}
	
	public DestinationFullItem(JSONObject jsonRaw)
	{
		try
		{
			if (jsonRaw!=null)
			{
				// The language id is read once here and later used as an array index for the
				// translation.
				_langId=Setting.getInstance().getLangId();
				_shopId=jsonRaw.getInt(NODE_SHOP_ID);
				// The web id is always the same value as the shop id.
				_webId =_shopId;
				_name="";
				_translation="";
				_address="";
				_email="";
				_phoneNumber="";
				_name="";
				_urlPicture=null;
				
				// A missing TextResource makes getJSONObject throw, which marks the whole item
				// incorrect. A missing Name only gives "".
				_name=jsonRaw.getJSONObject(NODE_TEXT_RESOURCE).optString(NODE_TEXT_RESOURCE_NAME).trim();
				
				// Picture is optional, and without it the URL stays null rather than "".
				if (jsonRaw.has(NODE_PICTURE))
					_urlPicture=jsonRaw.getJSONObject(NODE_PICTURE).optString(NODE_PICTURE_URL);
				
				// ExternalDatas is optional, but once it is present, its Data array and each
				// entry's "key" are required.
				JSONObject subObject=jsonRaw.optJSONObject(NODE_EXTERNAL_DATAS);
				if (subObject!=null)
				{
					JSONArray arrayDatas=subObject.getJSONArray(NODE_EXTERNAL_DATAS_DATA);
					
					for (int i=0;i<arrayDatas.length();++i)
					{
						subObject=arrayDatas.getJSONObject(i);
						// Only entries keyed "Address" are read. If several match, each one
						// appends to the address and overwrites phone and email.
						if (subObject.getString("key").contentEquals(NODE_EXTERNAL_DATAS_DATA_ADDRESS))
						{
							JSONArray arraySubDatas=subObject.optJSONArray("und");
							// Only the first element of "und" is used, and an empty or missing
							// array is skipped.
							if (arraySubDatas!=null && arraySubDatas.length()>0)
							{
								subObject=arraySubDatas.getJSONObject(0);
								// Example: street "1 Street", additional "", postal code "12345",
								// city "City" and country "Country" give "1 Street<br />12345,
								// City, Country".
								_address+=subObject.getString(NODE_EXTERNAL_DATAS_DATA_ADDRESS_STREET);
								
								// The additional key must exist, because getString throws
								// otherwise. Its line is only added when non-empty.
								if (subObject.getString(NODE_EXTERNAL_DATAS_DATA_ADDRESS_ADDITIONAL).length()>0)
									_address+="<br />"+subObject.getString(NODE_EXTERNAL_DATAS_DATA_ADDRESS_ADDITIONAL);
								_address+="<br />";
								_address+=subObject.getString(NODE_EXTERNAL_DATAS_DATA_ADDRESS_POSTAL_CODE);
								_address+=", "+subObject.getString(NODE_EXTERNAL_DATAS_DATA_ADDRESS_CITY);
								_address+=", "+subObject.getString(NODE_EXTERNAL_DATAS_DATA_ADDRESS_COUNTRY_NAME);
								_phoneNumber=subObject.getString(NODE_EXTERNAL_DATAS_DATA_ADDRESS_PHONE);
								// language 0 uses the national phone format
								if (Setting.getInstance().getLangId()==0 && _phoneNumber.contains("+33(0)"))
									_phoneNumber=_phoneNumber.replace("+33(0)", "0");
								_email=subObject.getString(NODE_EXTERNAL_DATAS_DATA_ADDRESS_EMAIL);
							}
						}
					}
				}
				
				// translations
				_translation=jsonRaw.getJSONObject(NODE_TEXT_RESOURCE).getJSONArray(NODE_TRANSLATIONS).getJSONObject(_langId).getString(NODE_TRANSLATIONS_TEXT).trim();
				// Set only after every step above has succeeded.
				_jsonIsCorrect=true;
			}
		}
		catch (JSONException e)
		{
			_jsonIsCorrect=false;
			e.printStackTrace();
		}
	}
	
	public int getShopId()
	{
		return _shopId;
	}
	
	public int getWebId() {
		return _webId;
	}

	public String getName()
	{
		return _name;
	}
	
	public String getTranslation()
	{
		return _translation;
	}
	
	public String getAddress()
	{
		return _address;
	}

	public String getEmail()
	{
		return _email;
	}
	
	public String getPhoneNumber()
	{
		return _phoneNumber;
	}
	
	public String getUrlImage()
	{
		return _urlPicture;
	}
	
	public int getLangId()
	{
		return _langId;
	}
	
	public boolean isJsonIsCorrect()
	{
		return _jsonIsCorrect;
	}
}
