// Stand-in for the game's fleet AI interface (CampaignFleetAIAPI): only the members the mod uses.
package com.fs.starfarer.api.campaign;

public interface CampaignFleetAIAPI {
    boolean isHostileTo(SectorEntityToken other);
}
