// Stand-in for the game's com.fs.starfarer.api.combat.DeployedFleetMemberAPI: only the members the mod uses.
package com.fs.starfarer.api.combat;

public interface DeployedFleetMemberAPI {
}
