package org.privinix.progressiveofficer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fs.starfarer.api.impl.campaign.OfficerLevelupPluginImpl;

import org.junit.jupiter.api.Test;

/** The three XP presets (JOBS.md section B) as the level-up plugin's tables hold them after the setting changes. */
class PoXPCurveTest {
    private static final long[] VANILLA = {0, 12000, 20000, 35000, 45000, 50000, 50000, 50000, 50000, 50000};
    private static final long[] STEEP = {0, 12000, 20000, 35000, 45000,
            73000, 90000, 112000, 137000, 166000, 200000, 237000, 278000, 323000, 372000};
    private static final long[] HARD = {0, 12000, 20000, 35000, 45000,
            108000, 154000, 208000, 270000, 339000, 416000, 500000, 593000, 693000, 801000};

    private static void assertPreset(long[] perLevel, float exponent, long totalAtEnd) {
        long[] per = OfficerLevelupPluginImpl.XP_PER_LEVEL;
        long[] total = OfficerLevelupPluginImpl.TOTAL_XP_PER_LEVEL;
        assertArrayEquals(perLevel, per);
        assertEquals(per.length, total.length);
        // Running totals: each step adds that level's XP.
        assertEquals(0, total[0]);
        for (int i = 1; i < total.length; i++) assertEquals(per[i], total[i] - total[i - 1], "level step " + i);
        assertEquals(totalAtEnd, total[total.length - 1]);
        assertEquals(exponent, OfficerLevelupPluginImpl.EXPONENT_BEYOND_MAX_SPECIFIED_LEVEL, 0f);
    }

    @Test
    void eachPresetIsWrittenIntoTheLevelUpTables() {
        PoSession s = PoSession.start();
        // The settings' default is 2.
        assertPreset(STEEP, 1.2f, 2_100_000L);
        s.run("set po_officer_xp_curve 3");
        assertPreset(HARD, 1.3f, 4_194_000L);
        // Any value other than 2 or 3 is vanilla.
        s.run("set po_officer_xp_curve 9");
        assertPreset(VANILLA, 1.1f, 362_000L);
    }

    @Test
    void applyingAgainRestoresThePresetEvenAfterTheTablesWereWritten() {
        PoSession.start("set po_officer_xp_curve 3");
        // Something writing through the plugin's array must not reach the preset.
        OfficerLevelupPluginImpl.XP_PER_LEVEL[5] = 1;
        OfficerLevelupPluginImpl.TOTAL_XP_PER_LEVEL[14] = 1;
        PoXPCurve.apply();
        assertPreset(HARD, 1.3f, 4_194_000L);
    }
}
