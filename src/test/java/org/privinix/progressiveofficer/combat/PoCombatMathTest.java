package org.privinix.progressiveofficer.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Enemy pool split: 34% by friendly hull+armor, 33% by enemy hull+armor+shield, 33% by both full sums. */
class PoCombatMathTest {
    private static Map<String, float[]> map(Object... keyValues) {
        Map<String, float[]> m = new LinkedHashMap<String, float[]>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], (float[]) keyValues[i + 1]);
        return m;
    }

    private static double sum(Map<String, Double> m) {
        double t = 0;
        for (double v : m.values()) t += v;
        return t;
    }

    @Test
    void poolIsSplitIntoAttackDefenseAndSupportSlicesByWeight() {
        // Attack: a and b weigh 20 each by hull+armor (a's shield left out), 17 each; defense: d alone takes 33;
        // support: full sums a 70, b 20, d 20 share 33 -> 21, 6, 6.
        Map<String, Double> out = PoCombatMath.allocateEnemyPool(
                map("a", new float[]{10, 10, 50}, "b", new float[]{0, 20, 0}), map("d", new float[]{20, 0, 0}), 100);
        assertEquals(38, out.get("a"), 1e-9);
        assertEquals(23, out.get("b"), 1e-9);
        assertEquals(39, out.get("d"), 1e-9);
        assertEquals(100, sum(out), 1e-9);

        // Shares follow the weights (2 : 6), and a key on both sides collects from every slice,
        // its support weight being both full sums added (2 + 4 against 6).
        out = PoCombatMath.allocateEnemyPool(
                map("x", new float[]{2, 0, 0}, "y", new float[]{6, 0, 0}), map("x", new float[]{0, 0, 4}), 10);
        assertEquals(0.85 + 3.3 + 1.65, out.get("x"), 1e-9);
        assertEquals(2.55 + 1.65, out.get("y"), 1e-9);
        assertEquals(10, sum(out), 1e-9);
    }

    @Test
    void badFiguresAreDroppedAndEmptySlicesAreNotHandedOut() {
        // NaN, infinite and non-positive figures read as 0, a missing index too; keys that weigh
        // nothing, null keys and null figures get nothing.
        Map<String, float[]> friendly = map(
                "nan", new float[]{Float.NaN, 4, -1},
                "bad", new float[]{Float.NaN, -5, Float.POSITIVE_INFINITY},
                "zero", new float[]{0, 0, 0},
                "short", new float[]{3},
                "none", null,
                null, new float[]{1, 1, 1});
        Map<String, Double> out = PoCombatMath.allocateEnemyPool(friendly, null, 100);
        assertEquals(Set.of("nan", "short"), out.keySet());
        // Attack 34 and support 33 split 4 : 3; the defense slice has no weights and is kept back.
        assertEquals(67 * 4 / 7.0, out.get("nan"), 1e-9);
        assertEquals(67 * 3 / 7.0, out.get("short"), 1e-9);
        assertEquals(67, sum(out), 1e-9);
        // Only the defense side: attack is kept back.
        out = PoCombatMath.allocateEnemyPool(null, map("d", new float[]{0, 0, 5}), 100);
        assertEquals(66, out.get("d"), 1e-9);

        for (double pool : new double[]{Double.NaN, Double.POSITIVE_INFINITY, 0, -5}) {
            assertTrue(PoCombatMath.allocateEnemyPool(friendly, friendly, pool).isEmpty(), "pool " + pool);
        }
        assertTrue(PoCombatMath.allocateEnemyPool(map("zero", new float[]{0, 0, 0}), null, 100).isEmpty());
    }
}
