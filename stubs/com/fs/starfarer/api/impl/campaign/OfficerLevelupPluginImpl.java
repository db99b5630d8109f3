// Stand-in for the game's com.fs.starfarer.api.impl.campaign.OfficerLevelupPluginImpl: XP tables, per-person
// caps and the skills offered at a level-up.
package com.fs.starfarer.api.impl.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.characters.SkillSpecAPI;
import com.fs.starfarer.api.impl.campaign.ids.MemFlags;
import com.fs.starfarer.api.impl.campaign.ids.Stats;
import com.fs.starfarer.api.plugins.OfficerLevelupPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class OfficerLevelupPluginImpl implements OfficerLevelupPlugin {
    /** XP to go from the previous level to this one; index 0 is level 1. */
    public static long[] XP_PER_LEVEL = {0, 12000, 20000, 35000, 45000, 50000, 50000, 50000, 50000, 50000};
    /** Running total of XP_PER_LEVEL. */
    public static long[] TOTAL_XP_PER_LEVEL = {0, 12000, 32000, 67000, 112000, 162000, 212000, 262000, 312000, 362000};
    /** Each level past the table costs this much more than the one before. */
    public static float EXPONENT_BEYOND_MAX_SPECIFIED_LEVEL = 1.1f;
    /** How many skills a level-up offers. */
    private static final int SKILL_PICKS = 2;

    /** Total XP needed to reach the level, times the settings' officerXPRequiredMult. */
    public long getXPForLevel(int level) {
        if (level <= 1) return 0;
        int n = Math.min(XP_PER_LEVEL.length, TOTAL_XP_PER_LEVEL.length);
        double total;
        if (level <= n) {
            total = TOTAL_XP_PER_LEVEL[level - 1];
        } else {
            total = TOTAL_XP_PER_LEVEL[n - 1];
            double step = XP_PER_LEVEL[n - 1];
            for (int l = n + 1; l <= level; l++) {
                step *= EXPONENT_BEYOND_MAX_SPECIFIED_LEVEL;
                total += step;
            }
        }
        return (long) (total * Global.getSettings().getFloat("officerXPRequiredMult"));
    }

    public int getMaxLevel(PersonAPI person) {
        return cap(person, MemFlags.OFFICER_MAX_LEVEL, "officerMaxLevel", Stats.OFFICER_MAX_LEVEL_MOD);
    }

    public int getMaxEliteSkills(PersonAPI person) {
        return cap(person, MemFlags.OFFICER_MAX_ELITE_SKILLS, "officerMaxEliteSkills", Stats.OFFICER_MAX_ELITE_SKILLS_MOD);
    }

    private static int cap(PersonAPI person, String memKey, String settingKey, String statId) {
        MemoryAPI mem = person == null ? null : person.getMemoryWithoutUpdate();
        if (mem != null && mem.contains(memKey)) return mem.getInt(memKey);
        int base = (int) Global.getSettings().getFloat(settingKey);
        MutableCharacterStatsAPI commander = person == null ? null : person.getFleetCommanderStats();
        return commander == null ? base : (int) commander.getDynamic().getMod(statId).computeEffective(base);
    }

    /** Combat officer skills the person lacks (AI cores: also npc_only ai_core ones), tier 5 only from level 3 on, at most SKILL_PICKS, at random. */
    public List<String> pickLevelupSkills(PersonAPI person, Random random) {
        if (random == null) random = new Random();
        MutableCharacterStatsAPI stats = person.getStats();
        List<String> pool = new ArrayList<String>();
        for (String id : Global.getSettings().getSortedSkillIds()) {
            SkillSpecAPI s = Global.getSettings().getSkillSpec(id);
            if (!s.isCombatOfficerSkill() || s.isAptitudeEffect() || stats.getSkillLevel(id) > 0f) continue;
            if (s.hasTag("deprecated") || s.hasTag("player_only")) continue;
            boolean core = person.isAICore();
            if (s.hasTag("npc_only") && !(core && s.hasTag("ai_core")) || core && s.hasTag("no_ai_core")) continue;
            if (s.getTier() >= 5 && stats.getLevel() < 3) continue;
            pool.add(id);
        }
        Collections.shuffle(pool, random);
        return new ArrayList<String>(pool.subList(0, Math.min(SKILL_PICKS, pool.size())));
    }
}
