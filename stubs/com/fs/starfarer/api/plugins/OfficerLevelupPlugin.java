// Stand-in for the game's com.fs.starfarer.api.plugins.OfficerLevelupPlugin: only the members the mod uses.
package com.fs.starfarer.api.plugins;

import com.fs.starfarer.api.characters.PersonAPI;

import java.util.List;
import java.util.Random;

public interface OfficerLevelupPlugin {
    long getXPForLevel(int level);
    int getMaxLevel(PersonAPI person);
    List<String> pickLevelupSkills(PersonAPI person, Random random);
}
