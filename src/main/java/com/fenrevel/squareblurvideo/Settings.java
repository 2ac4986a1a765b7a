/*
 * Wraps the app's private shared preferences, opened through the application context.
 * getPurchaseFlag reads false until true has been stored under purchase_flag.
 */
package com.fenrevel.squareblurvideo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored preferences.
 */
public class Settings {

	private static final String PREFS_NAME = "squareblurvideo_settings";
	private static final String PURCHASE_FLAG = "purchase_flag";
	private final SharedPreferences preferences;

	private Settings(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static Settings getSettings(Context context) {
		return new Settings(context);
	}

	public boolean getPurchaseFlag() {
		return preferences.getBoolean(PURCHASE_FLAG, false);
	}
}
