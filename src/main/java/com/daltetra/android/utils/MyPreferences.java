/*
 * Language tables and preference key names shared across the app. languageArray lists the
 * selectable language names, and LanguageMap maps each of those ten names to its two-letter code.
 * LanguageToCountryMap maps codes to country names. Both maps are built once when the class
 * initializes and wrapped as unmodifiable, so any put or remove on them throws
 * UnsupportedOperationException.
 */
package com.daltetra.android.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MyPreferences {

	// the languages that can be chosen in the app
	public static final String[] languageArray = { "English", "Svenska", "Norsk", "Dansk", "Deutsch", "Suomi", "Polski", "Spanish", "Hungarian",
			"French" };

	/**
	 * Keys are exactly the ten names in languageArray, so any name picked from that array has a
	 * code here.
	 */
	public static final Map<String, String> LanguageMap = createMap();
	/**
	 * Covers only seven codes; a get for es, hu or fr returns null.
	 */
	public static final Map<String, String> LanguageToCountryMap = createL2CMap();
	
	/**
	 * Set to true by CopyNotificationSounds only after all seven alarm sounds are copied and
	 * registered.
	 */
	public static final String PREF_KEY_RINGTONES_COPIED = "pref_key_ringtones_copied";
	
	/**
	 * Each call builds a new unmodifiable map, and the static field above keeps the one made at
	 * class initialization.
	 */
	public static Map<String, String> createMap() {
		Map<String, String> myMap = new HashMap<String, String>();
		myMap.put("English", "en");
		myMap.put("Svenska", "sv");
		myMap.put("Norsk", "no");
		myMap.put("Dansk", "da");
		myMap.put("Deutsch", "de");
		myMap.put("Suomi", "fi");
		myMap.put("Polski", "pl");
		myMap.put("Spanish", "es");
		myMap.put("Hungarian", "hu");
		myMap.put("French", "fr");

		myMap = Collections.unmodifiableMap(myMap);
		return myMap;
	}
	
	/**
	 * Keys are the codes produced by createMap, not the display names.
	 */
	public static Map<String, String> createL2CMap() {
		Map<String, String> myMap = new HashMap<String, String>();
		myMap.put("en", "United Kingdom");
		myMap.put("sv", "Sverige");
		myMap.put("no", "Norge");
		myMap.put("da", "Danmark");
		myMap.put("de", "Deutschland");
		myMap.put("fi", "Suomen Tasavalta");
		myMap.put("pl", "Rzeczpospolita Polska");
		myMap = Collections.unmodifiableMap(myMap);
		return myMap;
	}

	public static final String SIGHTING_CHANNEL_NAME = "Sightings";
	public static final String ID_SIGHTING = "ba_sighting";
	public static final String CALLBACK_GCM_REGISTER = "daltetra.callback_gcm_register";
	public static final String CALLBACK_GCM_UNREGISTER = "daltetra.callback_gcm_unregister";
	public static final String CALLBACK_GCM_ERROR = "daltetra.callback_gcm_error";


	public static final String PUSH_CALLBACK = "sparakvittot.push_callback";
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static final String KEY = "bird_alarm";

	public static final String KEY_C2DM_REGID = "c2dm_regid";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_TOKEN = "token";
	public static final String KEY_LANGUAGE = "language";
	public static final String KEY_LANGUAGE_SPECIES = "language_species";
	public static final String KEY_NOTIFICATION_SOUND = "notification_sound";
	public static final String KEY_SOUND_SETTING_BUNDLE = "soundSetting";
	public static final String KEY_TEXT_SIZE_LIST = "textsize_list";
	public static final String KEY_TEXT_SIZE_DETAIL = "textsize_detail";

	public static final String KEY_PUSH_LIKE_SETTING = "pushLike";
	public static final String KEY_PUSH_COMMENT_SETTING = "pushComment";

	public static final String KEY_USER_PERMISSION = "userPermission";
	public static final String KEY_USER_CLUBID = "userClubId";

}
