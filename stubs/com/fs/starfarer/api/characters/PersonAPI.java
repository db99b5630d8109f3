// Stand-in for the game's com.fs.starfarer.api.characters.PersonAPI: only the members the mod uses.
package com.fs.starfarer.api.characters;

public interface PersonAPI {
}
