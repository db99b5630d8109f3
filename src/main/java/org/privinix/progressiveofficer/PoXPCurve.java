/*
 * Installs one of three officer XP presets (vanilla, steep, hard) into the game's officer level-up
 * plugin, chosen by PoConstants.OFFICER_XP_CURVE. apply() picks a per-level table and exponent,
 * builds the running-total table from it, then overwrites the plugin's three static fields. Every
 * later level check in the game reads those fields.
 */
package org.privinix.progressiveofficer;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.impl.campaign.OfficerLevelupPluginImpl;

/**
 * 军官经验曲线替换。
 *
 * 三档预设：
 *   • 「原版」（默认）：原版每级经验表，表外每档指数 1.1；
 *   • 2 档「陡峭」：前 5 项与原版相同，之后差额逐项抬高，表外每档指数 1.2；
 *   • 3 档「硬核」：前 5 项与原版相同，之后差额抬得更高，表外每档指数 1.3。
 *
 * 通过覆盖 OfficerLevelupPluginImpl.XP_PER_LEVEL、TOTAL_XP_PER_LEVEL 与
 * EXPONENT_BEYOND_MAX_SPECIFIED_LEVEL 生效。
 *
 * 实际所需经验 = 上述表值 × settings 的 officerXPRequiredMult。
 */
public final class PoXPCurve {
    /**
     * Private constructor, so the class is never instantiated; it only holds static presets and
     * apply().
     */
    private PoXPCurve() {}

    // 原版预设。
    static final long[] VANILLA_PER_LEVEL = new long[]{
            0, 12000, 20000, 35000, 45000, 50000, 50000, 50000, 50000, 50000
    };
    /**
     * Growth exponent for levels past the end of the vanilla table.
     */
    static final float VANILLA_EXPONENT = 1.1f;

    // 陡峭预设（2 档，表外每档指数 1.2）。
    static final long[] STEEP_PER_LEVEL = new long[]{
            0, 12000, 20000, 35000, 45000,   // 前 5 项与原版相同
            73000, 90000, 112000, 137000, 166000,   // 之后差额逐项抬高
            200000, 237000, 278000, 323000, 372000
    };
    /**
     * Steep table has 14 priced levels against vanilla's 9, and its cumulative total at the last
     * level is 2100000, against vanilla's 362000.
     */
    static final float STEEP_EXPONENT = 1.2f;

    // 硬核预设（3 档，表外每档指数 1.3）。
    static final long[] HARD_PER_LEVEL = new long[]{
            0, 12000, 20000, 35000, 45000,   // 前 5 项与原版相同
            108000, 154000, 208000, 270000, 339000,   // 之后差额抬得比陡峭更高
            416000, 500000, 593000, 693000, 801000
    };
    /**
     * Hard table's cumulative total at the last level is 4194000.
     */
    static final float HARD_EXPONENT = 1.3f;

    /** 按 PoConstants.OFFICER_XP_CURVE 选预设写入覆盖；重复调用无害。 */
    public static void apply() {
        // The three locals are set together by exactly one switch branch.
        long[] per;
        float exp;
        String name;
        // Any value other than 2 or 3, including 1 or something out of range, falls through to the
        // vanilla preset.
        switch (PoConstants.OFFICER_XP_CURVE) {
            case 2:
                // clone() gives each apply() a fresh array, so later writes through the plugin
                // field cannot alter the preset constants.
                per = STEEP_PER_LEVEL.clone();
                exp = STEEP_EXPONENT;
                name = "陡峭";
                break;
            case 3:
                per = HARD_PER_LEVEL.clone();
                exp = HARD_EXPONENT;
                name = "硬核";
                break;
            case 1:
            default:
                per = VANILLA_PER_LEVEL.clone();
                exp = VANILLA_EXPONENT;
                name = "原版";
                break;
        }

        // total has the same length as per. Entry i is the sum of per[0..i], so vanilla gives
        // total[1]=12000, total[2]=32000 and total[3]=67000.
        long[] total = new long[per.length];
        long cum = 0;
        for (int i = 0; i < per.length; i++) {
            cum += per[i];
            total[i] = cum;
        }

        // The per-level and total arrays are written one after the other. Both come from the same
        // preset, so they always stay consistent with each other.
        OfficerLevelupPluginImpl.XP_PER_LEVEL = per;
        OfficerLevelupPluginImpl.TOTAL_XP_PER_LEVEL = total;
        OfficerLevelupPluginImpl.EXPONENT_BEYOND_MAX_SPECIFIED_LEVEL = exp;

        // The logged level count is per.length - 1 because index 0 holds a 0 entry: 9 levels for
        // vanilla, 14 for steep or hard.
        Global.getLogger(PoXPCurve.class).info("军官经验曲线已应用：" + name
                + "预设（" + (per.length - 1) + " 档表内，表外每档 x" + exp
                + "；达到表末等级累计表值 " + total[total.length - 1]
                + "，实际经验再乘 settings 的 officerXPRequiredMult）");
    }
}
