package org.privinix.progressiveofficer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Cost curves: base x growth^(level - 1), rounded up (mentor: rounded), read from the settings at call time. */
class PoEconomyRulesTest {
    @Test
    void defaultCostCurves() {
        PoSession.start();
        // Elite: 50 x 1.5^(n-1), 112.5 at 3; levels below 1 price as level 1.
        assertEquals(113, PoEconomy.eliteCost(3));
        assertEquals(50, PoEconomy.eliteCost(0));
        // Elite cap: 50 x 2^(n-1).
        assertEquals(200, PoEconomy.eliteCapCost(3));
        // Level: 50 x 2^(n-1), and the sum over 1..n.
        assertEquals(50, PoEconomy.levelCost(0));
        assertEquals(400, PoEconomy.levelCost(4));
        assertEquals(750, PoEconomy.levelCostTotal(4));
        assertEquals(0, PoEconomy.levelCostTotal(0));
        // AI level: 150 x 1.5^(n-1), 337.5 at 3.
        assertEquals(338, PoEconomy.aiLevelCost(3));
        // Mentor: 250 x 2.75^(n-1), rounded to nearest (5199.21875 at 4); below 1 as 1.
        assertEquals(250, PoEconomy.mentorCost(0));
        assertEquals(5199, PoEconomy.mentorCost(4));
    }

    @Test
    void costsFollowChangedSettings() {
        PoSession s = PoSession.start("set po_elite_base_cost_v2 10", "set po_elite_growth_mult_v2 3");
        assertEquals(90, PoEconomy.eliteCost(3));
        s.run("set po_ai_level_base_cost_v2 100", "set po_ai_level_growth_mult_v2 1.25");
        assertEquals(157, PoEconomy.aiLevelCost(3));
        // An old save's 2500 base is read as 25.
        s.run("set po_level_base_cost_v2 2500");
        assertEquals(25, PoEconomy.levelCost(1));
    }

    @Test
    void pointFiguresRoundDownAndGainsRoundUpWithoutNoise() {
        assertEquals("7", PoEconomy.fmtPoints(7.9));
        assertEquals("0", PoEconomy.fmtPoints(Double.NaN));
        assertEquals("0", PoEconomy.fmtPoints(-3));
        assertEquals("3", PoEconomy.fmtGain(2.3));
        assertEquals("2", PoEconomy.fmtGain(2.0000000005));
        assertEquals("0", PoEconomy.fmtGain(Double.POSITIVE_INFINITY));
        assertEquals("NaN", PoEconomy.fmtDiagPoints(Double.NaN));
        assertEquals("12", PoEconomy.fmtDiagPoints(12.5));
    }
}
