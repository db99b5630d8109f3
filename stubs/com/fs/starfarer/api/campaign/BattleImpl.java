// Stand-in for the game's battle: the fleets on the player's side and on the other side.
package com.fs.starfarer.api.campaign;

import java.util.ArrayList;
import java.util.List;

public class BattleImpl implements BattleAPI {
    private final List<CampaignFleetAPI> playerSide = new ArrayList<CampaignFleetAPI>();
    private final List<CampaignFleetAPI> nonPlayerSide = new ArrayList<CampaignFleetAPI>();

    /** The first fleet of each side leads it and stands for it in combat. */
    public BattleImpl(CampaignFleetAPI playerSideLead, CampaignFleetAPI otherSideLead) {
        playerSide.add(playerSideLead);
        nonPlayerSide.add(otherSideLead);
    }

    public boolean isPlayerInvolved() {
        for (CampaignFleetAPI f : playerSide) if (f.isPlayerFleet()) return true;
        return false;
    }

    public boolean isOnPlayerSide(CampaignFleetAPI fleet) { return playerSide.contains(fleet); }
    public List<CampaignFleetAPI> getPlayerSide() { return new ArrayList<CampaignFleetAPI>(playerSide); }
    public List<CampaignFleetAPI> getNonPlayerSide() { return new ArrayList<CampaignFleetAPI>(nonPlayerSide); }
    public CampaignFleetAPI getPlayerCombined() { return playerSide.get(0); }
    public CampaignFleetAPI getNonPlayerCombined() { return nonPlayerSide.get(0); }
}
