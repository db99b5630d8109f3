// Stand-in for the game's com.fs.starfarer.api.impl.campaign.ids.MemFlags: the memory keys used here.
package com.fs.starfarer.api.impl.campaign.ids;

public class MemFlags {
    public static final String OFFICER_MAX_LEVEL = "$officerMaxLevel";
    public static final String OFFICER_MAX_ELITE_SKILLS = "$officerMaxEliteSkills";
    public static final String CAPTAIN_UNREMOVABLE = "$captain_unremovable";
    public static final String MERCENARY = "$isMercenary";
    public static final String MENTORED = "$mentored";
    public static final String STORY_CRITICAL = "$story_critical";
}
