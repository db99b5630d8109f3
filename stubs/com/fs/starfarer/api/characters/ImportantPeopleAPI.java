// Stand-in for the game's com.fs.starfarer.api.characters.ImportantPeopleAPI: only the members the mod uses.
package com.fs.starfarer.api.characters;

public interface ImportantPeopleAPI {
    void addPerson(PersonAPI person);
    void removePerson(PersonAPI person);
    PersonAPI getPerson(String id);
    boolean containsPerson(PersonAPI person);
}
