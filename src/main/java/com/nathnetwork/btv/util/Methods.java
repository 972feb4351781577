/*
 * Static checks of device and settings: whether the system UI mode is television, whether the
 * context's screen size class is large or bigger, and whether the guide should come from the local
 * XML file. Each call reads the current configuration or setting, with nothing cached.
 */
package com.nathnetwork.btv.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import settings.Settings;
import settings.SettingsStore;

public class Methods {
    public static boolean isTv() {
        int uiMode = Resources.getSystem().getConfiguration().uiMode;
        return (uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isLargeScreen(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // Masking keeps only the size bits, and xlarge's size value is above large's, so it counts
        // too.
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // The guide comes from the downloaded XML file rather than from the panel.
    public static boolean usesXmlEpg() {
        // False when the key was never stored; this needs a SettingsStore to exist already.
        return ((SettingsStore) Settings.getInstance()).getBoolean("ORT_isXmlEpg", false);
    }
}
