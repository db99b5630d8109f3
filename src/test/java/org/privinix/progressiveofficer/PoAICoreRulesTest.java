/*
 * Runs scripted sessions through PoSession.start, finds captains in the player fleet by name
 * prefix, and checks how PoAICoreManager treats standalone AI cores, pool cores, built-in ship AIs
 * and human officers. Refusals are checked twice: by their exact ActionResult message, and by the
 * global pool staying unchanged. The four tests cover how captains are sorted and listed, the
 * per-core level ceilings and their setting, the de-integration whitelist, and what de-integration
 * gives back and takes away.
 */
package org.privinix.progressiveofficer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.util.Misc;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules the AI-core jobs rest on: the three kinds of captain, ceilings, the de-integration whitelist, refunds. */
class PoAICoreRulesTest {
    /**
     * Scans the player fleet in list order and returns the first ship whose captain's name starts
     * with the prefix, so a prefix also matches longer names; no match fails the test with an
     * AssertionError.
     */
    private static FleetMemberAPI ship(String captain) {
        for (FleetMemberAPI m : Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy()) {
            if (m.getCaptain() != null && m.getCaptain().getNameString().startsWith(captain)) return m;
        }
        throw new AssertionError("no captain " + captain);
    }

    private static PersonAPI captain(String name) { return ship(name).getCaptain(); }

    /**
     * Reads the global pool balance straight from PoPersist, so every cost and refund asserted
     * below is measured on this one number.
     */
    private static double pool() { return PoPersist.getGlobalPool().points; }

    /**
     * Asserts that the result is a refusal, showing its message if it is not, and returns the
     * message so callers can compare it exactly.
     */
    private static String fail(PoCapManager.ActionResult r) {
        assertFalse(r.ok, r.message);
        return r.message;
    }

    @Test
    void captainsSortIntoStandaloneCoresPoolCoresAndBuiltinAIs() {
        // Setup commands for the session; the captains are then found by the name prefixes Alpha,
        // Beta, Hal and Alice.
        PoSession.start("core alpha_core", "core beta_core pool", "builtin Hal", "officer Alice 2", "po_addglobal 5000");
        PersonAPI alpha = captain("Alpha"), beta = captain("Beta"), hal = captain("Hal"), alice = captain("Alice");

        assertTrue(PoAICoreManager.isPureAICore(alpha) && PoAICoreManager.isManagedShipAI(alpha));
        assertFalse(PoAICoreManager.isHybridFleetOfficer(alpha) || PoAICoreManager.isBuiltinShipOfficer(alpha));
        assertTrue(PoAICoreManager.canIntegrate(alpha) && !PoAICoreManager.canDeintegrate(alpha));

        assertTrue(PoAICoreManager.isHybridFleetOfficer(beta));
        assertFalse(PoAICoreManager.isPureAICore(beta) || PoAICoreManager.isManagedShipAI(beta) || PoAICoreManager.canIntegrate(beta));
        assertEquals("该目标不是独立 AI 核心", fail(PoAICoreManager.integrate(beta)));

        assertTrue(PoAICoreManager.isBuiltinShipOfficer(hal) && PoAICoreManager.isManagedShipAI(hal));
        assertFalse(PoAICoreManager.isPureAICore(hal) || PoAICoreManager.canIntegrate(hal));
        assertEquals("舰船内置 AI 无需集成，可直接提升等级上限", fail(PoAICoreManager.integrate(hal)));
        assertEquals("舰船内置 AI 不可解除集成", fail(PoAICoreManager.deintegrate(hal)));

        assertFalse(PoAICoreManager.isManagedShipAI(alice) || PoAICoreManager.isBuiltinShipOfficer(alice));

        // the manager lists the standalone core and the built-in AI, the latter as needing no integration
        List<PoAICoreManager.ShipboardAIEntry> entries = PoAICoreManager.collectFleetManagedAIs();
        // Only the standalone core and the built-in AI are listed, in that order; the pool core
        // Beta and the human officer Alice are left out.
        assertEquals(2, entries.size());
        assertTrue(entries.get(0).person == alpha && !entries.get(0).builtin && !entries.get(0).integrated);
        assertTrue(entries.get(1).person == hal && entries.get(1).builtin && entries.get(1).integrated);

        // a standalone core must integrate before buying levels; the built-in AI need not
        assertEquals("该 AI 核心尚未完全集成，请先完全集成后再提升等级上限", fail(PoAICoreManager.buyLevel(alpha)));
        // The refused purchase leaves all 5000 points in the pool.
        assertEquals(5000.0, pool(), 1e-9);
        assertTrue(PoAICoreManager.buyLevel(hal).ok);
        // Hal gains a level from a single purchase, with no integration step first.
        assertEquals(2, hal.getStats().getLevel());
    }

