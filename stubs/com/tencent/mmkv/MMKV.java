// Stand-in for the MMKV key-value store: the real library ships only with native libraries, which
// aren't available here. This one keeps values in SharedPreferences ("mmkv_" + id), unencrypted;
// the crypt key is only kept.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class MMKV {
    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;

    private static volatile Context appContext;

    private final SharedPreferences prefs;
    private volatile String cryptKey;

    private MMKV(SharedPreferences prefs, String cryptKey) {
        this.prefs = prefs;
        this.cryptKey = cryptKey;
    }

    public static String initialize(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
        return new File(appContext.getFilesDir(), "mmkv").getAbsolutePath();
    }

    public static MMKV mmkvWithID(String mmapID, int mode) {
        return mmkvWithID(mmapID, mode, null);
    }

    public static MMKV mmkvWithID(String mmapID, int mode, String cryptKey) {
        Context context = appContext;
        if (context == null) {
            throw new IllegalStateException("You should call MMKV.initialize() first.");
        }
        // The mode is ignored here, so MULTI_PROCESS_MODE gives no cross-process sharing, unlike
        // MMKV.
        return new MMKV(context.getSharedPreferences("mmkv_" + mmapID, Context.MODE_PRIVATE), cryptKey);
    }

    public boolean reKey(String cryptKey) {
        // Always true and re-encrypts nothing, unlike MMKV, which rewrites the stored data under
        // the new key.
        this.cryptKey = cryptKey;
        return true;
    }

    public String cryptKey() {
        return cryptKey;
    }

    public boolean encode(String key, boolean value) {
        return prefs.edit().putBoolean(key, value).commit();
    }

    public boolean encode(String key, int value) {
        return prefs.edit().putInt(key, value).commit();
    }

    public boolean encode(String key, long value) {
        return prefs.edit().putLong(key, value).commit();
    }

    public boolean encode(String key, String value) {
        return prefs.edit().putString(key, value).commit();
    }

    public boolean encode(String key, Set<String> value) {
        return prefs.edit().putStringSet(key, value == null ? null : new HashSet<>(value)).commit();
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public int decodeInt(String key, int defaultValue) {
        // A value stored under another type throws ClassCastException here, as SharedPreferences
        // does, whereas MMKV keeps no types and does not throw.
        return prefs.getInt(key, defaultValue);
    }

    public long decodeLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public String decodeString(String key) {
        return prefs.getString(key, null);
    }

    public String decodeString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public Set<String> decodeStringSet(String key, Set<String> defaultValue) {
        Set<String> stored = prefs.getStringSet(key, null);
        return stored == null ? defaultValue : new HashSet<>(stored);
    }

    public boolean containsKey(String key) {
        return prefs.contains(key);
    }

    public void removeValueForKey(String key) {
        prefs.edit().remove(key).commit();
    }

    public void clearAll() {
        prefs.edit().clear().commit();
    }
}
