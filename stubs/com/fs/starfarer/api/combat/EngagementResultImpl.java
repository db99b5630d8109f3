// Stand-in for the game's engagement result: who won and each side's result.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.campaign.EngagementResultForFleetAPI;

public class EngagementResultImpl implements EngagementResultAPI {
    private final boolean playerWon;
    private final EngagementResultForFleetAPI player, enemy;

    public EngagementResultImpl(boolean playerWon, EngagementResultForFleetAPI player, EngagementResultForFleetAPI enemy) {
        this.playerWon = playerWon;
        this.player = player;
        this.enemy = enemy;
    }

    public boolean didPlayerWin() { return playerWon; }
    public EngagementResultForFleetAPI getWinnerResult() { return playerWon ? player : enemy; }
    public EngagementResultForFleetAPI getLoserResult() { return playerWon ? enemy : player; }
    public EngagementResultForFleetAPI getPlayerResult() { return player; }
}
