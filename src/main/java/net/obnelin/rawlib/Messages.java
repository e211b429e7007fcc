package net.obnelin.rawlib;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static String BUNDLE_NAME = "net.obnelin.rawlib.messages_english";
	/**
	 * Loaded once at class initialisation as the fallback for every other language.
	 */
	private static ResourceBundle ENGLISH_RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	private static ResourceBundle RESOURCE_BUNDLE = ENGLISH_RESOURCE_BUNDLE;
	
	private Messages() {
	}

	public static String getString(String key) {

		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// The fallback is used only when another language is active. A key missing in English
			// comes back as !key!.
			if (RESOURCE_BUNDLE != ENGLISH_RESOURCE_BUNDLE) {
				// default to english if translation doesn't exist
				return ENGLISH_RESOURCE_BUNDLE.getString(key);
			} else {
				return '!' + key + '!';
			}
		}
	}
	
	/**
	 * Sets the language that's used for messages.
	 * @param lang the language name to use, english if null
	 */
	public static void setLanguage(String lang) {
		// Null selects English.
		if(lang==null) lang = "english";

		BUNDLE_NAME = "net.obnelin.rawlib.messages_"+lang;
		try {
			RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
		} catch(MissingResourceException e) {
			// On failure the active bundle stays as it was.
			throw new MissingResourceException("TTL.net Rho library: Language resource not found!", null, null);
		}
	}	
}
