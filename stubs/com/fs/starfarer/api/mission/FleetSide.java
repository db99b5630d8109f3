// Stand-in for the game's com.fs.starfarer.api.mission.FleetSide: only the members the mod uses.
package com.fs.starfarer.api.mission;

public enum FleetSide {
    PLAYER, ENEMY;

    /** The combat owner of this side: 0 for the player, 1 for the enemy. */
    public int getOwner() {
        return this == PLAYER ? 0 : 1;
    }
}
