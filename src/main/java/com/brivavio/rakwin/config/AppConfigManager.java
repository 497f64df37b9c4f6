/*
 * Keeps the app's beacon and power-option settings in the default shared preferences and reads
 * fixed values from the bundled config.properties asset. One process-wide instance, built by
 * getInstance from the first Context it receives, serves every caller. Each public getter or
 * setter goes through a private typed helper that opens the default preferences and, for writes,
 * commits synchronously. The power-option flag is also cached in a field at construction, and its
 * setter keeps that field in step.
 */
package com.brivavio.rakwin.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AppConfigManager {

	// Singleton
	private static AppConfigManager mAppConfigManager;

	private Context mContext;
	/**
	 * Snapshot of the stored flag taken in the constructor. Only setPowerOptionsDisabling
	 * refreshes it, so a value written to the preferences by other code shows up only through
	 * getPowerOptionDisablingFromSharedSettings.
	 */
	private boolean mPowerOptionsDisabled;

	/**
	 * These keys name entries in the default preferences file, which other classes also read and
	 * write, so renaming a key leaves the value stored under the old name unread.
	 */
	public static final String PREFS_BEACON_PASSWORD = "PREFS_BEACON_PASSWORD";
	public static final String PREFS_BEACON_INSTANCE_ID = "PREFS_BEACON_INSTANCE_ID";
	public static final String PREFS_BEACON_MAC_ADDRESS = "PREFS_BEACON_MAC_ADDRESS";
	public static final String PREFS_BEACON_POWER_LEVEL = "PREFS_BEACON_POWER_LEVEL";
	public static final String PREFS_POWER_OPTIONS_DISABLING = "PREFS_POWER_OPTIONS_DISABLING";
	public static final String PREFS_NEXT_PASSWORD_CHANGE_TIME_MILLI = "PREFS_NEXT_PASSWORD_CHANGE_TIME_MILLI";

	private AppConfigManager(Context mContext) {
		this.mContext = mContext;
		this.mPowerOptionsDisabled = getPowerOptionDisablingFromSharedSettings();
	}

	/**
	 * The Context stored is the one from the first call, and every later call uses it whatever it
	 * passes.
	 */
	public static synchronized AppConfigManager getInstance(Context context) {
		if (mAppConfigManager == null) { // si il n'existe pas encore
			synchronized (AppConfigManager.class) {
				if (mAppConfigManager == null) {
					mAppConfigManager = new AppConfigManager(context);
				}
			}
		}
		return mAppConfigManager;
	}

	/**
	 * Opens and parses the asset again on every call. It returns null when the key is absent, and
	 * a missing or unreadable asset surfaces as IOException.
	 */
	public String getConfigProperty(String key, Context context) throws IOException {
		Properties properties = new Properties();
		AssetManager assetManager = context.getAssets();
		InputStream inputStream = assetManager.open("config.properties");
		try {
			properties.load(inputStream);
		} finally {
			inputStream.close();
		}
		return properties.getProperty(key);
	}

	public boolean getPowerOptionsDisabling() {
		return this.mPowerOptionsDisabled;
	}

	public boolean getPowerOptionDisablingFromSharedSettings() {
		return getBoolean(PREFS_POWER_OPTIONS_DISABLING, false);
	}

	public void setPowerOptionsDisabling(boolean disabled) {
		saveBoolean(PREFS_POWER_OPTIONS_DISABLING, disabled);
		mPowerOptionsDisabled = disabled;
	}

	/**
	 * Yields the empty string only when reading the asset throws. A key absent from the asset
	 * gives null, which then becomes the fallback of getBeaconLockPasswordFromSharedSettings as
	 * well.
	 */
	public String getBeaconDefaultLockPassword() {
		String inputPassword = "";
		try {
			inputPassword = getConfigProperty("rakwin_beacon_default_password", mContext);
		} catch (Exception e) { }
		return inputPassword;
	}
	
	public String getBeaconLockPasswordFromSharedSettings() {
		// The default is evaluated before getString runs, so the asset is read on each call even
		// when a stored password exists.
		return getString(PREFS_BEACON_PASSWORD, getBeaconDefaultLockPassword());
	}

	public void setBeaconLockPassword(String pwd) {
		saveString(PREFS_BEACON_PASSWORD, pwd);
	}

	public void setBeaconInstanceID(String InstanceID) {
		saveString(PREFS_BEACON_INSTANCE_ID, InstanceID);
    }

	public String getBeaconInstanceIDFromSharedSettings() {
		return getString(PREFS_BEACON_INSTANCE_ID, "");
	}

	public void setBeaconMacAddress(String macAddress) {
		saveString(PREFS_BEACON_MAC_ADDRESS, macAddress);
    }

	public String getBeaconMacAddressFromSharedSettings() {
		return getString(PREFS_BEACON_MAC_ADDRESS, "");
	}

	public int getBeaconBatteryLevelFromSharedSettings() {
		// -1 means no level has been stored yet.
		return getInt(PREFS_BEACON_POWER_LEVEL, -1);
	}

	public void setBeaconBatteryLevel(int level) {
		saveInt(PREFS_BEACON_POWER_LEVEL, level);
    }

	public long getNextPasswordChangeTimeMilli() {
		// With nothing stored, the current time is returned, so a check like now >= next sees the
		// change as already due; an empty store read at 1000 ms returns 1000.
		return getLong(PREFS_NEXT_PASSWORD_CHANGE_TIME_MILLI, System.currentTimeMillis());
	}

	public void setNextPasswordChangeTimeMilli(long timeMilli) {
		saveLong(PREFS_NEXT_PASSWORD_CHANGE_TIME_MILLI, timeMilli);
	}

	/**
	 * Wipes the whole default preferences file, including keys written by other classes. The
	 * cached power-option field keeps its old value until setPowerOptionsDisabling is called.
	 */
	public void removeAllSettings() {
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().clear().commit();
	}
	
	private boolean getBoolean(String key, boolean defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(key, defaultValue);
	}
	
	/**
	 * commit writes before returning, so a read right after sees the new value; its boolean result
	 * is discarded here and in the other save helpers.
	 */
	private void saveBoolean(String key, boolean value) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    	Editor editor = sharedPrefs.edit();
    	editor.putBoolean(key, value);
        editor.commit();
	}

	private String getString(String key, String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, defaultValue);
	}
	
	private void saveString(String key, String value) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    	Editor editor = sharedPrefs.edit();
    	editor.putString(key, value);
        editor.commit();
	}

	private int getInt(String key, int defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getInt(key, defaultValue);
	}

	private void saveInt(String key, int value) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    	Editor editor = sharedPrefs.edit();
    	editor.putInt(key, value);
        editor.commit();
	}

	private long getLong(String key, long defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getLong(key, defaultValue);
	}

	private void saveLong(String key, long value) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    	Editor editor = sharedPrefs.edit();
    	editor.putLong(key, value);
        editor.commit();
	}

}
