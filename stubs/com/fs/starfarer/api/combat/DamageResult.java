// Stand-in for the game's damage result: how one hit split between shield, armour and hull.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;

public class DamageResult implements ApplyDamageResultAPI {
    private final float toShields, toArmor, toHull;

    public DamageResult(float toShields, float toArmor, float toHull) {
        this.toShields = toShields;
        this.toArmor = toArmor;
        this.toHull = toHull;
    }

    public float getDamageToShields() { return toShields; }
    public float getTotalDamageToArmor() { return toArmor; }
    public float getDamageToHull() { return toHull; }
}
