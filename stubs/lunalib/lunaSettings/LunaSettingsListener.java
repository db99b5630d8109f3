// Stand-in for the settings library's lunalib.lunaSettings.LunaSettingsListener: only the members the mod uses.
package lunalib.lunaSettings;

public interface LunaSettingsListener {
    void settingsChanged(String modID);
}
