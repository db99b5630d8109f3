// Stand-in for the game's com.fs.starfarer.api.combat.ShipVariantAPI: only the members the mod uses.
package com.fs.starfarer.api.combat;

public interface ShipVariantAPI {
    boolean hasHullMod(String id);
}
