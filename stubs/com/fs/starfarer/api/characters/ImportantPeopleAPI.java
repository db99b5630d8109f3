// Stand-in for the game's com.fs.starfarer.api.characters.ImportantPeopleAPI: only the members the mod uses.
package com.fs.starfarer.api.characters;

public interface ImportantPeopleAPI {
    PersonAPI getPerson(String id);
    boolean containsPerson(PersonAPI person);
}
