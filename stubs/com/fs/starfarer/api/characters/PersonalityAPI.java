// Stand-in for the game's com.fs.starfarer.api.characters.PersonalityAPI: only the members the mod uses.
package com.fs.starfarer.api.characters;

public interface PersonalityAPI {
    String getId();
    String getDisplayName();
    String getDescription();
}
