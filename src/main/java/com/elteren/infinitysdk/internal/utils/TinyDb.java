package com.elteren.infinitysdk.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Map;

/**
 * The SDK's store on the app's default SharedPreferences. Objects and lists are kept as Gson JSON
 * strings under their key.
 */
public class TinyDb {

    private final SharedPreferences preferences;

    public TinyDb(Context context) {
        // The app's default preferences, so SDK keys share a namespace with the app's own keys.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * @return the value, or "" when the key is absent
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background; a read right after sees the new value in memory.
        preferences.edit().putString(key, value).apply();
    }

    /**
     * @return the object read back from its JSON, or null when the key is absent
     */
    public <T> T getObject(String key, Class<T> classOfT) {
        String json = preferences.getString(key, null);
        // A stored string that is not JSON for classOfT makes Gson throw.
        return json == null ? null : new Gson().fromJson(json, classOfT);
    }

    public void putObject(String key, Object object) {
        // A null object is stored as the JSON text null and reads back as null.
        putString(key, new Gson().toJson(object));
    }

    public Map<String, ?> getAll() {
        return preferences.getAll();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    /**
     * @return a mutable list, empty when the key is absent
     */
    public ArrayList<String> getListString(String key) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return new ArrayList<>();
        }
        // The anonymous TypeToken keeps the element type String at runtime.
        return new Gson().fromJson(json, new TypeToken<ArrayList<String>>() { }.getType());
    }

    public void putListString(String key, ArrayList<String> list) {
        // Stored as a JSON array, the form getListString reads back.
        putObject(key, list);
    }
}
