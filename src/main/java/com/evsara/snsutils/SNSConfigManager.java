/*
 * Lazily created singleton that keeps string config values in memory and ints or strings in the
 * private SharedPreferences file NSDefaults. It also looks up string resources by name, logs under
 * the tag SNSConfigManager, and holds the game data and Facebook listeners that other helpers use
 * to reach the game. setContext must come first for anything that touches preferences or
 * resources.
 */
package com.evsara.snsutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Settings the game hands in, and the NSDefaults kept in the app's SharedPreferences.
 */
public class SNSConfigManager {
    private static SNSConfigManager _manager = null;

    Context context;
    HashMap<String,String> configValues = new HashMap<String,String>();
    SNSGameDataListener gameDataListener;
    SNSFacebookListener facebookListener;

    public static SNSConfigManager getConfigManager() {
        if (_manager == null) {
            _manager = new SNSConfigManager();
        }
        return _manager;
    }

    public void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * Cheap to call each time, because Android caches one SharedPreferences instance per file
     * name.
     */
    private SharedPreferences getDefaults() {
        return context.getSharedPreferences("NSDefaults", Context.MODE_PRIVATE);
    }

    public int getNSDefaultInt(String key) {
        return getDefaults().getInt(key, 0);
    }

    public void setNSDefaultInt(String key, int value) {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so a following get already sees the value.
        getDefaults().edit().putInt(key, value).apply();
    }

    public String getNSDefaultValue(String key) {
        return getDefaults().getString(key, null);
    }

    public void setNSDefaultValue(String key, String value) {
        getDefaults().edit().putString(key, value).apply();
    }

    /**
     * Today as a day stamp, for example 20261216.
     */
    public int getTodayDate() {
        // Locale.US keeps the digits ASCII whatever the device locale, so parseInt can read them;
        // as ints, a later day always gives the larger stamp.
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
    }

    public String getConfigValue(String key) {
        return configValues.get(key);
    }

    public void setConfigValue(String key, String value) {
        configValues.put(key, value);
    }

    public int getSystemInfoInt(String key) {
        String value = getConfigValue(key);
        // A missing key reads as 0; a value that is not a whole number makes parseInt throw
        // NumberFormatException.
        if (value == null) {
            return 0;
        }
        return Integer.parseInt(value);
    }

    public String getLocalizedString(String key) {
        return getLocalizedString(key, key);
    }

    /**
     * The app's string resource of that name, else defaultValue.
     */
    public String getLocalizedString(String key, String defaultValue) {
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        // getIdentifier returns 0 when no string resource has that name.
        if (id == 0) {
            return defaultValue;
        }
        return context.getString(id);
    }

    public void logErrorInfo(String msg) {
        Log.e("SNSConfigManager", msg);
    }

    public SNSGameDataListener getGameDataListener() {
        return gameDataListener;
    }

    public void setGameDataListener(SNSGameDataListener listener) {
        gameDataListener = listener;
    }

    public SNSFacebookListener getSNSFacebookListener() {
        return facebookListener;
    }

    public void setSNSFacebookListener(SNSFacebookListener listener) {
        facebookListener = listener;
    }
}
