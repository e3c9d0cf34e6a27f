package com.dorbevia.sollavo.misc;

import java.util.Hashtable;

public class LanguageHelper {

	private static Hashtable<String, String> _shortNames = null;
	private static Hashtable<String, String> _longNames = null;
	
	/**
	 * The two tables must stay mirror images: a language added to one needs its reverse entry in
	 * the other.
	 */
	private static void Init() {
		// Creation of long name to short name matching
		_shortNames = new Hashtable<String, String>();
		_shortNames.put("allemand", "de");
		_shortNames.put("anglais", "en");
		_shortNames.put("arabe", "ar");
		_shortNames.put("espagnol", "es");
		_shortNames.put("français", "fr");
		_shortNames.put("italien", "it");
		_shortNames.put("russe", "ru");
		
		// Creation of short name to long name matching
		_longNames = new Hashtable<String, String>();
		_longNames.put("de", "allemand");
		_longNames.put("en", "anglais");
		_longNames.put("ar", "arabe");
		_longNames.put("es", "espagnol");
		_longNames.put("fr", "français");
		_longNames.put("it", "italien");
		_longNames.put("ru", "russe");
	}
	
	/**
	 * Return the short name of the language
	 * @param longName The long name of the language
	 * @return The short name of the language, or the default language if unknown
	 * @throws {@link NullPointerException} if longName is null
	 */
	public static String getShortName(String longName) {
		// Lower-casing happens before the lazy init, so a null name throws before the tables are
		// built.
		String longNameTemp = longName.toLowerCase();
		// The tables are built on the first call to either getter.
		if (_shortNames == null) {
			Init();
		}
		String shortName;
		if (_shortNames.containsKey(longNameTemp)) {
			shortName = _shortNames.get(longNameTemp);
		} else { 
			// An unknown long name falls back to the current default, e.g. "chinois" gives "fr"
			// while the default is unchanged.
			shortName = Setting.getInstance().getDefaultLanguage();
		}
		return shortName;
	}
	
	/**
	 * Return the long name of the language
	 * @param shortName The short name of the language
	 * @return The long name of the language, or the lower-cased input if unknown
	 * @throws {@link NullPointerException} if shortName is null
	 */
	public static String getLongName(String shortName) {
		// An unknown short name passes through lower-cased, e.g. "DE" gives "allemand" but "XX"
		// gives "xx".
		String longName = shortName.toLowerCase();
		if (_longNames == null) {
			Init();
		}
		if (_longNames.containsKey(longName)) {
			longName = _longNames.get(longName);
		}
		return longName;
	}
}
