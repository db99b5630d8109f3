// Stand-in for the game's com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3: only the members the mod uses.
package com.fs.starfarer.api.impl.campaign.fleets;

import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.events.OfficerManagerEvent.SkillPickPreference;

public class FleetFactoryV3 {
    /** The skill kind a ship's hull mods call for: carrier, phase, shield or armour; otherwise any. */
    public static SkillPickPreference getSkillPrefForShip(FleetMemberAPI member) {
        ShipVariantAPI v = member == null ? null : member.getVariant();
        if (v == null) return SkillPickPreference.ANY;
        if (v.hasHullMod("carrier")) return SkillPickPreference.CARRIER;
        if (v.hasHullMod("phase")) return SkillPickPreference.PHASE;
        if (v.hasHullMod("armored")) return SkillPickPreference.ARMOR;
        if (v.hasHullMod("shielded")) return SkillPickPreference.SHIELD;
        return SkillPickPreference.ANY;
    }
}
