// Stand-in for the settings library's lunalib.lunaSettings.LunaSettings: values start at the defaults in the mod's
// data/config/LunaSettings.csv (the mod being the one whose mod_info.json is in the working directory).
package lunalib.lunaSettings;

import com.fs.starfarer.api.SettingsImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LunaSettings {
    private static final List<LunaSettingsListener> listeners = new ArrayList<LunaSettingsListener>();
    private static Map<String, Map<String, String>> values;

    /** Mod id to its settings (key to value text), read once from the mod folder. */
    private static synchronized Map<String, Map<String, String>> values() {
        if (values != null) return values;
        values = new HashMap<String, Map<String, String>>();
        try {
            String info = new String(Files.readAllBytes(new File("mod_info.json").toPath()), StandardCharsets.UTF_8);
            Map<String, String> mod = new HashMap<String, String>();
            for (Map<String, String> row : SettingsImpl.readCsv(new File("data/config/LunaSettings.csv"))) {
                mod.put(row.get("fieldID"), row.get("defaultValue"));
            }
            values.put(new JSONObject(info).getString("id"), mod);
        } catch (Exception e) {
            System.out.println("LunaSettings: no settings read (" + e + ")");
        }
        return values;
    }

    private static String raw(String modId, String key) {
        Map<String, String> mod = values().get(modId);
        return mod == null ? null : mod.get(key);
    }

    public static Float getFloat(String modId, String key) {
        try { String v = raw(modId, key); return v == null ? null : Float.valueOf(v.trim()); }
        catch (NumberFormatException e) { return null; }
    }

    public static Integer getInt(String modId, String key) {
        Float v = getFloat(modId, key);
        return v == null ? null : Math.round(v);
    }

    public static Boolean getBoolean(String modId, String key) {
        String v = raw(modId, key);
        return v == null ? null : Boolean.valueOf(v.trim());
    }

    public static String getString(String modId, String key) { return raw(modId, key); }

    /** A new application start: values back to the defaults, no listeners. */
    public static synchronized void reset() { values = null; listeners.clear(); }

    public static void addSettingsListener(LunaSettingsListener listener) { listeners.add(listener); }

    /** As the player changing a value in the settings screen: stored, then every listener hears the mod id. */
    public static void set(String modId, String key, Object value) {
        Map<String, String> mod = values().get(modId);
        if (mod == null) values().put(modId, mod = new HashMap<String, String>());
        mod.put(key, String.valueOf(value));
        for (LunaSettingsListener l : new ArrayList<LunaSettingsListener>(listeners)) l.settingsChanged(modId);
    }
}
