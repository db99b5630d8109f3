// Stand-in for the game's com.fs.starfarer.api.combat.CombatEntityAPI: only the members the mod uses.
package com.fs.starfarer.api.combat;

public interface CombatEntityAPI {
    /** 0 = player side, 1 = enemy side. */
    int getOwner();
}
