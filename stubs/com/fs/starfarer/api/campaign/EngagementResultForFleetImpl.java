// Stand-in for the game's per-side engagement result: the fleet and what became of its ships.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.combat.DeployedFleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.ArrayList;
import java.util.List;

public class EngagementResultForFleetImpl implements EngagementResultForFleetAPI {
    private final CampaignFleetAPI fleet;
    private final List<DeployedFleetMemberAPI> allEverDeployed;
    private final List<FleetMemberAPI> deployed = new ArrayList<FleetMemberAPI>();
    private final List<FleetMemberAPI> destroyed = new ArrayList<FleetMemberAPI>();
    private final List<FleetMemberAPI> disabled = new ArrayList<FleetMemberAPI>();
    private final List<FleetMemberAPI> retreated = new ArrayList<FleetMemberAPI>();

    /** allEverDeployed null marks an autoresolved battle. The four member lists are filled through their getters. */
    public EngagementResultForFleetImpl(CampaignFleetAPI fleet, List<DeployedFleetMemberAPI> allEverDeployed) {
        this.fleet = fleet;
        this.allEverDeployed = allEverDeployed;
    }

    public CampaignFleetAPI getFleet() { return fleet; }
    public List<DeployedFleetMemberAPI> getAllEverDeployedCopy() {
        return allEverDeployed == null ? null : new ArrayList<DeployedFleetMemberAPI>(allEverDeployed);
    }
    public List<FleetMemberAPI> getDeployed() { return deployed; }
    public List<FleetMemberAPI> getDestroyed() { return destroyed; }
    public List<FleetMemberAPI> getDisabled() { return disabled; }
    public List<FleetMemberAPI> getRetreated() { return retreated; }
}
