// Stand-in for the game's com.fs.starfarer.api.characters.SkillSpecAPI: only the members the mod uses.
package com.fs.starfarer.api.characters;

public interface SkillSpecAPI {
}
