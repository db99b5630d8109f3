// Stand-in for the game's com.fs.starfarer.api.campaign.EngagementResultForFleetAPI: only the members the mod uses.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.combat.DeployedFleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.List;

public interface EngagementResultForFleetAPI {
    CampaignFleetAPI getFleet();
    /** Every ship this side put on the field; null after an autoresolved battle, which has no deployments. */
    List<DeployedFleetMemberAPI> getAllEverDeployedCopy();
    /** Still on the field at the end. */
    List<FleetMemberAPI> getDeployed();
    List<FleetMemberAPI> getDestroyed();
    List<FleetMemberAPI> getDisabled();
    List<FleetMemberAPI> getRetreated();
}
