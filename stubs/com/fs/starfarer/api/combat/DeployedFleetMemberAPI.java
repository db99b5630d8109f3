// Stand-in for the game's com.fs.starfarer.api.combat.DeployedFleetMemberAPI: only the members the mod uses.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.fleet.FleetMemberAPI;

public interface DeployedFleetMemberAPI {
    /** The fleet member; null for fighter wings and station modules. */
    FleetMemberAPI getMember();
    ShipAPI getShip();
    boolean isFighterWing();
}
