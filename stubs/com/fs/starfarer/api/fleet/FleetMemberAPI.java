// Stand-in for the game's com.fs.starfarer.api.fleet.FleetMemberAPI: only the members the mod uses.
package com.fs.starfarer.api.fleet;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;

public interface FleetMemberAPI {
    String getId();
    String getShipName();
    ShipHullSpecAPI getHullSpec();
    ShipVariantAPI getVariant();
    PersonAPI getCaptain();
    void setCaptain(PersonAPI captain);
    boolean isFlagship();
    boolean isCivilian();
    boolean isFighterWing();
    boolean isStation();
    float getDeploymentPointsCost();
    float getDeploymentCostSupplies();
    FleetMemberStatusAPI getStatus();
    RepairTrackerAPI getRepairTracker();
    void updateStats();
}
