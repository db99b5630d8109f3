// Stand-in for the game's com.fs.starfarer.api.campaign.LocationAPI: only the members the mod uses.
package com.fs.starfarer.api.campaign;

import java.util.List;

public interface LocationAPI {
    String getName();
    List<SectorEntityToken> getAllEntities();
    List<CampaignFleetAPI> getFleets();
    void addEntity(SectorEntityToken entity);
    void removeEntity(SectorEntityToken entity);
}
