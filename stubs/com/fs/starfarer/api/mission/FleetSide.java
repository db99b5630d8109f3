// Stand-in for the game's com.fs.starfarer.api.mission.FleetSide: only the members the mod uses.
package com.fs.starfarer.api.mission;

public enum FleetSide {
}
