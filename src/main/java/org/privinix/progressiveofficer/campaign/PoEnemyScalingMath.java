/*
 * Turns a summary of the player's officers into seeded plans for scaling enemy officers and AI
 * cores, with no game API involved. computeProfile ranks officer samples, averages the best ones
 * padded with baseline values, and maps the excess over baseline to a progress value in [0, 1].
 * planHumanSlot and targetAICoreElites take that profile together with an intensity, an AI
 * multiplier and a seed. Each random draw comes from a java.util.Random built from mixSeed(seed,
 * constant), with a different constant per purpose, so the same inputs always give the same
 * result. dpCompensation is a separate multiplier helper.
 */
package org.privinix.progressiveofficer.campaign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * Pure scaling math for enemy officer and AI-core scaling. It contains no
 * Starsector API dependencies.
 */
public final class PoEnemyScalingMath {

    public static final double BASELINE_SKILLS = 5D;
    public static final double BASELINE_ELITES = 1D;
    /**
     * At most this many top-scoring officers enter the profile averages.
     */
    public static final int TOP_K_OFFICERS = 8;
    /**
     * Averages are divided by at least this many slots, with the empty ones filled at baseline.
     */
    public static final int MIN_PROFILE_SLOTS = 4;

    private PoEnemyScalingMath() {
    }

    public static final class OfficerSample {
        public final int combatSkills;
        public final int eliteSkills;

        public OfficerSample(int combatSkills, int eliteSkills) {
            // Negative counts are clamped to 0, so score() is never negative.
            this.combatSkills = Math.max(0, combatSkills);
            this.eliteSkills = Math.max(0, eliteSkills);
        }

        /**
         * Ranking score in which an elite skill counts half; 6 skills and 2 elites score 7.
         */
        public double score() {
            return combatSkills + 0.5D * eliteSkills;
        }
    }

    public static final class PlayerProfile {
        public final double avgSkills;
        public final double avgElites;
        public final double excessSkills;
        public final double excessElites;
        public final double progress;
        /**
         * Holds how many officers were averaged, capped at TOP_K_OFFICERS, not the size of the
         * input list.
         */
        public final int officerCount;

        public PlayerProfile(double avgSkills, double avgElites, double excessSkills,
                             double excessElites, double progress, int officerCount) {
            this.avgSkills = avgSkills;
            this.avgElites = avgElites;
            this.excessSkills = excessSkills;
            this.excessElites = excessElites;
            this.progress = progress;
            this.officerCount = officerCount;
        }
    }

    public static final class HumanSlotPlan {
        /**
         * When shouldApply is false the slot is left as it is; targetLevel and targetElite then
         * repeat the current values.
         */
        public final boolean shouldApply;
        public final boolean shouldFill;
        public final boolean highTier;
        public final int personalCap;
        public final int targetLevel;
        public final int targetElite;

        public HumanSlotPlan(boolean shouldApply, boolean shouldFill, boolean highTier,
                             int personalCap, int targetLevel, int targetElite) {
            this.shouldApply = shouldApply;
            this.shouldFill = shouldFill;
            this.highTier = highTier;
            this.personalCap = personalCap;
            this.targetLevel = targetLevel;
            this.targetElite = targetElite;
        }
    }

    public static double clamp01(double value) {
        if (value < 0D) return 0D;
        if (value > 1D) return 1D;
        return value;
    }

    public static double clamp(double value, double lo, double hi) {
        if (value < lo) return lo;
        if (value > hi) return hi;
        return value;
    }

