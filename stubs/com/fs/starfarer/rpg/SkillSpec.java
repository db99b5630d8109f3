// Stand-in for the game's skill spec: id, name, aptitude, tier, flags and tags; defaults() is the game's skill set.
package com.fs.starfarer.rpg;

import com.fs.starfarer.api.characters.SkillSpecAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SkillSpec implements SkillSpecAPI {
    private final String id, name, aptitude, description;
    private final int tier;
    private final boolean aptitudeEffect, combatOfficer, elite, permanent;
    private final Set<String> tags;

    public SkillSpec(String id, String name, String aptitude, int tier, boolean aptitudeEffect, boolean combatOfficer,
                     boolean elite, boolean permanent, String description, String... tags) {
        this.id = id;
        this.name = name;
        this.aptitude = aptitude;
        this.tier = tier;
        this.aptitudeEffect = aptitudeEffect;
        this.combatOfficer = combatOfficer;
        this.elite = elite;
        this.permanent = permanent;
        this.description = description;
        this.tags = new LinkedHashSet<String>(Arrays.asList(tags));
    }

    private static SkillSpec combat(String id, String name, int tier, String description, String... tags) {
        return new SkillSpec(id, name, "combat", tier, false, true, true, false, description, tags);
    }

    /** The aptitude, the combat officer skills by tier, and a few skills officers do not pick. */
    public static List<SkillSpec> defaults() {
        List<SkillSpec> l = new ArrayList<SkillSpec>();
        l.add(new SkillSpec("aptitude_combat", "Combat", "combat", 0, true, false, false, false, "Combat aptitude"));
        l.add(combat("helmsmanship", "Helmsmanship", 1, "Faster ship handling"));
        l.add(combat("combat_endurance", "Combat Endurance", 1, "Longer peak performance, repairs in combat"));
        l.add(combat("impact_mitigation", "Impact Mitigation", 1, "Less armor damage taken"));
        l.add(combat("field_modulation", "Field Modulation", 2, "Better shields and phase cloaks"));
        l.add(combat("point_defense", "Point Defense", 2, "Better point defense weapons and fighters"));
        l.add(combat("target_analysis", "Target Analysis", 2, "More damage to weak points"));
        l.add(combat("shield_modulation", "Shield Modulation", 2, "Faster shield raising and turning"));
        l.add(combat("ballistic_mastery", "Ballistic Mastery", 3, "Longer range and more damage for ballistics"));
        l.add(combat("systems_expertise", "Systems Expertise", 3, "More ship system charges"));
        l.add(combat("missile_specialization", "Missile Specialization", 3, "More missile ammunition"));
        l.add(combat("damage_control", "Damage Control", 4, "Faster repairs of hull and weapons"));
        l.add(combat("energy_weapon_mastery", "Energy Weapon Mastery", 4, "More energy weapon damage at short range"));
        l.add(combat("ordnance_expert", "Ordnance Expertise", 4, "More flux capacity for weapons"));
        l.add(combat("ranged_specialization", "Ranged Specialization", 4, "More damage at long range"));
        l.add(combat("polarized_armor", "Polarized Armor", 5, "Stronger armor at high flux"));
        l.add(combat("phase_mastery", "Phase Mastery", 5, "Faster and cheaper phase"));
        l.add(new SkillSpec("gunnery_implants", "Gunnery Implants", "combat", 5, false, true, true, false,
                "Better weapon recoil and accuracy", "player_only"));
        l.add(new SkillSpec("reliability_engineering", "Reliability Engineering", "combat", 2, false, true, false, false,
                "Slower readiness loss", "deprecated"));
        l.add(new SkillSpec("core_overclock", "Core Overclock", "combat", 5, false, true, true, false,
                "A second ship under direct control", "npc_only", "ai_core"));
        l.add(new SkillSpec("officer_training", "Officer Training", "leadership", 1, false, false, false, false,
                "Officers reach higher levels"));
        l.add(new SkillSpec("automated_ships", "Automated Ships", "technology", 5, false, false, false, true,
                "Allows automated ships in the fleet"));
        return l;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getGoverningAptitudeId() { return aptitude; }
    public String getSpriteName() { return "graphics/icons/skills/" + id + ".png"; }
    public Set<String> getTags() { return tags; }
    public boolean hasTag(String tag) { return tags.contains(tag); }
    public int getTier() { return tier; }
    public boolean isAptitudeEffect() { return aptitudeEffect; }
    public boolean isCombatOfficerSkill() { return combatOfficer; }
    public boolean isElite() { return elite; }
    public boolean isPermanent() { return permanent; }
}
