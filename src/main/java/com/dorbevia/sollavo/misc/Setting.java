/*
 * Holds the current and default language codes in one shared instance created on first use, plus
 * an id derived from them when the language is set.
 */
package com.dorbevia.sollavo.misc;

public class Setting {
	
	private static Setting _instance = null;
	
	private String _language = "fr";
	private int _langId = 0;
	private String _defaultLanguage = "fr";
	
	private Setting() {
		
	}
	
	public static Setting getInstance() {
		if (_instance == null)
			_instance = new Setting();
		return _instance;
	}

	public String getLanguage() {
		return _language;
	}

	public void setLanguage(String language) {
		// The id is 0 for the default language and 1 for any other; with default "fr",
		// setLanguage("en") gives 1. Changing the default later does not recompute it.
		if (language.contentEquals(_defaultLanguage)) {
			_langId = 0;
		} else {
			_langId = 1;
		}
		_language = language;
	}
	
	public String getDefaultLanguage() {
		return _defaultLanguage;
	}

	public void setDefaultLanguage(String language) {
		_defaultLanguage = language;
	}
	
	public int getLangId() {
		return _langId;
	}
	
	
}
