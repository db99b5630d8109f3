// Stand-in for the game's com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin: only the members the mod uses.
package com.fs.starfarer.api.combat;

public class BaseEveryFrameCombatPlugin {
}
