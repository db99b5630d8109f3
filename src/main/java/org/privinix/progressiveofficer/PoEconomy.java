/*
 * Turns the PoConstants tunables into integer prices and display strings, and offers small checks
 * on people and their skills. Every cost method uses one geometric form: base times growth raised
 * to (level - 1). They read the static fields at call time, so results follow the latest
 * loadFromLuna.
 */
package org.privinix.progressiveofficer;

import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;

public final class PoEconomy {

    private PoEconomy() {}

    /**
     * Levels below 1 are clamped to 1. With defaults, eliteCost(3) = ceil(50 * 1.5^2) =
     * ceil(112.5) = 113.
     */
    public static int eliteCost(int level) {
        if (level < 1) level = 1;
        return (int) Math.ceil(PoConstants.ELITE_BASE_COST * Math.pow(PoConstants.ELITE_GROWTH_MULT, level - 1));
    }

    public static int eliteCapCost(int level) {
        if (level < 1) level = 1;
        return (int) Math.ceil(PoConstants.ELITE_CAP_BASE_COST * Math.pow(PoConstants.ELITE_CAP_GROWTH_MULT, level - 1));
    }

    public static int levelCost(int level) {
        if (level < 1) level = 1;
        return (int) Math.ceil(PoConstants.LEVEL_BASE_COST * Math.pow(PoConstants.LEVEL_GROWTH_MULT, level - 1));
    }

    public static int aiLevelCost(int level) {
        if (level < 1) level = 1;
        return (int) Math.ceil(PoConstants.AI_LEVEL_BASE_COST * Math.pow(PoConstants.AI_LEVEL_GROWTH_MULT, level - 1));
    }

    /**
     * Sums levelCost over 1..n. With defaults, n = 3 gives 50 + 100 + 200 = 350, and n of 0 or
     * less gives 0.
     */
    public static int levelCostTotal(int n) {
        int total = 0;
        for (int i = 1; i <= n; i++) {
            total += levelCost(i);
        }
        return total;
    }

    public static String fmtPoints(double v) {
        if (!Double.isFinite(v) || v <= 0) return "0";
        return String.format("%,d", (long) Math.floor(v));
    }

    public static String fmtGain(double v) {
        if (!Double.isFinite(v) || v <= 0) return "0";
        // Subtracting 1e-9 before ceil keeps rounding noise from adding a point. 2.0000000005
        // shows as 2, while 2.3 shows as 3.
        return String.format("%,d", (long) Math.ceil(v - 1e-9));
    }

    public static String fmtDiagPoints(double v) {
        if (!Double.isFinite(v)) return String.valueOf(v);
        return fmtPoints(v);
    }

    public static int mentorCost(int level) {
        if (level < 1) level = 1;
        // Uses round instead of ceil. With defaults, level 2 gives 250 * 2.75 = 687.5, which
        // rounds to 688.
        return (int) Math.round(PoConstants.MENTOR_COST * Math.pow(PoConstants.MENTOR_GROWTH_MULT, level - 1));
    }

    public static int countEliteSkills(MutableCharacterStatsAPI stats) {
        int n = 0;
        for (MutableCharacterStatsAPI.SkillLevelAPI sl : stats.getSkillsCopy()) {
            if (sl.getLevel() >= 2f) n++;
        }
        return n;
    }

    public static boolean isValidTarget(PersonAPI p) {
        if (p == null) return false;
        if (p.isPlayer()) return false;

        if (p.getStats() == null) return false;
        return true;
    }
}
