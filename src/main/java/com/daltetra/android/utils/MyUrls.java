/*
 * Holds the server address, the full endpoint URLs of the sighting, user and data services, and
 * the Base64 credential sent to them. All URL strings are joined once at class initialization,
 * from SERVER through BASE_URL to each service root and its endpoints. getB64Auth() first checks
 * TOKEN and rewrites it with the device id appended when that part is missing, saving the result
 * through PreferencesUtils. The three-argument getB64Auth builds an email:token:deviceId
 * credential without touching TOKEN.
 */
package com.daltetra.android.utils;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.daltetra.android.ApplicationEx;

public class MyUrls {


	/**
	 * Read once at class initialization to build BASE_URL and every endpoint below; assigning a
	 * new value later leaves those strings unchanged.
	 */
	public static String SERVER = "www.sighting-service.example";
	public static boolean SoundsEnabled = true;
	public static boolean PicturesEnabled = true;
	/**
	 * Base64 text of email:token:deviceId; CheckToken decodes it and may replace it.
	 */
	public static String TOKEN = "";

	// MobileSighting services
	public static String BASE_URL = "https://" + SERVER + "/Mobile/";
	/**
	 * Service root; each endpoint below appends its method name, so MobileSighting_Add is this
	 * root plus "Add".
	 */
	public static String MobileSighting = BASE_URL + "MobileSighting/";
	public static String MobileSighting_Add = MobileSighting + "Add";
	public static String MobileSighting_PollForSightings = MobileSighting + "PollForSightings";
	public static String MobileSighting_GetUserSightings = MobileSighting + "GetUserSightings";
	public static String MobileSighting_GetSightingImages = MobileSighting + "GetSightingImages";
	public static String MobileSighting_GetSightingSound = MobileSighting + "GetSightingSounds";
	public static String MobileSighting_AddSightingLike = MobileSighting + "AddSightingLike";
	public static String MobileSighting_GetVolatileData = MobileSighting + "GetVolatileData";
	public static String MobileSighting_AddSightingComment = MobileSighting + "AddSightingComment";
	public static String MobileSighting_EditSightingComment = MobileSighting + "EditSightingComment";
	public static String MobileSighting_DeleteSightingComment = MobileSighting + "DeleteSightingComment";
	public static String MobileSighting_GetSightingFavorites = MobileSighting + "GetSightingFavorites";
	public static String MobileSighting_SetSightingFavorite= MobileSighting + "SetSightingFavorite";

	// MobileUser services
	public static String MobileUser = BASE_URL + "MobileUser/";
	/**
	 * User service endpoints, built the same way from the MobileUser root.
	 */
	public static String MobileUser_RegisterDevice = MobileUser + "RegisterDevice";
	public static String MobileUser_UnregisterDevice = MobileUser + "UnregisterDevice";
	public static String MobileUser_Login = MobileUser + "Login";
	public static String MobileUser_RegisterUser = MobileUser + "RegisterUser";
	public static String MobileUser_ChangeMobileLanguage = MobileUser + "ChangeMobileLanguage";
	public static String MobileUser_ChangeSpeciesLanguage = MobileUser + "ChangeSpeciesLanguage";
	public static String MobileUser_GetProfiles = MobileUser + "GetProfiles";
	public static String MobileUser_SetActiveProfile = MobileUser + "SetActiveProfile";
	public static String MobileUser_GetActiveMobileLanguage = MobileUser + "GetActiveMobileLanguage";
	public static String MobileUser_GetActiveSpeciesLanguage = MobileUser + "GetActiveSpeciesLanguage";
	public static String MobileUser_ReportablesUpdateRequired = MobileUser + "ReportablesUpdateRequired";
	public static String MobileUser_SetPushNotification = MobileUser + "SetPushNotification";
	public static String MobileUser_GetUserPermissionAndClubId = MobileUser + "GetUserPermissionAndClubId";
	public static String MobileUser_GetCurrentAppVersion = MobileUser + "GetCurrentAppVersion";

	// MobileData services
	public static String MobileData = BASE_URL + "MobileData/";
	/**
	 * Data service endpoints, built the same way from the MobileData root.
	 */
	public static String MobileData_GetClubsByCountry = MobileData + "GetClubsByCountry";
	public static String MobileData_GetBirdList = MobileData + "GetBirdList";
	public static String MobileData_GetNewSites = MobileData + "GetNewSites";
	public static String MobileData_GetCountries = MobileData + "GetCountries";
	public static String MobileData_GetRegions = MobileData + "GetRegions";
	public static String MobileData_GetRegionGroups = MobileData + "GetRegionGroups";
	public static String MobileData_GetRegionSites = MobileData + "GetRegionSites";
	public static String MobileData_GetMessages = MobileData + "GetMessages";
	public static String MobileData_GetLocalizedCountries = MobileData + "GetLocalizedCountries";
	public static String MobileData_GetAvailableSpecimenLanguages = MobileData + "GetAvailableSpecimenLanguages";
	public static String MobileData_ReadMessage = MobileData + "ReadMessage";
	public static String MobileData_DeleteMessage = MobileData + "DeleteMessage";

	/**
	 * May rewrite TOKEN before returning it; a decoding error is only logged, and TOKEN is then
	 * returned unchanged.
	 */
	public static String getB64Auth() {
		CheckToken();
		return TOKEN;
	}

	/**
	 * Get the user authorization, it needs the context
	 * 
	 * @return Returns the user authorization
	 */
	public static String getB64Auth(String email, String token, Context context) {
		// The device's ANDROID_ID becomes the third colon-separated part that CheckToken looks
		// for.
		String ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String userAuth = email + ":" + token + ":" + ANDROID_ID;
		// NO_WRAP keeps the encoded value on one line with no line breaks.
		return Base64.encodeToString(userAuth.getBytes(), Base64.NO_WRAP);
	}

	private static void CheckToken() {
		try {
			String userAuth = new String(Base64.decode(TOKEN, Base64.DEFAULT), "UTF-8");

			// split drops trailing empty parts, so "email:token:" yields two parts and takes the
			// first branch. Text with no colon yields one part, so userParts[1] throws and the
			// catch leaves TOKEN as it was.
			String[] userParts = userAuth.split(":");

			// add the device id to the token when it is missing
			if (userParts.length < 3) {
				TOKEN = addAndroidIdToToken(userParts[0], userParts[1]);
			} else if (userParts[2].length() == 0) {
				TOKEN = addAndroidIdToToken(userParts[0], userParts[1]);
			}

		} catch (Exception ex) {
			Log.d("CheckToken", ex.getMessage());
		}
	}

	private static String addAndroidIdToToken(String email, String token) {

		// Uses the application-wide context because CheckToken receives none; the string returned
		// by saveTokenToSharedPreferences becomes the new TOKEN.
		Context context = ApplicationEx.getContext();

		PreferencesUtils pref = new PreferencesUtils(context);
		return pref.saveTokenToSharedPreferences(email, token, context);

	}

}