    @Test
    void ceilingsFollowTheCoreAndTheSelectableSkills() {
        PoSession s = PoSession.start("core gamma_core", "core omega_core", "po_addglobal 5000");
        assertEquals(6, PoAICoreManager.ceilingFor("gamma_core"));
        assertEquals(10, PoAICoreManager.ceilingFor("beta_core"));
        assertEquals(15, PoAICoreManager.ceilingFor("alpha_core"));
        // other cores: 20 by default, but no more than the 18 skills an AI core can learn here
        assertEquals(18, PoAICoreManager.aiLearnableSkillCount());
        assertEquals(18, PoAICoreManager.ceilingFor("omega_core"));
        assertEquals(18, PoAICoreManager.ceilingFor(captain("Omega")));
        // Lowering the setting to 12 puts the Omega captain's ceiling below the learnable-skill
        // limit of 18, and the ceiling follows the setting.
        s.run("set po_ai_cap_other_v2 12");
        assertEquals(12, PoAICoreManager.ceilingFor(captain("Omega")));

        // integration lifts the gamma core to its ceiling; a further level is refused and costs nothing
        PersonAPI gamma = captain("Gamma");
        assertTrue(PoAICoreManager.integrate(gamma).ok);
        assertEquals(6, gamma.getStats().getLevel());
        assertEquals("已达该核心的等级上限（6）", fail(PoAICoreManager.buyLevel(gamma)));
        assertEquals("已达等级上限，无需重置价格", fail(PoAICoreManager.resetPrice(gamma)));
        // Integration took 500 of the 5000 points; the refused level purchase and the refused
        // price reset charged nothing.
        assertEquals(4500.0, pool(), 1e-9);
    }

    @Test
    void onlyWhitelistedCoresDeintegrate() {
        PoSession s = PoSession.start("core foo_core", "po_addglobal 5000");
        for (String id : new String[] {"gamma_core", "beta_core", "alpha_core", "omega_core", "saya_core",
                "uaf_crown_princess_core", "uaf_princess_core", "uaf_courtesan_core", "mimikko_mint_core"}) {
            // The core ID is also the assertion message, so a failure names the ID that was not
            // recognised.
            assertTrue(PoAICoreManager.isStandardCore(id), id);
        }
        assertFalse(PoAICoreManager.isStandardCore("foo_core") || PoAICoreManager.isStandardCore(null));

        PersonAPI foo = captain("Foo");
        assertTrue(PoAICoreManager.integrate(foo).ok);
        assertFalse(PoAICoreManager.canDeintegrate(foo));
        // A core outside the whitelist still integrates but cannot leave: it stays unremovable,
        // and the pool shows only the 500 integration charge.
        assertTrue(fail(PoAICoreManager.deintegrate(foo)).startsWith("该核心不在解除集成白名单内"));
        assertTrue(Misc.isUnremovable(foo));
        assertEquals(4500.0, pool(), 1e-9);

        // The whitelist is comma-separated with a space, so foo_core still matches once the tokens
        // are trimmed; de-integration then returns one foo_core to cargo.
        s.run("set po_ai_deintegrate_whitelist x_core, foo_core");
        assertTrue(PoAICoreManager.canDeintegrate(foo));
        assertTrue(PoAICoreManager.deintegrate(foo).ok);
        assertEquals(1f, Global.getSector().getPlayerFleet().getCargo().getCommodityQuantity("foo_core"), 0f);
    }

    @Test
    void deintegrationRefundsBoughtLevelsAndResetStoryPointsButNotIntegration() {
        PoSession.start("core alpha_core", "po_addglobal 5000");
        PersonAPI alpha = captain("Alpha");
        FleetMemberAPI ship = ship("Alpha");
        assertEquals("该 AI 核心尚未完全集成，无需解除", fail(PoAICoreManager.deintegrate(alpha)));
        assertTrue(PoAICoreManager.integrate(alpha).ok);
        // Level prices go 150, 225, then 150 again after the reset, 525 in all; the reset itself
        // is paid in story points.
        assertTrue(PoAICoreManager.buyLevel(alpha).ok);   // 150
        assertTrue(PoAICoreManager.buyLevel(alpha).ok);   // 225
        assertTrue(PoAICoreManager.resetPrice(alpha).ok); // 2 story points
        assertEquals("已处于初始价格，无需重置", fail(PoAICoreManager.resetPrice(alpha)));
        assertTrue(PoAICoreManager.buyLevel(alpha).ok);   // 150 again
        assertEquals(11, alpha.getStats().getLevel());
        // Three story points remain after the 2-point price reset, and the de-integration refund
        // below brings them back to 5.
        assertEquals(3, Global.getSector().getPlayerStats().getStoryPoints());
        assertEquals(5000.0 - 500 - 525, pool(), 1e-9);
        float cr = ship.getRepairTracker().getCR();

        PoCapManager.ActionResult r = PoAICoreManager.deintegrate(alpha);
        // The message reports the refund of the 525 spent on bought levels and of the 2 story
        // points; the 500 paid for integration is not in it.
        assertTrue(r.message.contains("退还已购花费 525 全局专精点，退还 2 故事点"), r.message);
        assertEquals(5000.0 - 500 - 1000, pool(), 1e-9);
        assertEquals(5, Global.getSector().getPlayerStats().getStoryPoints());
        assertNull(PoPersist.findAICoreData(alpha.getId()));
        // the core leaves wiped, the ship keeps a blank captain and loses readiness
        assertEquals(1, alpha.getStats().getLevel());
        assertFalse(Misc.isUnremovable(alpha));
        assertNotSame(alpha, ship.getCaptain());
        // The ship's readiness drops by 0.8, and never below 0.
        assertEquals(Math.max(0f, cr - 0.8f), ship.getRepairTracker().getCR(), 1e-6f);
        assertEquals(1f, Global.getSector().getPlayerFleet().getCargo().getCommodityQuantity("alpha_core"), 0f);
    }
}
