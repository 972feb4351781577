/*
 * getInstance returns null until a SettingsStore has been constructed, and the most recently built
 * store wins.
 */
package settings;

// The app's settings; DataLoader loads the store that getInstance returns.
public abstract class Settings {
    static Settings instance;

    public static Settings getInstance() {
        return instance;
    }
}
