/*
 * Keeps the user's push on/off switch as a string in the private "com.daltetra.android.push"
 * preferences file, read by PushEnabled and written by SetPush.
 */
package com.daltetra.android.push;

import android.content.Context;
import android.content.SharedPreferences;

public class FCMMessaging {

	private static final String PREFERENCE = "com.daltetra.android.push";

	private static final String GCM_REGISTRATION = "gcm_registration";

	public static boolean PushEnabled(Context context) {
		SharedPreferences appPrefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);

		String reg = appPrefs.getString(GCM_REGISTRATION, "");

		// True only for a non-empty stored string; a missing key yields the empty default and so
		// false.
		return reg != null && reg.length() != 0;
	}

	public static void SetPush(Context context, boolean value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit();

		// False puts null, which SharedPreferences treats as removing the key; commit writes
		// synchronously.
		editor.putString(GCM_REGISTRATION, value ? "enabled" : null).commit();

	}
}
