// Stand-in for the settings library's lunalib.lunaSettings.LunaSettings: only the members the mod uses.
package lunalib.lunaSettings;

public class LunaSettings {
}
