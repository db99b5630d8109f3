// Stand-in for the game's com.fs.starfarer.api.util.Misc: only the members the mod uses.
package com.fs.starfarer.api.util;

import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipVariantAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.ids.MemFlags;

import java.awt.Color;

public class Misc {
    /** A ship with the "automated" hull mod needs no crew and takes AI cores as captains. */
    public static boolean isAutomated(FleetMemberAPI member) {
        ShipVariantAPI v = member == null ? null : member.getVariant();
        return v != null && v.hasHullMod("automated");
    }

    public static boolean isUnremovable(PersonAPI person) {
        return person != null && person.getMemoryWithoutUpdate().getBoolean(MemFlags.CAPTAIN_UNREMOVABLE);
    }

    public static void setUnremovable(PersonAPI person, boolean unremovable) {
        if (unremovable) person.getMemoryWithoutUpdate().set(MemFlags.CAPTAIN_UNREMOVABLE, true);
        else person.getMemoryWithoutUpdate().unset(MemFlags.CAPTAIN_UNREMOVABLE);
    }

    public static boolean isMercenary(PersonAPI person) {
        return person != null && person.getMemoryWithoutUpdate().getBoolean(MemFlags.MERCENARY);
    }

    public static boolean isMentored(PersonAPI person) {
        return person != null && person.getMemoryWithoutUpdate().getBoolean(MemFlags.MENTORED);
    }

    public static void setMentored(PersonAPI person, boolean mentored) {
        if (mentored) person.getMemoryWithoutUpdate().set(MemFlags.MENTORED, true);
        else person.getMemoryWithoutUpdate().unset(MemFlags.MENTORED);
    }

    public static boolean isStoryCritical(MemoryAPI memory) {
        return memory != null && memory.getBoolean(MemFlags.STORY_CRITICAL);
    }

    public static Color interpolateColor(Color from, Color to, float progress) {
        float t = Math.max(0f, Math.min(1f, progress));
        return new Color(mix(from.getRed(), to.getRed(), t), mix(from.getGreen(), to.getGreen(), t),
                mix(from.getBlue(), to.getBlue(), t), mix(from.getAlpha(), to.getAlpha(), t));
    }

    private static int mix(int a, int b, float t) { return Math.round(a + (b - a) * t); }

    /**
     * These colours are fixed values in this stub, while the game's Misc looks them up at run time
     * (from its settings, and the player colours from the player faction), so real colours can
     * differ from these.
     */
    public static Color getTextColor() { return new Color(170, 222, 255); }
    public static Color getGrayColor() { return new Color(135, 135, 135); }
    public static Color getHighlightColor() { return new Color(255, 200, 0); }
    public static Color getPositiveHighlightColor() { return new Color(100, 255, 100); }
    public static Color getNegativeHighlightColor() { return new Color(255, 85, 85); }
    public static Color getStoryOptionColor() { return new Color(240, 165, 60); }
    public static Color getBasePlayerColor() { return new Color(70, 200, 255); }
    public static Color getBrightPlayerColor() { return new Color(120, 230, 255); }
    public static Color getDarkPlayerColor() { return new Color(20, 80, 110); }
}
