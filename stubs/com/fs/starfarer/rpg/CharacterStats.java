// Stand-in for the game's character stats: level, XP and bonus XP, story points, skill levels, dynamic stats.
package com.fs.starfarer.rpg;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.DynamicStats;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.SkillSpecAPI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CharacterStats implements MutableCharacterStatsAPI {
    /** One learned skill: its spec (null if the game has none) and level (1, or 2 when elite). */
    public static class SkillLevel implements SkillLevelAPI {
        private final String id;
        private final float level;

        SkillLevel(String id, float level) { this.id = id; this.level = level; }

        public SkillSpecAPI getSkill() { return Global.getSettings().getSkillSpec(id); }
        public float getLevel() { return level; }
    }

    private final Map<String, Float> skills = new LinkedHashMap<String, Float>();
    private final DynamicStats dynamic = new DynamicStats();
    private int level = 1, storyPoints;
    private long xp, bonusXp;
    private boolean skipRefresh;

    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public long getXP() { return xp; }
    public void setXP(long xp) { this.xp = xp; }

    /** Bonus XP doubles the gain while it lasts, and is used up by the amount it added. */
    public void addXP(long gain) {
        long bonus = Math.max(0L, Math.min(bonusXp, gain));
        bonusXp -= bonus;
        xp += gain + bonus;
    }

    public long getBonusXp() { return bonusXp; }
    public void setBonusXp(long bonusXp) { this.bonusXp = bonusXp; }
    public int getStoryPoints() { return storyPoints; }
    public void addStoryPoints(int points) { storyPoints += points; }

    public float getSkillLevel(String skillId) {
        Float v = skills.get(skillId);
        return v == null ? 0f : v;
    }

    public void setSkillLevel(String skillId, float level) {
        if (level <= 0f) skills.remove(skillId);
        else skills.put(skillId, level);
    }

    public void increaseSkill(String skillId) { setSkillLevel(skillId, Math.min(2f, getSkillLevel(skillId) + 1f)); }

    public List<SkillLevelAPI> getSkillsCopy() {
        List<SkillLevelAPI> out = new ArrayList<SkillLevelAPI>();
        for (Map.Entry<String, Float> e : skills.entrySet()) out.add(new SkillLevel(e.getKey(), e.getValue()));
        return out;
    }

    public boolean isSkipRefresh() { return skipRefresh; }
    public void setSkipRefresh(boolean skip) { skipRefresh = skip; }
    /**
     * An empty body here: the game's version reapplies the effects of the learned skills after
     * they change, while in this stub nothing is recomputed.
     */
    public void refreshCharacterStatsEffects() { }
    public DynamicStats getDynamic() { return dynamic; }
}
