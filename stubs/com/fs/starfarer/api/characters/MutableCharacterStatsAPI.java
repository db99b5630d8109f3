// Stand-in for the game's com.fs.starfarer.api.characters.MutableCharacterStatsAPI: only the members the mod uses.
package com.fs.starfarer.api.characters;

import java.util.List;

public interface MutableCharacterStatsAPI {
    interface SkillLevelAPI {
        SkillSpecAPI getSkill();
        float getLevel();
    }

    int getLevel();
    void setLevel(int level);
    long getXP();
    void setXP(long xp);
    void addXP(long xp);
    long getBonusXp();
    void setBonusXp(long bonusXp);
    int getStoryPoints();
    void addStoryPoints(int points);
    float getSkillLevel(String skillId);
    void setSkillLevel(String skillId, float level);
    void increaseSkill(String skillId);
    List<SkillLevelAPI> getSkillsCopy();
    boolean isSkipRefresh();
    void setSkipRefresh(boolean skip);
    void refreshCharacterStatsEffects();
    DynamicStats getDynamic();
}
