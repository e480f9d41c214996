/*
 * Reads and writes app settings and login state as keyed values in one private preferences file:
 * auto-login, image download, typeface file name, night mode, user name, password,
 * remember-password, logged-in flag, last location, last update time and a unique string. Each
 * getter opens the file and gives its own default when the key is absent. Each setter opens an
 * editor, puts one value and commits it. Callers only need a Context, and the class keeps no state
 * of its own, so every call goes through SharedPreferences.
 */
package com.garvatro.bbs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static accessors over one private SharedPreferences file. Every setter
 * calls commit(), which writes to disk synchronously, so the value is stored when the call
 * returns. Avoid calling the setters on the UI thread in tight loops.
 */
public final class DzPreference {

	/**
	 * File name shared by every accessor; changing it leaves all values saved under the old name
	 * unread.
	 */
	private static String preference_name = "dz_bbs_pref";

	public static boolean hasAutoLogin(Context context) {

		SharedPreferences pref = context.getSharedPreferences(preference_name,
				Context.MODE_PRIVATE);
		// Defaults to true, so a fresh install with no stored value reports auto-login as on.
		return pref.getBoolean("autoLogin", true);

	}

	public static void setAutoLogin(Context context, boolean autoLogin) {

		SharedPreferences pref = context.getSharedPreferences(preference_name,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean("autoLogin", autoLogin);
		editor.commit();
	}

	public static boolean hasUndownImage(Context context) {

		SharedPreferences pref = context.getSharedPreferences(preference_name,
				Context.MODE_PRIVATE);
		// Also defaults to true when never set.
		return pref.getBoolean("undownImage", true);

	}

	public static void setUndownImage(Context context, boolean undownload) {

		SharedPreferences pref = context.getSharedPreferences(preference_name,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean("undownImage", undownload);
		editor.commit();

	}

	public static String getTypeface(Context context) {

		SharedPreferences pref = context.getSharedPreferences(preference_name,
				Context.MODE_PRIVATE);
		// Empty string when no typeface file name has been stored.
		return pref.getString("typeface", "");

	}

	public static void setTypeface(Context context, String filehame) {

		SharedPreferences pref = context.getSharedPreferences(preference_name,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putString("typeface", filehame);
		editor.commit();

	}

	public static boolean hasNightMode(Context context) {

		SharedPreferences pref = context.getSharedPreferences(preference_name,
				Context.MODE_PRIVATE);
		// Defaults to false, so night mode stays off until setNightMode(context, true) is called.
		return pref.getBoolean("nightMode", false);

	}

	public static void setNightMode(Context context, boolean nightMode) {

		SharedPreferences pref = context.getSharedPreferences(preference_name,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean("nightMode", nightMode);
		editor.commit();

	}

	public static String getUserName(Context context) {

		SharedPreferences pref = context.getSharedPreferences(preference_name,
				Context.MODE_PRIVATE);
		// Empty string when no user name has been stored.
		return pref.getString("username", "");

	}

	public static void setUserName(Context context, String username) {

		SharedPreferences pref = context.getSharedPreferences(preference_name,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putString("username", username);
		editor.commit();

	}

	public static String getPassword(Context context) {

		SharedPreferences pref = context.getSharedPreferences(preference_name,
				Context.MODE_PRIVATE);
		// Empty string when never set; otherwise the string setPassword last stored.
		return pref.getString("password", "");

	}

	public static void setPassword(Context context, String password) {

		SharedPreferences pref = context.getSharedPreferences(preference_name,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		// Stored as given, with no transformation.
		editor.putString("password", password);
		editor.commit();

	}

	public static boolean hasRemPass(Context context) {

		SharedPreferences pref = context.getSharedPreferences(preference_name,
				Context.MODE_PRIVATE);
		// Defaults to true when never set, like autoLogin and undownImage.
		return pref.getBoolean("remPass", true);

	}

	public static void setRemPass(Context context, boolean remPass) {

		SharedPreferences pref = context.getSharedPreferences(preference_name,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean("remPass", remPass);
		editor.commit();

	}

	public static boolean isLogined(Context context) {

		SharedPreferences pref = context.getSharedPreferences(preference_name,
				Context.MODE_PRIVATE);
		// Defaults to false, so a fresh install reads as not logged in.
		return pref.getBoolean("logined", false);

	}

	public static void setLogined(Context context, boolean logined) {

		SharedPreferences pref = context.getSharedPreferences(preference_name,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean("logined", logined);
		editor.commit();

	}

	public static float getLastLatitude(Context context) {

		SharedPreferences pref = context.getSharedPreferences(preference_name,
				Context.MODE_PRIVATE);
		// Returns 0 when no latitude has been stored, which cannot be told apart from a stored
		// latitude of 0.
		return pref.getFloat("latitude", 0);

	}

	public static void setLastLatitude(Context context, float latitude) {

		SharedPreferences pref = context.getSharedPreferences(preference_name,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		// Kept as a float; callers holding double coordinates lose precision when they narrow to
		// this parameter.
		editor.putFloat("latitude", latitude);
		editor.commit();

	}

	public static float getLastLongitude(Context context) {

		SharedPreferences pref = context.getSharedPreferences(preference_name,
				Context.MODE_PRIVATE);
		// Returns 0 when unset, the same as a stored longitude of 0.
		return pref.getFloat("longitude", 0);

	}

	public static void setLastLongitude(Context context, float longitude) {

		SharedPreferences pref = context.getSharedPreferences(preference_name,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putFloat("longitude", longitude);
		editor.commit();

	}

	public static long getLastUpdateTime(Context context) {

		SharedPreferences pref = context.getSharedPreferences(preference_name,
				Context.MODE_PRIVATE);
		// 0 when never set; the unit is whatever the caller passed to setLastUpdateTime.
		return pref.getLong("updateTime", 0);

	}

	public static void setLastUpdateTime(Context context, long updateTime) {

		SharedPreferences pref = context.getSharedPreferences(preference_name,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putLong("updateTime", updateTime);
		editor.commit();

	}
	
	public static String getUnique(Context context) {

		SharedPreferences pref = context.getSharedPreferences(
				preference_name, Context.MODE_PRIVATE);
		// Empty string until setUnique stores a value.
		return pref.getString("unique", "");
	}

	public static void setUnique(Context context, String unique) {

		SharedPreferences pref = context.getSharedPreferences(
				preference_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putString("unique", unique);
		editor.commit();

	}

}
