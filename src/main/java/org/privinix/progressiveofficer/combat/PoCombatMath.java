/*
 * Splits a positive pool into per-key amounts using float triples indexed by IDX_HULL, IDX_ARMOR
 * and IDX_SHIELD. allocateEnemyPool cuts the pool into three slices by the SHARE constants and
 * turns the input maps into per-key weights. distribute then adds each slice into one shared
 * output map in proportion to those weights. NaN, infinite and non-positive figures are dropped at
 * every stage instead of throwing, and no state is kept.
 */
package org.privinix.progressiveofficer.combat;

import java.util.HashMap;
import java.util.Map;

public final class PoCombatMath {

    private PoCombatMath() {
    }

    /**
     * The three shares add to 1.0, but a slice whose weight map is empty is not handed out, so the
     * output total can be below the pool.
     */
    public static final double SHARE_ATTACK = 0.34;

    public static final double SHARE_DEFENSE = 0.33;

    public static final double SHARE_SUPPORT = 0.33;

    public static final int IDX_HULL = 0;
    public static final int IDX_ARMOR = 1;
    public static final int IDX_SHIELD = 2;

    /**
     * Example: a pool of 100 gives attack keys 34, defense keys 33 and support keys 33; a key that
     * appears in several weight maps collects from each slice into the same output entry.
     */
    public static Map<String, Double> allocateEnemyPool(Map<String, float[]> friendlyAttack,
                                                        Map<String, float[]> enemyDefense,
                                                        double enemyPool) {
        Map<String, Double> out = new HashMap<String, Double>();
        // NaN, infinite, zero or negative pools return an empty map before any weights are built.
        if (!Double.isFinite(enemyPool) || enemyPool <= 0.0) return out;

        Map<String, Double> attackWeight = weightsHullArmor(friendlyAttack);
        Map<String, Double> defenseWeight = weightsFull(enemyDefense);
        // A key present in both maps gets its two full sums added, so it weighs more in the
        // support slice than a key found in only one.
        Map<String, Double> supportWeight = combine(weightsFull(friendlyAttack), weightsFull(enemyDefense));

        distribute(attackWeight, enemyPool * SHARE_ATTACK, out);
        distribute(defenseWeight, enemyPool * SHARE_DEFENSE, out);
        distribute(supportWeight, enemyPool * SHARE_SUPPORT, out);

        return out;
    }

    /**
     * Weight is hull plus armor only, with shield ignored; keys whose weight is not above zero are
     * left out, so they receive nothing from this slice.
     */
    private static Map<String, Double> weightsHullArmor(Map<String, float[]> map) {
        Map<String, Double> w = new HashMap<String, Double>();
        if (map == null) return w;

        for (Map.Entry<String, float[]> entry : map.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) continue;

            float[] values = entry.getValue();
            double weight = val(values, IDX_HULL) + val(values, IDX_ARMOR);
            if (!Double.isFinite(weight) || weight <= 0.0) continue;
            w.put(entry.getKey(), Double.valueOf(weight));
        }

        return w;
    }

    private static Map<String, Double> weightsFull(Map<String, float[]> map) {
        Map<String, Double> w = new HashMap<String, Double>();
        if (map == null) return w;

        for (Map.Entry<String, float[]> entry : map.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) continue;

            float[] values = entry.getValue();
            double weight = val(values, IDX_HULL) + val(values, IDX_ARMOR) + val(values, IDX_SHIELD);
            if (!Double.isFinite(weight) || weight <= 0.0) continue;
            w.put(entry.getKey(), Double.valueOf(weight));
        }

        return w;
    }

    /**
     * Starts from a copy of first, so first is not modified, and adds second's positive finite
     * values on top; second must not be null.
     */
    private static Map<String, Double> combine(Map<String, Double> first, Map<String, Double> second) {
        Map<String, Double> m = new HashMap<String, Double>(first);

        for (Map.Entry<String, Double> entry : second.entrySet()) {
            Double rhsEntry = entry.getValue();
            if (rhsEntry == null || !Double.isFinite(rhsEntry.doubleValue()) || rhsEntry.doubleValue() <= 0.0) continue;
            Double lhsEntry = m.get(entry.getKey());
            double lhs = lhsEntry != null && Double.isFinite(lhsEntry.doubleValue()) ? lhsEntry.doubleValue() : 0.0;
            double sum = lhs + rhsEntry.doubleValue();
            if (!Double.isFinite(sum) || sum <= 0.0) continue;
            m.put(entry.getKey(), Double.valueOf(sum));
        }

        return m;
    }

    // Splits the budget proportionally to the weights, normalizing by the largest weight first to avoid overflow.
    private static void distribute(Map<String, Double> weights, double budget, Map<String, Double> out) {
        if (!Double.isFinite(budget) || budget <= 0.0 || weights == null || weights.isEmpty()) return;

        double max = 0.0;
        for (Double value : weights.values()) {
            if (value == null) continue;
            double numeric = value.doubleValue();
            if (!Double.isFinite(numeric)) continue;
            if (numeric > max) max = numeric;
        }
        if (!Double.isFinite(max) || max <= 0.0) return;

        double rawSum = 0.0;
        for (Double value : weights.values()) {
            if (value == null) continue;
            double numeric = value.doubleValue();
            if (!Double.isFinite(numeric) || numeric <= 0.0) continue;
            // Example: weights 2 and 6 give max 6 and ratios 1/3 and 1, so rawSum is 4/3.
            double ratio = numeric / max;
            if (!Double.isFinite(ratio) || !Double.isFinite(rawSum + ratio)) continue;
            rawSum += ratio;
        }
        if (!Double.isFinite(rawSum) || rawSum <= 0.0) return;

        for (Map.Entry<String, Double> entry : weights.entrySet()) {
            Double weightValue = entry.getValue();
            if (weightValue == null) continue;
            double weight = weightValue.doubleValue();
            if (!Double.isFinite(weight) || weight <= 0.0) continue;
            // Continuing with budget 10: the 2-weight gets (1/3)/(4/3) = 0.25, i.e. 2.5, and the
            // 6-weight gets 7.5.
            double normalized = (weight / max) / rawSum;
            double allocation = budget * normalized;
            if (!Double.isFinite(allocation) || allocation <= 0.0) continue;

            Double currentValue = out.get(entry.getKey());
            double current = currentValue != null && Double.isFinite(currentValue.doubleValue())
                    ? currentValue.doubleValue()
                    : 0.0;
            double sum = current + allocation;
            if (!Double.isFinite(sum)) continue;
            out.put(entry.getKey(), Double.valueOf(sum));
        }
    }

    /**
     * Out-of-range indexes, NaN, infinities and non-positive values all read as 0.0, so callers
     * can add the three positions without checks.
     */
    private static double val(float[] values, int idx) {
        return idx < values.length
                && Float.isFinite(values[idx])
                && values[idx] > 0f
                ? values[idx]
                : 0.0;
    }
}
