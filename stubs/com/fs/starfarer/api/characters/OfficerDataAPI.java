// Stand-in for the game's com.fs.starfarer.api.characters.OfficerDataAPI: only the members the mod uses.
package com.fs.starfarer.api.characters;

import java.util.List;
import java.util.Random;

public interface OfficerDataAPI {
    PersonAPI getPerson();
    void addXP(long xp);
    boolean canLevelUp();
    void levelUp(String skillId);
    void makeSkillPicks(Random random);
    List<String> getSkillPicks();
}
