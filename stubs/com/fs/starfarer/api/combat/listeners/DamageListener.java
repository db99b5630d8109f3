// Stand-in for the game's com.fs.starfarer.api.combat.listeners.DamageListener: only the members the mod uses.
package com.fs.starfarer.api.combat.listeners;

import com.fs.starfarer.api.combat.CombatEntityAPI;

public interface DamageListener {
    /** Called once per hit on the ship the listener is attached to; source is the ship that dealt it. */
    void reportDamageApplied(Object source, CombatEntityAPI target, ApplyDamageResultAPI result);
}
