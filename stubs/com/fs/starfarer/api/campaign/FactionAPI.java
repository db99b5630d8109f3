// Stand-in for the game's com.fs.starfarer.api.campaign.FactionAPI: only the members the mod uses.
package com.fs.starfarer.api.campaign;

import java.awt.Color;

public interface FactionAPI {
    String getId();
    String getDisplayName();
    boolean isPlayerFaction();
    boolean isNeutralFaction();
    boolean isHostileTo(String factionId);
    void setHostile(String factionId, boolean hostile);
    Color getBaseUIColor();
    Color getBrightUIColor();
    Color getDarkUIColor();
}
