// Stand-in for the game's com.fs.starfarer.api.impl.campaign.events.OfficerManagerEvent: making officers and
// picking their skills.
package com.fs.starfarer.api.impl.campaign.events;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.characters.SkillSpecAPI;
import com.fs.starfarer.rpg.Person;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class OfficerManagerEvent {
    /** The kind of ship an officer is made for; its skills are picked three times as often. */
    public enum SkillPickPreference {
        ANY(),
        CARRIER("helmsmanship", "point_defense", "systems_expertise"),
        PHASE("phase_mastery", "systems_expertise", "energy_weapon_mastery", "field_modulation"),
        SHIELD("field_modulation", "shield_modulation", "energy_weapon_mastery", "target_analysis"),
        ARMOR("impact_mitigation", "damage_control", "polarized_armor", "ballistic_mastery", "missile_specialization");

        private final String[] preferred;

        SkillPickPreference(String... preferred) { this.preferred = preferred; }

        public boolean prefers(String skillId) {
            for (String s : preferred) if (s.equals(skillId)) return true;
            return false;
        }
    }

    private static final String[] FIRST = {"Ada", "Bram", "Cato", "Dina", "Emil", "Faye", "Gus", "Hana", "Ivo", "Juno"};
    private static final String[] LAST = {"Arden", "Brisk", "Corvin", "Dahl", "Ecker", "Falk", "Grell", "Holm", "Istra", "Jarl"};
    private static final String[] PERSONALITIES = {"timid", "cautious", "steady", "aggressive", "reckless"};

    /**
     * An officer of the faction at the level, with one combat skill per level picked for the ship kind and the
     * first elite skills made elite. anyPersonality also allows timid and reckless.
     */
    public static PersonAPI createOfficer(FactionAPI faction, int level, SkillPickPreference pref, boolean anyPersonality,
                                          CampaignFleetAPI fleet, boolean withSkills, boolean withElite, int elite,
                                          Random random) {
        if (random == null) random = new Random();
        int p = anyPersonality ? random.nextInt(5) : 1 + random.nextInt(3);
        Person person = new Person(PERSONALITIES[p]);
        long n = random.nextLong() * 0x9E3779B97F4A7C15L;
        // This stub takes names from the two fixed lists above, whereas the game makes the
        // officer, name included, as a random person of the faction.
        person.setName(new FullName(FIRST[(int) ((n >>> 40) % FIRST.length)], LAST[(int) ((n >>> 20) % LAST.length)]));
        person.setRankId("Lieutenant");
        if (faction != null) person.setFaction(faction.getId());
        person.setFleet(fleet);
        MutableCharacterStatsAPI stats = person.getStats();
        stats.setSkipRefresh(true);
        stats.setLevel(Math.max(1, level));
        List<String> picked = new ArrayList<String>();
        for (int i = 0; withSkills && i < level; i++) {
            List<String> pool = new ArrayList<String>();
            for (String id : Global.getSettings().getSortedSkillIds()) {
                SkillSpecAPI s = Global.getSettings().getSkillSpec(id);
                if (s.isCombatOfficerSkill() && !s.isAptitudeEffect() && stats.getSkillLevel(id) <= 0f
                        && !s.hasTag("deprecated") && !s.hasTag("player_only") && !s.hasTag("npc_only")) pool.add(id);
            }
            String pick = pickSkill(person, pool, pref, 0, random);
            if (pick == null) break;
            stats.setSkillLevel(pick, 1f);
            picked.add(pick);
        }
        for (int i = 0; withElite && i < Math.min(elite, picked.size()); i++) {
            if (Global.getSettings().getSkillSpec(picked.get(i)).isElite()) stats.setSkillLevel(picked.get(i), 2f);
        }
        stats.setSkipRefresh(false);
        stats.refreshCharacterStatsEffects();
        return person;
    }

    /**
     * One skill from the candidates, weighted 3 for the preference's skills and 1 for the rest; a skill tagged
     * "spec" is left out once the person holds specSkills of them already.
     */
    public static String pickSkill(PersonAPI person, List<String> candidates, SkillPickPreference pref, int specSkills,
                                   Random random) {
        if (random == null) random = new Random();
        List<String> weighted = new ArrayList<String>();
        for (String id : candidates) {
            SkillSpecAPI s = Global.getSettings().getSkillSpec(id);
            if (s == null || (specSkills > 0 && s.hasTag("spec"))) continue;
            int w = pref != null && pref.prefers(id) ? 3 : 1;
            for (int i = 0; i < w; i++) weighted.add(id);
        }
        return weighted.isEmpty() ? null : weighted.get(random.nextInt(weighted.size()));
    }
}
