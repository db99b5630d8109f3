package org.privinix.progressiveofficer.campaign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.privinix.progressiveofficer.campaign.PoEnemyScalingMath.HumanSlotPlan;
import org.privinix.progressiveofficer.campaign.PoEnemyScalingMath.OfficerSample;
import org.privinix.progressiveofficer.campaign.PoEnemyScalingMath.PlayerProfile;

/** The player's profile, and the seeded plans for enemy officers and AI cores made from it. */
class PoEnemyScalingMathTest {
    private static PlayerProfile progress(double progress, double excessElites) {
        return new PlayerProfile(0, 0, 0, excessElites, progress, 4);
    }

    /** Slot plan with intensity 1, AI multiplier 1, caps 8..10 and at most 7 elites. */
    private static HumanSlotPlan plan(int index, int count, boolean captain, boolean active, int level, int elite,
                                      PlayerProfile p, boolean mayAssign, long seed) {
        return PoEnemyScalingMath.planHumanSlot(index, count, captain, active, level, elite, p, 1, 1, 8, 10, 7, mayAssign, seed);
    }

    private static int core(String type, int original, PlayerProfile p, int tierCap, int globalMax, long seed) {
        return PoEnemyScalingMath.targetAICoreElites(type, original, p, 1, 1, tierCap, 15, globalMax, seed);
    }

    private static void assertInRange(int lo, int hi, int v, String what) {
        assertTrue(v >= lo && v <= hi, what + " = " + v + ", expected " + lo + ".." + hi);
    }

    @Test
    void profileAveragesTheBestOfficersPaddedWithBaseline() {
        // Two officers padded to four slots: skills (10 + 8 + 5 + 5) / 4 = 7, elites (3 + 2 + 1 + 1) / 4 = 1.75;
        // progress 0.55 x 2/8 + 0.45 x 0.75/6.
        PlayerProfile p = PoEnemyScalingMath.computeProfile(
                List.of(new OfficerSample(8, 2), new OfficerSample(10, 3)), 5, 1);
        assertEquals(7, p.avgSkills, 1e-12);
        assertEquals(1.75, p.avgElites, 1e-12);
        assertEquals(2, p.excessSkills, 1e-12);
        assertEquals(0.75, p.excessElites, 1e-12);
        assertEquals(0.19375, p.progress, 1e-12);
        assertEquals(2, p.officerCount);

        // No officers: the baseline, no progress.
        p = PoEnemyScalingMath.computeProfile(Collections.<OfficerSample>emptyList(), 5, 1);
        assertEquals(5, p.avgSkills, 0);
        assertEquals(0, p.progress, 0);
        assertEquals(0, PoEnemyScalingMath.computeProfile(null, 5, 1).officerCount);

        // Only the best eight count: two weak officers listed first are left out.
        List<OfficerSample> ten = new ArrayList<OfficerSample>();
        ten.add(new OfficerSample(0, 0));
        ten.add(new OfficerSample(1, 0));
        for (int i = 0; i < 8; i++) ten.add(new OfficerSample(10, 4));
        p = PoEnemyScalingMath.computeProfile(ten, 5, 1);
        assertEquals(10, p.avgSkills, 0);
        assertEquals(4, p.avgElites, 0);
        assertEquals(0.55 * 5 / 8 + 0.45 * 3 / 6, p.progress, 1e-12);
        assertEquals(8, p.officerCount);

        // An elite counts half in the ranking: (7, 1) outranks eight (7, 0) listed before it.
        List<OfficerSample> nine = new ArrayList<OfficerSample>();
        for (int i = 0; i < 8; i++) nine.add(new OfficerSample(7, 0));
        nine.add(new OfficerSample(7, 1));
        assertEquals(0.125, PoEnemyScalingMath.computeProfile(nine, 5, 1).avgElites, 1e-12);
        assertEquals(7, new OfficerSample(6, 2).score(), 0);
        assertEquals(0, new OfficerSample(-3, -1).score(), 0);

        // Below baseline gives no excess; far above saturates at 1.
        assertEquals(0, PoEnemyScalingMath.computeProfile(List.of(new OfficerSample(2, 0)), 5, 1).progress, 0);
        assertEquals(1, PoEnemyScalingMath.computeProfile(List.of(new OfficerSample(30, 20), new OfficerSample(30, 20),
                new OfficerSample(30, 20), new OfficerSample(30, 20)), 5, 1).progress, 0);
    }

