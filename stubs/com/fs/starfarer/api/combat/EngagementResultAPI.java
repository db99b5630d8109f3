// Stand-in for the game's com.fs.starfarer.api.combat.EngagementResultAPI: only the members the mod uses.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.campaign.EngagementResultForFleetAPI;

public interface EngagementResultAPI {
    boolean didPlayerWin();
    EngagementResultForFleetAPI getWinnerResult();
    EngagementResultForFleetAPI getLoserResult();
}
