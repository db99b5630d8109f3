// Stand-in for the game's settings: version, numeric settings, skill and personality specs, plugins, and the
// spreadsheets in the mod folder (the working directory).
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;
import com.fs.starfarer.api.characters.PersonalityAPI;
import com.fs.starfarer.api.characters.SkillSpecAPI;
import com.fs.starfarer.api.impl.campaign.OfficerLevelupPluginImpl;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.CustomPanelImpl;
import com.fs.starfarer.rpg.Personality;
import com.fs.starfarer.rpg.SkillSpec;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsImpl implements SettingsAPI {
    public static final String GAME_VERSION = "0.98a-RC8";

    private final Map<String, Float> floats = new HashMap<String, Float>();
    private final Map<String, SkillSpecAPI> skills = new LinkedHashMap<String, SkillSpecAPI>();
    private final Map<String, PersonalityAPI> personalities = new LinkedHashMap<String, PersonalityAPI>();
    private final Map<String, Object> plugins = new HashMap<String, Object>();
    private File modDir = new File(".");

    public SettingsImpl() {
        // These three values are fixed here, whereas the game loads its settings from
        // settings.json, where mods can change them.
        floats.put("officerMaxLevel", 5f);
        floats.put("officerMaxEliteSkills", 1f);
        floats.put("officerXPRequiredMult", 1f);
        for (SkillSpec s : SkillSpec.defaults()) skills.put(s.getId(), s);
        for (Personality p : Personality.defaults()) personalities.put(p.getId(), p);
        plugins.put("officerLevelUp", new OfficerLevelupPluginImpl());
    }

    /**
     * A game.version system property, when set, replaces the fixed version string; the game
     * reports only its own version.
     */
    public String getGameVersion() { return System.getProperty("game.version", GAME_VERSION); }

    public float getFloat(String key) {
        Float v = floats.get(key);
        if (v == null) throw new RuntimeException("Setting [" + key + "] not found");
        return v;
    }

    public List<String> getSortedSkillIds() { return new ArrayList<String>(skills.keySet()); }
    public SkillSpecAPI getSkillSpec(String skillId) { return skills.get(skillId); }
    public PersonalityAPI getPersonaltySpec(String id) { return personalities.get(id); }
    public Object getPlugin(String id) { return plugins.get(id); }
    public void setPlugin(String id, Object plugin) { plugins.put(id, plugin); }
    public ClassLoader getScriptClassLoader() { return SettingsImpl.class.getClassLoader(); }

    /** The rows of the mod's csv, one object per row; a later row with the same id replaces an earlier one. */
    public JSONArray getMergedSpreadsheetDataForMod(String idColumn, String path, String masterMod) throws IOException {
        // Only the one csv under the working directory is read and masterMod is ignored, unlike
        // the game, which merges the file from every enabled mod.
        File f = new File(modDir, path);
        if (!f.isFile()) throw new RuntimeException("Spreadsheet [" + path + "] not found in any mod");
        Map<String, JSONObject> byId = new LinkedHashMap<String, JSONObject>();
        for (Map<String, String> row : readCsv(f)) {
            String id = row.get(idColumn);
            if (id == null || id.isEmpty()) continue;
            byId.put(id, new JSONObject(row));
        }
        return new JSONArray(byId.values());
    }

    public CustomPanelAPI createCustom(float width, float height, CustomUIPanelPlugin plugin) {
        // The plugin argument is ignored in this stub, unlike the game, whose custom panel calls
        // its plugin to render, advance and handle input.
        return new CustomPanelImpl(width, height);
    }

    /** Reads a csv with a header row; quoted cells may hold commas, quotes ("") and line breaks; '#' rows and blank rows are skipped. */
    public static List<Map<String, String>> readCsv(File f) throws IOException {
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        List<List<String>> rows = new ArrayList<List<String>>();
        List<String> row = new ArrayList<String>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (quoted) {
                if (ch == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') { cell.append('"'); i++; }
                else if (ch == '"') quoted = false;
                else cell.append(ch);
            } else if (ch == '"') quoted = true;
            else if (ch == ',') { row.add(cell.toString()); cell.setLength(0); }
            else if (ch == '\n') { row.add(cell.toString()); cell.setLength(0); rows.add(row); row = new ArrayList<String>(); }
            else if (ch != '\r' && ch != '\uFEFF') cell.append(ch);
        }
        if (cell.length() > 0 || !row.isEmpty()) { row.add(cell.toString()); rows.add(row); }
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        if (rows.isEmpty()) return out;
        List<String> header = rows.get(0);
        for (List<String> r : rows.subList(1, rows.size())) {
            if (String.join("", r).trim().isEmpty() || r.get(0).startsWith("#")) continue;
            Map<String, String> m = new LinkedHashMap<String, String>();
            for (int c = 0; c < header.size(); c++) m.put(header.get(c).trim(), c < r.size() ? r.get(c) : "");
            out.add(m);
        }
        return out;
    }
}
