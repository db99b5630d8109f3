// Stand-in for the game's com.fs.starfarer.api.combat.ShipAPI: only the members the mod uses.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.fleet.FleetMemberAPI;

public interface ShipAPI extends CombatEntityAPI {
    String getId();
    /** Null for fighters, drones and station modules. */
    FleetMemberAPI getFleetMember();
    String getFleetMemberId();
    ShipHullSpecAPI getHullSpec();
    ShipwideAIFlags getAIFlags();
    boolean isFighter();
    FighterWingAPI getWing();
    boolean isStationModule();
    ShipAPI getParentStation();
    /** Attaches a listener; a DamageListener hears every hit this ship takes. */
    void addListener(Object listener);
    float getFullTimeDeployed();
}
