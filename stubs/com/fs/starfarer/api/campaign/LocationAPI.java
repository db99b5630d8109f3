// Stand-in for the game's com.fs.starfarer.api.campaign.LocationAPI: only the members the mod uses.
package com.fs.starfarer.api.campaign;

import java.util.List;

public interface LocationAPI {
    List<SectorEntityToken> getAllEntities();
    List<CampaignFleetAPI> getFleets();
}
