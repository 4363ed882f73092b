/*
 * Keeps string tags in a private SharedPreferences file through one lazily created shared
 * instance. init must run before any store or lookup, since mTagPrefs stays null until then. Plain
 * tags are saved with the value "true", key-value tags with their given value, and both kinds
 * share one key space.
 */
package com.valdedex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Set;

public class R1PrefStorage {
    private static R1PrefStorage sInstance;

    private Set<String> preDefinedKeyValTags;

    private SharedPreferences mTagPrefs;

    private HashMap<String, String> tagKeyMap;

    private R1PrefStorage() {
        tagKeyMap = new HashMap<>();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized R1PrefStorage getInstance() {
        if (sInstance == null) {
            sInstance = new R1PrefStorage();
        }
        return sInstance;
    }

    public void init(Context context) {
        mTagPrefs = context.getSharedPreferences("TagsPrefs", Context.MODE_PRIVATE);
    }

    public synchronized void storeTag(final String key) {//Store non-keyVal tag
        SharedPreferences.Editor editor = mTagPrefs.edit();
        editor.putString(key, "true");
        // commit writes to disk before returning, blocking the calling thread.
        editor.commit();
    }

    public synchronized void storeTag(final String key, final String value) { //Store keyVal tags
        SharedPreferences.Editor editor = mTagPrefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Checks key presence only, so a plain tag and a key-value tag are both reported as available.
     */
    public boolean isTagAvailable(String key) {
        return mTagPrefs.contains(key);
    }

    public void setPredefinedKeyValTags(Set<String> preDefinedKeyValTags) {
        this.preDefinedKeyValTags = preDefinedKeyValTags;
    }

}
