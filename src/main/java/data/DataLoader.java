/*
 * The store it constructs is reachable only through the static instance it registers, so a
 * DataLoader must be made before any Settings.getInstance call.
 */
package data;

import android.content.Context;

import settings.SettingsStore;

// Loads the stored settings, so that Settings.getInstance() returns them.
public class DataLoader {
    public DataLoader(Context context) {
        new SettingsStore(context);
    }
}
