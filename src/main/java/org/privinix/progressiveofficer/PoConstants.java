/*
 * Holds tunable numbers, flags and strings as public static fields that other code reads directly,
 * alongside fixed key strings. loadFromLuna overwrites each tunable from LunaSettings under MOD_ID
 * through typed readers. If a read fails, a reader falls back to the field's current value. After
 * all fields are read, loadFromLuna raises SETTINGS_EPOCH. Until the first call, readers see the
 * literal values written here.
 */
package org.privinix.progressiveofficer;

import lunalib.lunaSettings.LunaSettings;

import org.apache.log4j.Logger;

/**
 * Cannot be instantiated; every member is static.
 */
public final class PoConstants {

    private PoConstants() {}

    /**
     * This is final, so no setting overrides it and only a code change alters it.
     */
    public static final double BASE_POINTS_PER_ENEMY = 0.45;

    public static final String MOD_ID = "progressiveOfficer";
    public static final String PREFIX = "po_";

    /**
     * These key strings are final and loadFromLuna never reassigns them.
     */
    public static final String PERSIST_PERSON_DATA = "progressiveOfficer_PersonData";
    public static final String PERSIST_GLOBAL_POOL = "progressiveOfficer_GlobalPool";
    public static final String PERSIST_AI_CORE_DATA = "progressiveOfficer_AICoreData";
    public static final String PERSIST_SAYA_ELITE_GRANT = "progressiveOfficer_SayaEliteGrantDone";

    public static final String PERSIST_SCALE_MARKER = "progressiveOfficer_ScaleV2";

    /**
     * Final base values that no setting overrides.
     */
    public static final int VANILLA_BASE_MAX_LEVEL = 5;
    public static final int VANILLA_BASE_MAX_ELITE = 1;

    /**
     * Each mutable value keeps its literal default until loadFromLuna runs. After that it holds
     * whatever the last successful lookup returned.
     */
    public static double GAIN_MULT = 1.0;
    public static double ELITE_BASE_COST = 50.0;
    public static double ELITE_GROWTH_MULT = 1.5;
    public static double ELITE_CAP_BASE_COST = 50.0;
    public static double ELITE_CAP_GROWTH_MULT = 2.0;
    public static double LEVEL_BASE_COST = 50.0;
    public static double LEVEL_GROWTH_MULT = 2.0;
    public static int MAX_LEVEL_CEILING = 15;
    public static int MAX_ELITE_CEILING = 10;
    public static double RESPEC_REFUND_FRACTION = 0.8;
    public static double RESPEC_XP_REFUND_FRACTION = 0.8;
    public static double IDLE_OFFICER_SHARE = 0.0;
    public static double GLOBAL_POOL_TAX = 0.05;

    public static double FLOOR_POOL_PER_DP = 1.0;

    public static double SHIP_LOSS_EARNINGS_FRACTION = 0.50;

    public static double SHARE_FRACTION = 0.25;
    public static double FULL_CONVERT_FRACTION = 1.0;
    /**
     * These SP costs are final, like RESET_PRICE_SP_COST, and loadFromLuna does not touch them.
     */
    public static final int FULL_SP_COST = 2;
    public static final int OVER_SP_COST = 3;

    public static double CAPPED_XP_FRACTION = 0.50;

    public static double MENTOR_COST = 250.0;
    public static double MENTOR_GROWTH_MULT = 2.75;

    /**
     * Counts completed loadFromLuna calls, starting at 0. A reader that caches derived values can
     * compare it against the count it last saw to notice a reload.
     */
    public static int SETTINGS_EPOCH = 0;

    /**
     * Empty by default. loadFromLuna stores the LunaSettings string exactly as returned, with no
     * trimming or parsing here.
     */
    public static String CLEAN_EXTRA_SKILLS = "";

    public static boolean CLEAN_MOD_COMBAT = false;

    public static boolean MOD_OFFICER_MOD = false;

    public static String MOD_OFFICER_WHITELIST_EXTRA = "";

    public static boolean FIXED_SYSTEM_PROTECT = true;

    public static boolean RESET_PRICE_ENABLED = true;
    public static final int RESET_PRICE_SP_COST = 2;

    public static int OFFICER_XP_CURVE = 2;

    public static double AI_CORE_EFFICIENCY = 0.35;
    public static double AI_LEVEL_BASE_COST = 150.0;
    public static double AI_LEVEL_GROWTH_MULT = 1.5;
    public static int AI_CAP_GAMMA = 6;
    public static int AI_CAP_BETA = 10;
    public static int AI_CAP_ALPHA = 15;
    public static int AI_CAP_OTHER = 20;

    public static int AI_INTEGRATE_COST = 500;

    public static int AI_DEINTEGRATE_COST = 1000;
    public static double AI_DEINTEGRATE_CR_LOSS = 0.80;

    public static boolean AI_REFUND_ENABLED = true;

    public static String AI_DEINT_WHITELIST_EXTRA = "";

