// Stand-in for the game's faction: id, name, UI colours and the factions it is hostile to.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.FactionAPI;

import java.awt.Color;
import java.util.HashSet;
import java.util.Set;

public class Faction implements FactionAPI {
    private final String id, displayName;
    private final Color base;
    private final Set<String> hostile = new HashSet<String>();

    public Faction(String id, String displayName, Color base) {
        this.id = id;
        this.displayName = displayName;
        this.base = base;
    }

    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    public boolean isPlayerFaction() { return "player".equals(id); }
    public boolean isNeutralFaction() { return "neutral".equals(id); }
    /**
     * Hostility in this stub is only a set of faction ids toggled by setHostile, unlike the game,
     * which derives it from the reputation between the factions.
     */
    public boolean isHostileTo(String factionId) { return hostile.contains(factionId); }

    public void setHostile(String factionId, boolean isHostile) {
        if (isHostile) hostile.add(factionId);
        else hostile.remove(factionId);
    }

    public Color getBaseUIColor() { return base; }
    public Color getBrightUIColor() { return base.brighter(); }
    public Color getDarkUIColor() { return base.darker().darker(); }
}
