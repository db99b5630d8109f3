// Stand-in for the game's com.fs.starfarer.api.characters.PersonAPI: only the members the mod uses.
package com.fs.starfarer.api.characters;

import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import java.util.Set;

public interface PersonAPI {
    String getId();
    FullName getName();
    void setName(FullName name);
    String getNameString();
    String getRank();
    String getPortraitSprite();
    PersonalityAPI getPersonalityAPI();
    void setPersonality(String personalityId);
    MutableCharacterStatsAPI getStats();
    MutableCharacterStatsAPI getFleetCommanderStats();
    MemoryAPI getMemoryWithoutUpdate();
    FactionAPI getFaction();
    void setFaction(String factionId);
    Set<String> getTags();
    boolean hasTag(String tag);
    void addTag(String tag);
    String getAICoreId();
    void setAICoreId(String coreId);
    boolean isAICore();
    boolean isDefault();
    boolean isPlayer();
}
