// Stand-in for the game's com.fs.starfarer.rpg.Person: the PersonAPI implementation.
package com.fs.starfarer.rpg;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.rules.Memory;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.characters.PersonalityAPI;

import java.util.LinkedHashSet;
import java.util.Set;

public class Person implements PersonAPI {
    private static int nextId = 1;

    private final String id = "person_" + (nextId++);
    private final CharacterStats stats = new CharacterStats();
    private final Memory memory = new Memory();
    private final Set<String> tags = new LinkedHashSet<String>();
    private FullName name = new FullName("", "");
    private String personalityId, rank = "", portrait = "graphics/portraits/portrait_generic.png";
    private String factionId = "player", aiCoreId;
    private boolean player;
    private CampaignFleetAPI fleet;

    public Person(String personalityId) { this.personalityId = personalityId; }

    public String getId() { return id; }
    public FullName getName() { return name; }
    public void setName(FullName name) { this.name = name; }
    public String getNameString() { return name.getFullName(); }
    public String getRank() { return rank; }
    public void setRankId(String rank) { this.rank = rank; }
    public String getPortraitSprite() { return portrait; }
    public PersonalityAPI getPersonalityAPI() { return Global.getSettings().getPersonaltySpec(personalityId); }
    public void setPersonality(String personalityId) { this.personalityId = personalityId; }
    public MutableCharacterStatsAPI getStats() { return stats; }
    public MemoryAPI getMemoryWithoutUpdate() { return memory; }

    /** The stats of the commander of the fleet the person serves in; null outside a fleet. */
    public MutableCharacterStatsAPI getFleetCommanderStats() {
        PersonAPI commander = fleet == null ? null : fleet.getCommander();
        return commander == null ? null : commander.getStats();
    }

    public void setFleet(CampaignFleetAPI fleet) { this.fleet = fleet; }

    public FactionAPI getFaction() { return Global.getSector() == null ? null : Global.getSector().getFaction(factionId); }
    public void setFaction(String factionId) { this.factionId = factionId; }
    public Set<String> getTags() { return tags; }
    public boolean hasTag(String tag) { return tags.contains(tag); }
    public void addTag(String tag) { tags.add(tag); }
    public String getAICoreId() { return aiCoreId; }
    public void setAICoreId(String coreId) { aiCoreId = coreId; }
    public boolean isAICore() { return aiCoreId != null; }

    /** A placeholder with no name, no core and not the player: an empty captain's chair. */
    public boolean isDefault() { return !player && aiCoreId == null && name.getFullName().isEmpty(); }

    public boolean isPlayer() { return player; }
    public void setPlayer(boolean player) { this.player = player; }
}
