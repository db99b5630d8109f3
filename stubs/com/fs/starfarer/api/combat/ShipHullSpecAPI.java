// Stand-in for the game's com.fs.starfarer.api.combat.ShipHullSpecAPI: only the members the mod uses.
package com.fs.starfarer.api.combat;

public interface ShipHullSpecAPI {
    String getHullId();
    String getHullName();
}
