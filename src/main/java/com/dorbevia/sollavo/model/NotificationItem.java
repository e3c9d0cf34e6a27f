/*
 * Parses a notification payload string into id, title, text, language and a type from
 * NotificationType. Invalid JSON makes the constructor throw. A type string that matches no
 * constant leaves the type Undefined.
 */
package com.dorbevia.sollavo.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationItem {
	private final static String _ID = "id";
	private final static String _TITLE = "title";
	private final static String _TEXT = "text";
	private final static String _LANG = "lang";
	private final static String _TYPE = "type";
	
	public enum NotificationType {
		Promo,
		News,
		Shop,
		Undefined
	}
	
	/**
	 * The constructor overwrites these initial values. optInt yields 0, not -1, when the id is
	 * missing.
	 */
	private int _id = -1;
	private String _title = "";
	private String _text = "";
	private String _lang = "";
	private NotificationType _type = NotificationType.Undefined;
	
	public NotificationItem(String jsonRaw) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonRaw);
		_id = jsonObject.optInt(_ID);
		_title = jsonObject.optString(_TITLE);
		_text = jsonObject.optString(_TEXT);
		_lang = jsonObject.optString(_LANG);
		
		// valueOf needs an exact, case-sensitive constant name. A missing type gives "", and it or
		// any other unknown value throws IllegalArgumentException, which is caught so that _type
		// keeps Undefined.
		String type = jsonObject.optString(_TYPE);
		try {
			_type = NotificationType.valueOf(type);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getId() {
		return _id;
	}

	public String getTitle() {
		return _title;
	}

	public String getText() {
		return _text;
	}

	public NotificationType getType() {
		return _type;
	}
	
	public String getLang() {
		return _lang;
	}
}
