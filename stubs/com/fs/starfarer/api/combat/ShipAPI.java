// Stand-in for the game's com.fs.starfarer.api.combat.ShipAPI: only the members the mod uses.
package com.fs.starfarer.api.combat;

public interface ShipAPI {
}
