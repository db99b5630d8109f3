// Stand-in for the game's com.fs.starfarer.api.combat.FighterWingAPI: only the members the mod uses.
package com.fs.starfarer.api.combat;

public interface FighterWingAPI {
    /** The carrier that launched the wing. */
    ShipAPI getSourceShip();
}
