// Stand-in for the game's com.fs.starfarer.api.combat.CombatEngineAPI: only the members the mod uses.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.mission.FleetSide;

public interface CombatEngineAPI {
    boolean isPaused();
    boolean isSimulation();
    CombatFleetManagerAPI getFleetManager(FleetSide side);
}
