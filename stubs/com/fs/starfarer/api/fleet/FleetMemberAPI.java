// Stand-in for the game's com.fs.starfarer.api.fleet.FleetMemberAPI: only the members the mod uses.
package com.fs.starfarer.api.fleet;

public interface FleetMemberAPI {
}
