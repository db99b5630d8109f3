// Stand-in for the game's com.fs.starfarer.api.campaign.BattleAPI: only the members the mod uses.
package com.fs.starfarer.api.campaign;

import java.util.List;

public interface BattleAPI {
    boolean isPlayerInvolved();
    boolean isOnPlayerSide(CampaignFleetAPI fleet);
    List<CampaignFleetAPI> getPlayerSide();
    List<CampaignFleetAPI> getNonPlayerSide();
    /** The fleet that stands for the whole side in combat. */
    CampaignFleetAPI getPlayerCombined();
    CampaignFleetAPI getNonPlayerCombined();
}