    public static PlayerProfile computeProfile(List<OfficerSample> officers,
                                               double baselineSkills,
                                               double baselineElites) {
        // An empty list yields baseline averages with zero excess and zero progress, which makes
        // both planners return their inputs unchanged.
        if (officers == null || officers.isEmpty()) {
            return new PlayerProfile(baselineSkills, baselineElites, 0D, 0D, 0D, 0);
        }

        List<OfficerSample> ranked = new ArrayList<OfficerSample>(officers);
        // Sorts by descending score; Collections.sort is stable, so ties keep their input order.
        Collections.sort(ranked, new Comparator<OfficerSample>() {
            @Override
            public int compare(OfficerSample a, OfficerSample b) {
                return Double.compare(b.score(), a.score());
            }
        });

        int n = Math.min(ranked.size(), TOP_K_OFFICERS);
        double sumSkills = 0D;
        double sumElites = 0D;
        for (int i = 0; i < n; i++) {
            OfficerSample s = ranked.get(i);
            sumSkills += s.combatSkills;
            sumElites += s.eliteSkills;
        }

        // Missing slots up to MIN_PROFILE_SLOTS count as baseline so a player
        // with few maxed officers does not inherit their unpadded average.
        int K = Math.max(MIN_PROFILE_SLOTS, n);
        // Example: officers with 10 and 8 skills and 3 and 2 elites, baselines 5 and 1: K = 4,
        // avgSkills = (18 + 2 × 5) / 4 = 7, avgElites = (5 + 2) / 4 = 1.75, excess 2 and 0.75.
        double avgSkills = (sumSkills + (K - n) * baselineSkills) / K;
        double avgElites = (sumElites + (K - n) * baselineElites) / K;
        double excessSkills = Math.max(0D, avgSkills - baselineSkills);
        double excessElites = Math.max(0D, avgElites - baselineElites);
        // Continuing the example, skillsP = 0.25 and elitesP = 0.125, so progress = 0.1375 +
        // 0.05625 = 0.19375; progress saturates at 8 excess skills or 6 excess elites.
        double skillsP = clamp01(excessSkills / 8D);
        double elitesP = clamp01(excessElites / 6D);
        double progress = clamp01(0.55D * skillsP + 0.45D * elitesP);
        return new PlayerProfile(avgSkills, avgElites, excessSkills, excessElites,
                progress, n);
    }

    /**
     * D/P compensation multiplier: 1.5 to 1.8 below the average fleet D/P,
     * tapering linearly to 1.0 at 1.5 times the average; 1.0 when disabled.
     */
    public static double dpCompensation(double marketDP, double avgFleetDP, boolean enabled) {
        if (!enabled) return 1D;
        // Average D/P is floored at 30. Example: market 40 against average 100 gives ratio 0.4 and
        // 1.5 + 0.3 × (0.6 / 0.7) ≈ 1.757; ratio 1.2 gives 1.5 − 0.5 × 0.4 = 1.3; a ratio of 0.3
        // or less gives 1.8.
        double denom = Math.max(30D, avgFleetDP);
        double ratio = Math.max(0D, marketDP) / denom;
        if (ratio < 1D) {
            return 1.5D + 0.3D * clamp01((1D - ratio) / 0.7D);
        }
        if (ratio <= 1.5D) {
            return 1.5D - 0.5D * ((ratio - 1D) / 0.5D);
        }
        return 1D;
    }

    public static int rollHumanCap(long seed, int minCap, int maxCap) {
        // The cap is never below 5. A span of exactly two uses weighted odds of 35, 40 and 25
        // percent; any other span is uniform.
        int lo = Math.max(5, minCap);
        int hi = Math.max(lo, maxCap);
        if (lo == hi) return lo;
        Random r = new Random(mixSeed(seed, 0x9E3779B97F4A7C15L));
        if (hi - lo == 2) {
            double v = r.nextDouble();
            if (v < 0.35D) return lo;
            if (v < 0.75D) return lo + 1;
            return hi;
        }
        return lo + r.nextInt(hi - lo + 1);
    }

