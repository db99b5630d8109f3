// Stand-in for the game's com.fs.starfarer.api.campaign.econ.EconomyAPI: only the members the mod uses.
package com.fs.starfarer.api.campaign.econ;

import java.util.List;

public interface EconomyAPI {
    List<MarketAPI> getMarketsCopy();
}
