/*
 * Static helpers over one private preference file. It holds the login id, password, status and
 * return URL that MainActivity writes from the page bridge and reads at start to choose between
 * auto-login and the gate page.
 */
package com.galtetro.mkeds;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceManager {
    private final static String PREFERENCE_KEY = "";

    public final static String PREF_ID = "PREF_ID";
    public final static String PREF_PW = "PREF_PW";
    public final static String PREF_STAT = "PREF_STAT";
    public final static String PREF_RETURN_URL = "PREF_RETURN_URL";

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Writes one string with a synchronous commit and returns whether it succeeded; it also
     * returns false if no preference object was obtained.
     */
    public static boolean putString(Context context, String key, String value) {
        SharedPreferences pref = get(context);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putString(key, value);
            return edit.commit();
        }

        return false;
    }

    /**
     * Returns defValue when the key has never been written.
     */
    public static String getString(Context context, String key, String defValue) {
        return get(context).getString(key, defValue);
    }
}
