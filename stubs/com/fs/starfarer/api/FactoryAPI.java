// Stand-in for the game's com.fs.starfarer.api.FactoryAPI: only the members the mod uses.
package com.fs.starfarer.api;

import com.fs.starfarer.api.characters.PersonAPI;

public interface FactoryAPI {
    PersonAPI createPerson();
}
