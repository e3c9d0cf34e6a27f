/*
 * Reads a news entry from the object nested under "Mobile_Home_News": texts, image URL and file
 * name, optional thumbnail URL and name, numeric update date, lowercased language, two node ids
 * and a carousel flag. It keeps the outer object as text. JSON or date-parsing errors are caught
 * and leave isJsonCorrect false, with earlier fields keeping their values. A null object returns
 * at once with every field unset.
 */
package com.dorbevia.sollavo.model;

import com.dorbevia.sollavo.misc.FileHelper;
import com.dorbevia.sollavo.misc.Helper;

import org.json.JSONException;
import org.json.JSONObject;

// information for news elements
public class HomeImageNewsItem
{
	private static final String NEWS_DATE_NODE_NAME = "Mobile_Home_News_Date";
	private static final String NEWS_NID_NODE_NAME = "Mobile_Home_News_nid";
	private static final String NID_NODE_NAME = "Mobile_Home_News_Original_NID";
	private static final String NEWS_DATE_UPDATE_NODE_NAME = "Mobile_Home_News_Update_Date";
	private static final String KEY_NODE_NAME = "Mobile_Home_News";
	private static final String TITLE_NODE_NAME = "Mobile_Home_News_Title";
	private static final String TEASER_NODE_NAME = "Mobile_Home_News_Teaser";
	private static final String IMAGE_URL_NODE_NAME = "Mobile_Home_News_Image_Url";
	private static final String THUMBNAIL_URL_NODE_NAME = "Mobile_Home_News_Thumb_Image_Url";
	private static final String BODY_NODE_NAME = "Mobile_Home_News_Body";
	private static final String LANGUAGE_NODE_NAME = "Mobile_Home_News_Lang";
	private static final String CAROUSSEL_NODE_NAME = "Mobile_Home_News_Image_Caroussel";
	
	/**
	 * Suffix placed before the extension to make the thumbnail's file name.
	 */
	private static final String THUMBNAIL_EXTENSION = "_thumbnail";
	
	private String _title;
	private String _teaser;
	private String _dateText;
	private String _urlImage;
	private String _imageName;
	private String _urlThumbnail;
	private String _thumbnailName;
	private String _body;
	private long _dateUpdate;
	private String _language;
	private int _nid;
	private int _nidOriginal;
	private boolean _isCarousselPart;
	private String _rawData;
	private boolean _jsonCorrect;
	
	// constructors
	public HomeImageNewsItem(String jsonRaw) throws JSONException
	{
		// Throws JSONException when the text is not valid JSON, instead of setting the flag.
		this(new JSONObject(jsonRaw));
	}
	
	public HomeImageNewsItem(JSONObject object)
	{
		if (object==null)
			return;
		
		try {
			// A missing nested object throws JSONException and marks the item incorrect.
			JSONObject subObject=object.getJSONObject(KEY_NODE_NAME);
			_title=subObject.optString(TITLE_NODE_NAME);
			_teaser=subObject.optString(TEASER_NODE_NAME);
			_dateText=subObject.optString(NEWS_DATE_NODE_NAME);
			_urlImage=subObject.optString(IMAGE_URL_NODE_NAME);
			// The image file name comes from FileHelper applied to the URL, which is "" when the
			// key is missing.
			_imageName=FileHelper.getFilenameFromUrl(_urlImage);
			_urlThumbnail="";
			_thumbnailName="";
			// Without a thumbnail key, both the thumbnail URL and name stay "".
			if (subObject.has(THUMBNAIL_URL_NODE_NAME))
			{
				_urlThumbnail=subObject.optString(THUMBNAIL_URL_NODE_NAME);
				_thumbnailName=FileHelper.getFilenameFromUrl(_urlThumbnail);
				
				// The part before the last dot ("pic" from "pic.jpg") is followed by "_thumbnail"
				// and by FileHelper.getFileExtension of the name. A name without a dot makes
				// lastIndexOf return -1, and substring then throws
				// StringIndexOutOfBoundsException, which the catch below does not handle.
				_thumbnailName=(_thumbnailName.substring(0,_thumbnailName.lastIndexOf(".")))+THUMBNAIL_EXTENSION+FileHelper.getFileExtension(_thumbnailName);
			}
			_body=subObject.optString(BODY_NODE_NAME);
			// A missing or non-numeric update date makes parseLong throw NumberFormatException,
			// which marks the item incorrect like a JSON error.
			_dateUpdate=Long.parseLong(subObject.optString(NEWS_DATE_UPDATE_NODE_NAME));
			_language=subObject.optString(LANGUAGE_NODE_NAME).toLowerCase();
			// Ids arrive as strings through optString, so a missing key hands "" to
			// Helper.parseInt.
			_nid=Helper.parseInt(subObject.optString(NEWS_NID_NODE_NAME));
			_nidOriginal=Helper.parseInt(subObject.optString(NID_NODE_NAME));
			// Only the exact string "1" sets the flag. A missing key gives "" and false.
			_isCarousselPart=(subObject.optString(CAROUSSEL_NODE_NAME).contentEquals("1")) ? true : false;
			_rawData=object.toString();
			
			_jsonCorrect=true;
		} catch (JSONException | NumberFormatException e) {
			_jsonCorrect=false;
			e.printStackTrace();
		}		
	}

	public String getTitle()
	{
		return _title;
	}
	
	public String getTeaser()
	{
		return _teaser;
	}
	
	public String getDateText()
	{
		return _dateText;
	}
	
	public String getUrlImage()
	{
		return _urlImage;
	}

	public String getImageName()
	{
		return _imageName;
	}
	
	public String getUrlThumbnail()
	{
		return _urlThumbnail;
	}
	
	public String getThumbnailName()
	{
		return _thumbnailName;
	}
	
	public String getBody()
	{
		return _body;
	}
	
	public long getUpdateDate()
	{
		return _dateUpdate;
	}
	
	public String getLanguage()
	{
		return _language;
	}
	
	public int getNid()
	{
		return _nid;
	}
	
	public int getOriginalNid()
	{
		return _nidOriginal;
	}
	
	public boolean getIsCaroussel()
	{
		return _isCarousselPart;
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
