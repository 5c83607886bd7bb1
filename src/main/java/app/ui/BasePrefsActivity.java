/*
 * Activity base that loads the default SharedPreferences in onCreate and wraps typed reads and
 * writes around them. Until onCreate has run, prefs is null, so reads return the caller's default
 * and writes are dropped without notice. Writes use apply, which updates the in-memory values at
 * once and saves to disk in the background.
 */
package app.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class BasePrefsActivity extends Activity {
    public SharedPreferences prefs;

    public int readInt(String key, int defaultValue) {
        return prefs != null ? prefs.getInt(key, defaultValue) : defaultValue;
    }

    public String readString(String key, String defaultValue) {
        return prefs != null ? prefs.getString(key, defaultValue) : defaultValue;
    }

    public boolean readBoolean(String key, boolean defaultValue) {
        return prefs != null ? prefs.getBoolean(key, defaultValue) : defaultValue;
    }

    public void writeInt(String key, int value) {
        if (prefs != null) {
            prefs.edit().putInt(key, value).apply();
        }
    }

    public void writeString(String key, String value) {
        if (prefs != null) {
            prefs.edit().putString(key, value).apply();
        }
    }

    public void writeBoolean(String key, boolean value) {
        if (prefs != null) {
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any read or write helper is used, including those a subclass calls
        // after super.onCreate.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }
}
