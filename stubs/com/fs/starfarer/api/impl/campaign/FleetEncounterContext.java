// Stand-in for the game's com.fs.starfarer.api.impl.campaign.FleetEncounterContext: the state of one fleet encounter,
// fed the engagement results: captains' time on the field, the battle difficulty and the XP gained.
package com.fs.starfarer.api.impl.campaign;

import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.EngagementResultForFleetAPI;
import com.fs.starfarer.api.campaign.FleetEncounterContextPlugin;
import com.fs.starfarer.api.combat.DeployedFleetMemberAPI;
import com.fs.starfarer.api.combat.EngagementResultAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.List;

public class FleetEncounterContext implements FleetEncounterContextPlugin {
    /** XP for each deployment point of enemy ships destroyed or disabled, times the difficulty. */
    public static final float XP_PER_ENEMY_DP_LOST = 100f;

    float xpGained;
    private final BattleAPI battle;
    private final DataForEncounterSide playerData, otherData;
    private boolean engagedInHostilities, computedDifficulty;
    private float difficulty = 1f;
    private EngagementResultAPI lastResult;

    public FleetEncounterContext(BattleAPI battle) {
        this.battle = battle;
        playerData = new DataForEncounterSide();
        otherData = new DataForEncounterSide();
    }

    public BattleAPI getBattle() { return battle; }
    public boolean isEngagedInHostilities() { return engagedInHostilities; }
    public boolean isComputedDifficulty() { return computedDifficulty; }
    public float getDifficulty() { return difficulty; }

    public DataForEncounterSide getDataFor(CampaignFleetAPI fleet) {
        return battle.isOnPlayerSide(fleet) ? playerData : otherData;
    }

    public float computePlayerContribFraction() {
        float side = 0f, own = 0f;
        for (CampaignFleetAPI f : battle.getPlayerSide()) {
            float dp = deploymentPoints(f.getFleetData().getMembersListCopy());
            side += dp;
            if (f.isPlayerFleet()) own += dp;
        }
        return side <= 0f ? 1f : own / side;
    }

    /** The other side's deployment points over the player side's. */
    public void computeBattleDifficulty() {
        float player = 0f, other = 0f;
        for (CampaignFleetAPI f : battle.getPlayerSide()) player += deploymentPoints(f.getFleetData().getMembersListCopy());
        for (CampaignFleetAPI f : battle.getNonPlayerSide()) other += deploymentPoints(f.getFleetData().getMembersListCopy());
        difficulty = other / Math.max(1f, player);
        computedDifficulty = true;
    }

    /**
     * Records one engagement: hostilities have begun, and each captain's time on the field is added to its side.
     * An autoresolved engagement has no deployments: every captain of the side's fleet counts as there throughout.
     */
    public void processEngagementResults(EngagementResultAPI result) {
        lastResult = result;
        engagedInHostilities = true;
        for (EngagementResultForFleetAPI r : new EngagementResultForFleetAPI[]{result.getWinnerResult(), result.getLoserResult()}) {
            DataForEncounterSide data = getDataFor(r.getFleet());
            List<DeployedFleetMemberAPI> ever = r.getAllEverDeployedCopy();
            if (ever == null) {
                for (FleetMemberAPI m : r.getFleet().getFleetData().getMembersListCopy()) {
                    if (m.getCaptain() != null) data.addTimeDeployed(m.getCaptain(), r.getFleet(), 1f);
                }
                continue;
            }
            for (DeployedFleetMemberAPI d : ever) {
                FleetMemberAPI m = d.getMember();
                if (m == null || m.getCaptain() == null) continue;
                data.addTimeDeployed(m.getCaptain(), r.getFleet(), d.getShip().getFullTimeDeployed());
            }
        }
    }

    /** Adds the XP of the last engagement (enemy ships destroyed or disabled) to xpGained and returns the total. */
    public float computeXpGained() {
        if (lastResult == null) return xpGained;
        if (!computedDifficulty) computeBattleDifficulty();
        EngagementResultForFleetAPI enemy = battle.isOnPlayerSide(lastResult.getWinnerResult().getFleet())
                ? lastResult.getLoserResult() : lastResult.getWinnerResult();
        float lost = deploymentPoints(enemy.getDestroyed()) + deploymentPoints(enemy.getDisabled());
        xpGained += lost * XP_PER_ENEMY_DP_LOST * difficulty;
        lastResult = null;
        return xpGained;
    }

    private static float deploymentPoints(List<FleetMemberAPI> members) {
        float sum = 0f;
        for (FleetMemberAPI m : members) sum += m.getDeploymentPointsCost();
        return sum;
    }
}
