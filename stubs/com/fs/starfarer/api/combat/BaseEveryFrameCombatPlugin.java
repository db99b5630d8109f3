// Stand-in for the game's com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin: only the members the mod uses.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.input.InputEventAPI;

import java.util.List;

public class BaseEveryFrameCombatPlugin {

    /** Called once by the engine when the plugin is added to a battle. */
    public void init(CombatEngineAPI engine) {
    }

    /** Called by the engine every frame, paused frames included (amount is then 0). */
    public void advance(float amount, List<InputEventAPI> events) {
    }
}