    public static boolean ENEMY_SCALING_ENABLED = true;
    public static double ENEMY_SCALE_MULT = 1.0;
    public static int ENEMY_HUMAN_CAP_MIN = 8;
    public static int ENEMY_HUMAN_CAP_MAX = 10;
    public static int ENEMY_HUMAN_ELITE_CAP = 7;
    public static int ENEMY_AI_CORE_CAP = 10;
    public static int ENEMY_OMEGA_CAP = 15;
    public static boolean ENEMY_FILL_EMPTY_OFFICERS = true;
    public static boolean ENEMY_SCALE_ALLIES = true;
    public static boolean ENEMY_SCALE_STORY_FLEETS = false;

    public static boolean ENEMY_SCALE_BOUNTY_FLEETS = false;

    /**
     * Legacy values that legacyScale compares against. loadFromLuna passes only the elite and
     * level ones to it.
     */
    private static final double LEGACY_ELITE_BASE = 2500.0;
    private static final double LEGACY_LEVEL_BASE = 2500.0;
    private static final double LEGACY_MENTOR_COST = 10000.0;
    private static final double LEGACY_MENTOR_FLAT = 100.0;

    // a value still at the legacy default is scaled down to the current unit
    private static double legacyScale(double v, double legacyOld) {
        // Exact equality works here because the value arrives as a float, and 2500 converts to
        // 2500.0 exactly. So a stored 2500 becomes 25.0, while 50 or 2499 pass through unchanged.
        return (v == legacyOld) ? (legacyOld / 100.0) : v;
    }

    /**
     * Each lookup is given the field's present value as its fallback. A failing key therefore
     * leaves that field as it was, rather than restoring the literal default. The method can be
     * called again to pick up changed settings.
     */
    public static void loadFromLuna() {
        GAIN_MULT = getDouble("po_gain_mult_v3", GAIN_MULT);

        // Both base costs are read and then passed through legacyScale, so a stored value equal to
        // 2500 takes effect as 25.
        ELITE_BASE_COST = legacyScale(getDouble("po_elite_base_cost_v2", ELITE_BASE_COST), LEGACY_ELITE_BASE);
        ELITE_GROWTH_MULT = getDouble("po_elite_growth_mult_v2", ELITE_GROWTH_MULT);

        ELITE_CAP_BASE_COST = getDouble("po_elite_cap_base_cost", ELITE_CAP_BASE_COST);
        ELITE_CAP_GROWTH_MULT = getDouble("po_elite_cap_growth_mult", ELITE_CAP_GROWTH_MULT);

        LEVEL_BASE_COST = legacyScale(getDouble("po_level_base_cost_v2", LEVEL_BASE_COST), LEGACY_LEVEL_BASE);
        LEVEL_GROWTH_MULT = getDouble("po_level_growth_mult_v2", LEVEL_GROWTH_MULT);
        // Integers come in without any range clamp here, so a zero or negative cap reaches callers
        // as it was entered.
        MAX_LEVEL_CEILING = getInt("po_max_level", MAX_LEVEL_CEILING);
        MAX_ELITE_CEILING = getInt("po_max_elite_skills_v2", MAX_ELITE_CEILING);
        RESPEC_REFUND_FRACTION = getDouble("po_respec_refund_fraction_v2", RESPEC_REFUND_FRACTION);
        RESPEC_XP_REFUND_FRACTION = getDouble("po_respec_xp_refund_fraction", RESPEC_XP_REFUND_FRACTION);
        IDLE_OFFICER_SHARE = getDouble("po_idle_officer_share", IDLE_OFFICER_SHARE);
        FLOOR_POOL_PER_DP           = getDouble("po_floor_pool_per_dp",           FLOOR_POOL_PER_DP);
        SHIP_LOSS_EARNINGS_FRACTION = getDouble("po_ship_loss_earnings_fraction", SHIP_LOSS_EARNINGS_FRACTION);

        SHARE_FRACTION = getDouble("po_share_fraction", SHARE_FRACTION);
        FULL_CONVERT_FRACTION = getDouble("po_full_convert_fraction", FULL_CONVERT_FRACTION);
        GLOBAL_POOL_TAX = getDouble("po_global_pool_tax", GLOBAL_POOL_TAX);
        MENTOR_COST = getDouble("po_mentor_cost_v2", MENTOR_COST);

        CLEAN_EXTRA_SKILLS = getString("po_clean_extra_skills", CLEAN_EXTRA_SKILLS);
        CLEAN_MOD_COMBAT = getBoolean("po_clean_mod_combat", CLEAN_MOD_COMBAT);
        MOD_OFFICER_MOD = getBoolean("po_mod_officer_mod", MOD_OFFICER_MOD);
        MOD_OFFICER_WHITELIST_EXTRA = getString("po_mod_officer_whitelist", MOD_OFFICER_WHITELIST_EXTRA);
        FIXED_SYSTEM_PROTECT = getBoolean("po_fixed_system_protect", FIXED_SYSTEM_PROTECT);
        RESET_PRICE_ENABLED = getBoolean("po_reset_price_enabled", RESET_PRICE_ENABLED);
        OFFICER_XP_CURVE = getInt("po_officer_xp_curve", OFFICER_XP_CURVE);
        CAPPED_XP_FRACTION = getDouble("po_capped_xp_fraction", CAPPED_XP_FRACTION);
        AI_CORE_EFFICIENCY = getDouble("po_ai_core_efficiency", AI_CORE_EFFICIENCY);
        AI_LEVEL_BASE_COST = getDouble("po_ai_level_base_cost_v2", AI_LEVEL_BASE_COST);
        AI_LEVEL_GROWTH_MULT = getDouble("po_ai_level_growth_mult_v2", AI_LEVEL_GROWTH_MULT);
        AI_CAP_GAMMA = getInt("po_ai_cap_gamma", AI_CAP_GAMMA);
        AI_CAP_BETA = getInt("po_ai_cap_beta", AI_CAP_BETA);
        AI_CAP_ALPHA = getInt("po_ai_cap_alpha_v2", AI_CAP_ALPHA);
        AI_CAP_OTHER = getInt("po_ai_cap_other_v2", AI_CAP_OTHER);
        AI_DEINTEGRATE_COST = getInt("po_ai_deintegrate_cost", AI_DEINTEGRATE_COST);
        AI_INTEGRATE_COST = getInt("po_ai_integrate_cost", AI_INTEGRATE_COST);
        AI_DEINTEGRATE_CR_LOSS = getDouble("po_ai_deintegrate_cr_loss", AI_DEINTEGRATE_CR_LOSS);
        AI_REFUND_ENABLED = getBoolean("po_ai_refund_enabled", AI_REFUND_ENABLED);
        AI_DEINT_WHITELIST_EXTRA = getString("po_ai_deintegrate_whitelist", AI_DEINT_WHITELIST_EXTRA);
        ENEMY_SCALING_ENABLED   = getBoolean("po_enemy_scaling_enabled",    ENEMY_SCALING_ENABLED);
        ENEMY_SCALE_MULT        = getDouble ("po_enemy_scale_mult",         ENEMY_SCALE_MULT);
        ENEMY_HUMAN_CAP_MIN     = getInt    ("po_enemy_human_cap_min",      ENEMY_HUMAN_CAP_MIN);
        ENEMY_HUMAN_CAP_MAX     = getInt    ("po_enemy_human_cap_max",      ENEMY_HUMAN_CAP_MAX);
        ENEMY_HUMAN_ELITE_CAP   = getInt    ("po_enemy_human_elite_cap",    ENEMY_HUMAN_ELITE_CAP);
        ENEMY_AI_CORE_CAP       = getInt    ("po_enemy_ai_core_cap",        ENEMY_AI_CORE_CAP);
        ENEMY_OMEGA_CAP         = getInt    ("po_enemy_omega_cap",          ENEMY_OMEGA_CAP);
        ENEMY_FILL_EMPTY_OFFICERS = getBoolean("po_enemy_fill_empty_officers", ENEMY_FILL_EMPTY_OFFICERS);
        ENEMY_SCALE_ALLIES      = getBoolean("po_enemy_scale_allies",       ENEMY_SCALE_ALLIES);
        ENEMY_SCALE_STORY_FLEETS = getBoolean("po_enemy_scale_story_fleets", ENEMY_SCALE_STORY_FLEETS);
        ENEMY_SCALE_BOUNTY_FLEETS = getBoolean("po_enemy_scale_bounty_fleets", ENEMY_SCALE_BOUNTY_FLEETS);

        // Raised only after every field has been assigned. On the same thread, a reader that sees
        // the new epoch also sees the new values.
        SETTINGS_EPOCH++;
    }

