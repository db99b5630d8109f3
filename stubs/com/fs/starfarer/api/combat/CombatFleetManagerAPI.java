// Stand-in for the game's com.fs.starfarer.api.combat.CombatFleetManagerAPI: only the members the mod uses.
package com.fs.starfarer.api.combat;

import java.util.List;

public interface CombatFleetManagerAPI {
    /** A copy of the ships of this side now on the field (fighter wings included). */
    List<DeployedFleetMemberAPI> getDeployedCopyDFM();
}
