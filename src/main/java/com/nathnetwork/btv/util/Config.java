/*
 * One constant, shared by SettingsStore and SearchTask, naming the preferences file and the folder
 * of the guide file.
 */
package com.nathnetwork.btv.util;

public class Config {
    // The app's package: the settings file's name and the data folder's.
    public static final String BUNDLE_ID = "com.realm.sportbutton";
}