    /**
     * Returns def when the lookup yields null or throws anything, including Errors, because
     * Throwable is caught.
     */
    private static String getString(String key, String def) {
        try {
            String v = LunaSettings.getString(MOD_ID, key);
            return v == null ? def : v;
        } catch (Throwable t) { return def; }
    }

    /**
     * Any Throwable from the lookup returns def.
     */
    private static boolean getBoolean(String key, boolean def) {
        try {
            return LunaSettings.getBoolean(MOD_ID, key);
        } catch (Throwable t) { return def; }
    }

    private static double getDouble(String key, double def) {
        try {
            // The value arrives as a float and widens to double. A setting such as 0.1 therefore
            // comes back as about 0.10000000149, not exactly 0.1.
            float v = LunaSettings.getFloat(MOD_ID, key);
            // A NaN or infinite value would carry into every cost computed from it, so it is
            // logged as a warning and replaced by def.
            if (!Float.isFinite(v)) {
                Logger.getLogger(PoConstants.class).warn(
                        "[ProgressiveOfficer] LunaSettings 键 " + key + " 读取到非有限值 " + v + "，已回退默认值 " + def);
                return def;
            }
            return v;
        } catch (Throwable t) { return def; }
    }

    /**
     * Same fallback rule as getBoolean: any Throwable gives def.
     */
    private static int getInt(String key, int def) {
        try {
            return LunaSettings.getInt(MOD_ID, key);
        } catch (Throwable t) { return def; }
    }
}
