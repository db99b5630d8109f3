// Stand-in for the game's com.fs.starfarer.api.campaign.SectorEntityToken: only the members the mod uses.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;

import java.util.Collection;

public interface SectorEntityToken {
    String getId();
    FactionAPI getFaction();
    MemoryAPI getMemoryWithoutUpdate();
    MarketAPI getMarket();
    Collection<String> getTags();
    boolean hasTag(String tag);
}