    public static HumanSlotPlan planHumanSlot(int officerIndex,
                                              int officerCount,
                                              boolean captain,
                                              boolean active,
                                              int currentLevel,
                                              int currentElite,
                                              PlayerProfile profile,
                                              double intensity,
                                              double aiMultiplier,
                                              int globalCapMin,
                                              int globalCapMax,
                                              int maxElite,
                                              boolean mayAssign,
                                              long seed) {
        // With no progress or intensity nothing is rolled, and the reported cap is
        // max(currentLevel, globalCapMin).
        if (profile == null || profile.progress <= 0.0001D || intensity <= 0D) {
            return new HumanSlotPlan(false, false, false, Math.max(currentLevel, globalCapMin),
                    currentLevel, currentElite);
        }

        int personalCap = rollHumanCap(seed, globalCapMin, globalCapMax);
        // The three rolls are drawn in a fixed order; reordering them would change the plan
        // produced for every existing seed.
        Random r = new Random(mixSeed(seed, 0xBF58476D1CE4E5B9L));
        double fillRoll = r.nextDouble();
        double highRoll = r.nextDouble();
        double levelRoll = r.nextDouble();
        double progress = profile.progress;
        double pressure = clamp01(progress * intensity * aiMultiplier);
        // Runs from 0 for the first officer to 1 for the last; index 2 of 5 gives 0.5. Later slots
        // therefore raise randomMix and are less likely to be filled.
        double slotFraction = officerCount <= 1 ? 0D
                : (double) Math.max(0, Math.min(officerIndex, officerCount - 1))
                / (officerCount - 1);
        double randomMix = 0.65D * fillRoll + 0.35D * slotFraction;

        double fillProbability;
        double highProbability;
        int highTarget;
        int stochasticTarget;

        // Three progress bands each set the fill and high-tier odds and both level targets; for
        // active officers the stochastic target can only stay at or above the current level.
        if (progress <= 0.30D) {
            double t = progress / 0.30D;
            fillProbability = 0.20D + 0.15D * t;
            highProbability = 0.15D + 0.15D * pressure;
            highTarget = Math.min(personalCap, 6 + (int) Math.round(2.0D * pressure));
            stochasticTarget = Math.min(personalCap, levelRoll < 0.5D ? 3 : 4);
            if (active) {
                int nextLevel = currentLevel + (pressure >= 0.25D && levelRoll < 0.5D ? 1 : 0);
                stochasticTarget = Math.max(currentLevel, Math.min(personalCap, nextLevel));
            }
        } else if (progress <= 0.70D) {
            double t = (progress - 0.30D) / 0.40D;
            // Example: progress 0.5 gives t = 0.5 and a fill probability of 0.75; with intensity 1
            // and AI multiplier 1, pressure is 0.5 and highTarget is min(personalCap, 8).
            fillProbability = 0.65D + 0.20D * t;
            highProbability = 0.25D + 0.20D * clamp01(t * (0.7D + 0.3D * aiMultiplier));
            highTarget = Math.min(personalCap, 7 + (int) Math.round(2.0D * pressure));
            stochasticTarget = Math.min(personalCap, levelRoll < 0.4D ? 4 : levelRoll < 0.8D ? 5 : 6);
            if (active) {
                int cap = Math.min(6, personalCap);
                int nextLevel = currentLevel + 1 + (pressure >= 0.45D ? 1 : 0);
                stochasticTarget = Math.max(currentLevel, Math.min(cap, nextLevel));
            }
        } else {
            double t = (progress - 0.70D) / 0.30D;
            fillProbability = 0.82D + 0.13D * t;
            highProbability = Math.min(0.75D, 0.55D + 0.20D * pressure);
            highTarget = Math.min(personalCap,
                    Math.max(7, (int) Math.round(personalCap - (1D - pressure) * 2D)));
            // The level is 4 to 6 from levelRoll, raised to 7 only when pressure is above 0.85 and
            // levelRoll is at least 0.75.
            int level = 4 + (int) Math.floor(levelRoll * 3D);
            if (pressure > 0.85D && levelRoll >= 0.75D) level = 7;
            stochasticTarget = Math.min(personalCap, level);
            if (active) {
                int cap = Math.min(7, personalCap);
                stochasticTarget = Math.max(currentLevel, Math.min(cap, stochasticTarget));
            }
        }

        boolean shouldFill = false;
        // Empty slots are filled only when assignment is allowed; the captain and index 0 are
        // always filled, and the rest are filled by the randomMix roll.
        if (!active) {
            if (!mayAssign) {
                return new HumanSlotPlan(false, false, false, personalCap,
                        currentLevel, currentElite);
            }
            shouldFill = captain || officerIndex == 0 || randomMix < fillProbability;
            if (!shouldFill) {
                return new HumanSlotPlan(false, false, false, personalCap,
                        currentLevel, currentElite);
            }
        }

        // In fleets of four or more, the last quarter is never high tier; with 8 officers,
        // floor(6) marks indices 6 and 7.
        boolean tail = officerCount >= 4 && !captain
                && officerIndex >= Math.max(1, (int) Math.floor(officerCount * 0.75D));
        boolean high = !tail && (captain || officerIndex == 0
                || (highRoll * 0.65D + 0.35D * slotFraction) < highProbability);

        int targetLevel = high ? highTarget : stochasticTarget;
        // Active officers are never planned below their current level, and every plan is at least
        // level 1.
        if (active) targetLevel = Math.max(currentLevel, targetLevel);
        targetLevel = Math.max(1, targetLevel);

        double eliteProbability = high ? 0.90D : 0.42D;
        // Example: excessElites 2, intensity 1, high tier 0.9 and multiplier 1 gives round(1.8) =
        // 2 extra elites.
        int excessElite = (int) Math.round(profile.excessElites * intensity
                * eliteProbability * aiMultiplier);
        int targetElite;
        int eliteHardCap = Math.max(1, maxElite);
        // Active officers only gain elites, capped by the target level and eliteHardCap; new
        // high-tier officers get at least one, others at most two.
        if (active) {
            targetElite = Math.max(currentElite, Math.min(targetLevel,
                    Math.min(eliteHardCap, currentElite + excessElite)));
        } else {
            targetElite = Math.min(targetLevel, Math.min(eliteHardCap,
                    high ? Math.max(1, excessElite) : Math.min(2, excessElite)));
        }
        return new HumanSlotPlan(true, shouldFill, high, personalCap,
                targetLevel, targetElite);
    }

