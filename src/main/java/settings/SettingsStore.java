/*
 * Wraps one private SharedPreferences file, and its constructor also registers the store as
 * Settings' shared instance, replacing any earlier one. Reads fall back to the given default for a
 * missing key. putString uses apply, so the value is visible in memory at once while the disk
 * write happens later.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.nathnetwork.btv.util.Config;

// The settings kept in the SharedPreferences file named Config.BUNDLE_ID.
public class SettingsStore extends Settings {
    private final SharedPreferences preferences;

    public SettingsStore(Context context) {
        preferences = context.getSharedPreferences(Config.BUNDLE_ID, Context.MODE_PRIVATE);
        instance = this;
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }
}