    @Test
    void humanSlotPlanRaisesSlotsWithProgressAndNeverLowersAnOfficer() {
        // No progress or no intensity: the slot is left alone; the cap shown is max(level, minimum cap).
        HumanSlotPlan none = plan(0, 4, true, true, 9, 2, progress(0, 3), true, 42);
        assertFalse(none.shouldApply);
        assertEquals(9, none.personalCap);
        assertEquals(9, none.targetLevel);
        assertEquals(2, none.targetElite);
        assertFalse(PoEnemyScalingMath.planHumanSlot(0, 4, true, true, 3, 0, progress(1, 3), 0, 1, 8, 10, 7, true, 42).shouldApply);
        // An empty slot that may not be filled stays empty.
        HumanSlotPlan closed = plan(0, 4, true, false, 0, 0, progress(1, 6), false, 42);
        assertFalse(closed.shouldApply || closed.shouldFill);

        long seed = 7;
        // Full progress, the captain's empty slot: filled, high tier, at its personal cap (8..10);
        // elites from excess 5.9 x 0.9 = 5.31 -> 5.
        HumanSlotPlan c = plan(0, 8, true, false, 0, 0, progress(1, 5.9), true, seed);
        assertTrue(c.shouldApply && c.shouldFill && c.highTier, "seed " + seed);
        assertInRange(8, 10, c.personalCap, "cap");
        assertEquals(c.personalCap, c.targetLevel);
        assertEquals(5, c.targetElite);
        // The elite hard cap is at least 1.
        assertEquals(1, PoEnemyScalingMath.planHumanSlot(0, 8, true, false, 0, 0, progress(1, 6), 1, 1, 8, 10, 0, true, seed).targetElite);

        // The last quarter of a fleet is never high tier; an active officer is raised to 4..7,
        // and gains round(5.9 x 0.42 = 2.48) = 2 elites.
        HumanSlotPlan t = plan(7, 8, false, true, 3, 1, progress(1, 5.9), true, seed);
        assertTrue(t.shouldApply && !t.shouldFill && !t.highTier, "seed " + seed);
        assertInRange(4, 7, t.targetLevel, "tail level");
        assertEquals(3, t.targetElite);
        // Mid progress (pressure 0.5): an active officer below the top tier gains two levels, up to 6.
        assertEquals(5, plan(7, 8, false, true, 3, 1, progress(0.5, 0), true, seed).targetLevel);
        assertEquals(6, plan(7, 8, false, true, 5, 1, progress(0.5, 0), true, seed).targetLevel);

        // Low progress: the high-tier target is 6, but a level-9 captain keeps 9 and its elites.
        HumanSlotPlan keep = plan(0, 4, true, true, 9, 3, progress(0.1, 0), true, seed);
        assertTrue(keep.highTier);
        assertEquals(9, keep.targetLevel);
        assertEquals(3, keep.targetElite);
    }

    private static String describe(HumanSlotPlan a) {
        return a.shouldApply + " " + a.shouldFill + " " + a.highTier + " " + a.personalCap + " " + a.targetLevel + " " + a.targetElite;
    }

    @Test
    void sameSeedGivesTheSameResult() {
        PlayerProfile p = progress(0.5, 2);
        assertEquals(describe(plan(3, 6, false, false, 0, 0, p, true, 7)), describe(plan(3, 6, false, false, 0, 0, p, true, 7)));
        assertEquals(core("beta_core", 4, p, 8, 0, 7), core("beta_core", 4, p, 8, 0, 7));
        Set<String> seen = new HashSet<String>();
        for (long seed = 0; seed < 60; seed++) seen.add(describe(plan(3, 6, false, false, 0, 0, p, true, seed)));
        assertTrue(seen.size() > 3, "the seed changes the plan: " + seen);

        // The cap roll: never below 5; a span of two is weighted 35 / 40 / 25.
        int[] hits = new int[3];
        for (long seed = 0; seed < 2000; seed++) {
            int cap = PoEnemyScalingMath.rollHumanCap(seed, 8, 10);
            assertInRange(8, 10, cap, "cap");
            hits[cap - 8]++;
        }
        assertInRange(620, 780, hits[0], "cap 8 count");
        assertInRange(710, 890, hits[1], "cap 9 count");
        assertInRange(420, 580, hits[2], "cap 10 count");
        assertEquals(5, PoEnemyScalingMath.rollHumanCap(1, 2, 3));
        assertEquals(9, PoEnemyScalingMath.rollHumanCap(1, 9, 7));
    }

    @Test
    void aiCoreEliteTargetsStayInTheirTierAndNeverDrop() {
        PlayerProfile full = progress(1, 0);
        long seed = 7;
        // No progress or no intensity: unchanged.
        assertEquals(2, core("alpha_core", 2, progress(0, 0), 10, 0, seed));
        assertEquals(2, PoEnemyScalingMath.targetAICoreElites("alpha_core", 2, full, 0, 1, 10, 15, 0, seed));
        // Alpha with default cap 10: floor 8, cap 10; full progress takes the roll itself.
        Set<Integer> alphaRolls = new HashSet<Integer>();
        for (long s = 0; s < 40; s++) alphaRolls.add(core("alpha_core", 3, full, 10, 0, s));
        // Half progress raises by half the roll's gain, rounded: 3 + round((8..10 - 3) / 2).
        assertInRange(6, 7, core("alpha_core", 3, progress(0.5, 0), 10, 0, seed), "alpha at half");
        // Gamma: 3..5, scaled by 0.55 -> 2 or 3; beta: 5..8 from 4, scaled by 0.75 -> 5..7.
        assertInRange(2, 3, core("gamma_core", 0, full, 10, 0, seed), "gamma");
        assertInRange(5, 7, core("beta_core", 4, full, 8, 0, seed), "beta");
        // Omega: 12 up to the omega cap 15; a global limit clamps, never below the original.
        assertInRange(12, 15, core("omega_core", 0, full, 10, 0, seed), "omega");
        assertEquals(10, core("omega_core", 0, full, 10, 10, seed));
        assertEquals(12, core("omega_core", 12, full, 10, 10, seed));
        // Other cores: own count (at least 3) as floor, factor 0.85: 4 + round((5..6 - 4) x 0.85).
        assertInRange(5, 6, core("x_core", 4, full, 6, 0, seed), "other");
        // Already above the tier cap: kept.
        assertEquals(6, core("gamma_core", 6, full, 10, 0, seed));
        assertEquals(Set.of(8, 9, 10), alphaRolls);
    }
}
