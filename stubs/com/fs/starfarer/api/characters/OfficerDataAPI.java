// Stand-in for the game's com.fs.starfarer.api.characters.OfficerDataAPI: only the members the mod uses.
package com.fs.starfarer.api.characters;

public interface OfficerDataAPI {
}
