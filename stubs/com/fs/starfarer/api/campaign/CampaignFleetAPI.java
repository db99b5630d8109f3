// Stand-in for the game's com.fs.starfarer.api.campaign.CampaignFleetAPI: only the members the mod uses.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.characters.PersonAPI;

public interface CampaignFleetAPI extends SectorEntityToken {
    FleetDataAPI getFleetData();
    CargoAPI getCargo();
    PersonAPI getCommander();
    void setCommander(PersonAPI commander);
    CampaignFleetAIAPI getAI();
    String getNameWithFaction();
    boolean isPlayerFleet();
    boolean isDespawning();
}
