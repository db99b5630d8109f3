// Stand-in for the game's com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI: only the members the mod uses.
package com.fs.starfarer.api.combat.listeners;

public interface ApplyDamageResultAPI {
    float getDamageToHull();
    float getTotalDamageToArmor();
    float getDamageToShields();
}