    /**
     * Returns an AI core's elite-skill target: a tier floor and cap are chosen by core type, a
     * value between them is rolled, and the raise above the original is scaled by progress,
     * intensity, multiplier and the tier's factor.
     */
    public static int targetAICoreElites(String coreType,
                                         int originalElite,
                                         PlayerProfile profile,
                                         double intensity,
                                         double aiMultiplier,
                                         int tierDefaultCap,
                                         int omegaCoreCap,
                                         int globalMaxElite,
                                         long seed) {
        if (profile == null || profile.progress <= 0.0001D || intensity <= 0D) {
            return originalElite;
        }

        Random r = new Random(mixSeed(seed, 0x94D049BB133111EBL));
        int tierFloor;
        int tierCap;
        double progressFactor;
        if ("gamma_core".equals(coreType)) {
            tierFloor = 3;
            tierCap = Math.min(5, Math.max(3, tierDefaultCap));
            progressFactor = 0.55D;
        } else if ("beta_core".equals(coreType)) {
            tierFloor = 5;
            tierCap = Math.min(8, Math.max(5, tierDefaultCap));
            progressFactor = 0.75D;
        } else if ("alpha_core".equals(coreType)) {
            tierFloor = Math.min(8, Math.max(7, tierDefaultCap));
            tierCap = Math.max(tierFloor, tierDefaultCap);
            progressFactor = 1.0D;
        } else if ("omega_core".equals(coreType)) {
            tierFloor = 10;
            tierCap = Math.max(10, omegaCoreCap);
            progressFactor = 1.0D;
        } else {
            // Unrecognised core types use their own elite count, at least 3, as the floor.
            tierFloor = Math.max(3, originalElite);
            tierCap = Math.max(tierFloor, tierDefaultCap);
            progressFactor = 0.85D;
        }

        int low;
        if ("omega_core".equals(coreType)) {
            // The omega low bound is at least 12, but never above tierCap.
            low = Math.min(Math.max(12, originalElite + 1), tierCap);
        } else {
            low = originalElite < tierCap
                    ? Math.min(tierCap, Math.max(tierFloor, originalElite + 1))
                    : tierCap;
        }
        // The roll is uniform over [low, tierCap].
        int rollElite = low >= tierCap ? tierCap : low + r.nextInt(tierCap - low + 1);
        // Example: beta core, original 4, default cap 8: floor 5, cap 8, low 5; a roll of 7 with
        // progress 0.4, intensity 1 and multiplier 1 gives 0.3 and 4 + round(0.9) = 5, so the
        // target is 5.
        int targetElite = Math.max(originalElite, Math.min(rollElite,
                originalElite + (int) Math.round((rollElite - originalElite)
                        * clamp01(profile.progress * intensity * aiMultiplier
                        * progressFactor))));
        // A positive global limit clamps the target but never pushes it below the original.
        if (globalMaxElite > 0 && targetElite > globalMaxElite) {
            targetElite = Math.max(originalElite, globalMaxElite);
        }
        return targetElite;
    }

    /**
     * Spreads a seed over the whole long range with xor-shift and multiply steps; each mixConst
     * gives a separate stream from the same seed.
     */
    private static long mixSeed(long seed, long mixConst) {
        long z = seed ^ mixConst;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
