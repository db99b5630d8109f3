// Stand-in for the game's com.fs.starfarer.rpg.OfficerData: the OfficerDataAPI implementation.
package com.fs.starfarer.rpg;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.plugins.OfficerLevelupPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class OfficerData implements OfficerDataAPI {
    private final Person person;
    private final List<String> skillPicks = new ArrayList<String>();

    public OfficerData(Person person) { this.person = person; }

    private static OfficerLevelupPlugin plugin() {
        return (OfficerLevelupPlugin) Global.getSettings().getPlugin("officerLevelUp");
    }

    public PersonAPI getPerson() { return person; }
    public void addXP(long xp) { person.getStats().addXP(xp); }

    /** Below the person's max level and with the XP the next level needs. */
    public boolean canLevelUp() {
        MutableCharacterStatsAPI s = person.getStats();
        return s.getLevel() < plugin().getMaxLevel(person) && s.getXP() >= plugin().getXPForLevel(s.getLevel() + 1);
    }

    /** One level more, and the skill (if any) one level higher; the offered picks are used up. */
    public void levelUp(String skillId) {
        MutableCharacterStatsAPI s = person.getStats();
        if (skillId != null) s.increaseSkill(skillId);
        s.setLevel(s.getLevel() + 1);
        skillPicks.clear();
    }

    public void makeSkillPicks(Random random) {
        skillPicks.clear();
        skillPicks.addAll(plugin().pickLevelupSkills(person, random));
    }

    public List<String> getSkillPicks() { return skillPicks; }
}
