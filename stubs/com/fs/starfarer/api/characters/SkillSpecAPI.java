// Stand-in for the game's com.fs.starfarer.api.characters.SkillSpecAPI: only the members the mod uses.
package com.fs.starfarer.api.characters;

import java.util.Set;

public interface SkillSpecAPI {
    String getId();
    String getName();
    String getDescription();
    String getGoverningAptitudeId();
    String getSpriteName();
    Set<String> getTags();
    boolean hasTag(String tag);
    int getTier();
    boolean isAptitudeEffect();
    boolean isCombatOfficerSkill();
    boolean isElite();
    boolean isPermanent();
}
