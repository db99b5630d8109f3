// Stand-in for the game's com.fs.starfarer.api.impl.campaign.ids.Stats: the dynamic stat ids used here.
package com.fs.starfarer.api.impl.campaign.ids;

public class Stats {
    public static final String OFFICER_MAX_LEVEL_MOD = "officer_max_level_mod";
    public static final String OFFICER_MAX_ELITE_SKILLS_MOD = "officer_max_elite_skills_mod";
}
