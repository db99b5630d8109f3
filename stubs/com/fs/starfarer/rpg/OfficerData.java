// Stand-in for the game's com.fs.starfarer.rpg.OfficerData: only the members the mod uses.
package com.fs.starfarer.rpg;

public class OfficerData {
}
