// Stand-in for the game's com.fs.starfarer.api.SettingsAPI: only the members the mod uses.
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;
import com.fs.starfarer.api.characters.PersonalityAPI;
import com.fs.starfarer.api.characters.SkillSpecAPI;
import com.fs.starfarer.api.ui.CustomPanelAPI;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public interface SettingsAPI {
    String getGameVersion();
    float getFloat(String key);
    List<String> getSortedSkillIds();
    SkillSpecAPI getSkillSpec(String skillId);
    PersonalityAPI getPersonaltySpec(String id);
    Object getPlugin(String id);
    ClassLoader getScriptClassLoader();
    JSONArray getMergedSpreadsheetDataForMod(String idColumn, String path, String masterMod) throws IOException, JSONException;
    CustomPanelAPI createCustom(float width, float height, CustomUIPanelPlugin plugin);
}
