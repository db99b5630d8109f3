package org.privinix.progressiveofficer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.Global;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The ledgers: load and one-time rescale, taxed credit, spending with and without the pool subsidy, undo, respec refund. */
class PoPersistTest {
    /** Settings arrive as floats (0.05 and 0.8 are not exact), hence the slack. */
    private static final double EPS = 1e-4;

    @Test
    void loadDataCreatesTheLedgersAndRescalesAnOldSaveOnce() {
        PoSession s = PoSession.start();
        Map<String, Object> store = Global.getSector().getPersistentData();
        assertTrue(store.get("progressiveOfficer_PersonData") instanceof Map);
        assertTrue(store.get("progressiveOfficer_GlobalPool") instanceof PoGlobalPool);
        assertTrue(store.get("progressiveOfficer_AICoreData") instanceof Map);
        assertEquals(Boolean.TRUE, store.get("progressiveOfficer_ScaleV2"));

        // A save from before the rescale: points stored x100, no flag, one ledger missing, one NaN field.
        store.remove("progressiveOfficer_ScaleV2");
        store.remove("progressiveOfficer_AICoreData");
        PoOfficerData old = PoPersist.getOfficerData("old");
        old.points = 1250;
        old.spentFromPersonal = 500;
        old.spentFromGlobal = 300;
        old.xpBanked = 700;
        old.sayaRestrictedPoints = Double.NaN;
        PoGlobalPool pool = PoPersist.getGlobalPool();
        pool.points = 300;
        pool.setHumanSubsidy(false);
        s.run("reload");
        assertSame(pool, PoPersist.getGlobalPool());
        assertSame(old, PoPersist.getPersonDataMap().get("old"));
        assertTrue(store.get("progressiveOfficer_AICoreData") instanceof Map);
        assertEquals(12.5, old.points, 0);
        assertEquals(5, old.spentFromPersonal, 0);
        assertEquals(3, old.spentFromGlobal, 0);
        assertEquals(700, old.xpBanked, 0);
        assertEquals(0, old.sayaRestrictedPoints, 0);
        assertEquals(3, pool.points, 0);
        assertFalse(pool.isHumanSubsidy());
        assertEquals(Boolean.TRUE, store.get("progressiveOfficer_ScaleV2"));
        // Loading again does not rescale again.
        s.run("reload");
        assertEquals(12.5, old.points, 0);
        assertEquals(3, pool.points, 0);
    }

    @Test
    void creditSplitsGrossBetweenOfficerAndPoolByTheTax() {
        PoSession s = PoSession.start();
        PoGlobalPool pool = PoPersist.getGlobalPool();
        double pool0 = pool.points;
        PoOfficerData a = PoPersist.getOfficerData("a");
        a.respecLocked = true;
        // Default tax 0.05: 95 to the officer, 5 to the pool; a credit lifts the respec lock.
        assertEquals(95, PoPersist.creditOfficer("a", 100), EPS);
        assertEquals(95, a.points, EPS);
        assertEquals(pool0 + 5, pool.points, EPS);
        assertFalse(a.respecLocked);
        // Nothing, negative and non-finite gross credit nothing; a refused NaN makes no ledger.
        assertEquals(0, PoPersist.creditOfficer("a", 0), 0);
        assertEquals(0, PoPersist.creditOfficer("a", -10), 0);
        assertEquals(0, PoPersist.creditOfficer("b", Double.NaN), 0);
        assertEquals(0, PoPersist.creditOfficer("b", Double.POSITIVE_INFINITY), 0);
        assertFalse(PoPersist.getPersonDataMap().containsKey("b"));
        assertEquals(95, a.points, EPS);
        assertEquals(pool0 + 5, pool.points, EPS);
        // The tax is clamped to [0, 1]: above 1 all goes to the pool, below 0 all to the officer.
        s.run("set po_global_pool_tax 1.5");
        assertEquals(0, PoPersist.creditOfficer("a", 10), 0);
        assertEquals(95, a.points, EPS);
        assertEquals(pool0 + 15, pool.points, EPS);
        s.run("set po_global_pool_tax -0.2");
        assertEquals(10, PoPersist.creditOfficer("a", 10), 0);
        assertEquals(105, a.points, EPS);
        assertEquals(pool0 + 15, pool.points, EPS);
    }

    @Test
    void trySpendDrawsOnThePoolOnlyWithTheSubsidyOn() {
        PoSession.start();
        PoGlobalPool pool = PoPersist.getGlobalPool();
        PoOfficerData a = PoPersist.getOfficerData("a");
        a.points = 3;
        a.sayaRestrictedPoints = 1;
        pool.points = 10;
        assertTrue(pool.isHumanSubsidy());
        assertEquals(13, PoPersist.effectiveBalance("a"), 0);
        // Officer first (restricted points first within that), the pool covers the rest.
        PoPersist.SpendResult r = PoPersist.trySpend("a", 5);
        assertEquals(3, r.fromPersonal, 0);
        assertEquals(2, r.fromGlobal, 0);
        assertEquals(1, r.fromRestricted, 0);
        assertEquals(0, a.points, 0);
        assertEquals(8, pool.points, 0);
        assertEquals(0, a.sayaRestrictedPoints, 0);
        assertEquals(1, a.sayaRestrictedSpent, 0);
        assertEquals(2, a.spentFromPersonal, 0);
        assertEquals(2, a.spentFromGlobal, 0);
        // Unaffordable or bad costs: null, nothing moves.
        assertNull(PoPersist.trySpend("a", 9));
        assertNull(PoPersist.trySpend("a", -1));
        assertNull(PoPersist.trySpend("a", Double.NaN));
        assertEquals(0, a.points, 0);
        assertEquals(8, pool.points, 0);

        // Subsidy off: the officer alone pays, the pool is not counted or touched.
        pool.setHumanSubsidy(false);
        a.points = 6;
        a.sayaRestrictedPoints = 2;
        assertEquals(6, PoPersist.effectiveBalance("a"), 0);
        assertNull(PoPersist.trySpend("a", 7));
        r = PoPersist.trySpend("a", 5);
        assertEquals(5, r.fromPersonal, 0);
        assertEquals(0, r.fromGlobal, 0);
        assertEquals(2, r.fromRestricted, 0);
        assertEquals(1, a.points, 0);
        assertEquals(8, pool.points, 0);
        assertEquals(0, a.sayaRestrictedPoints, 0);
        assertEquals(3, a.sayaRestrictedSpent, 0);
        assertEquals(5, a.spentFromPersonal, 0);
        assertEquals(2, a.spentFromGlobal, 0);
        // A shortfall within 1e-6 still pays.
        a.points = 4.9999995;
        assertNotNull(PoPersist.trySpend("a", 5));
    }

    @Test
    void compensateUndoesASpendWithEitherSubsidySetting() {
        PoSession.start();
        PoGlobalPool pool = PoPersist.getGlobalPool();
        PoOfficerData a = PoPersist.getOfficerData("a");
        for (boolean subsidy : new boolean[]{true, false}) {
            pool.setHumanSubsidy(subsidy);
            a.points = 3;
            a.sayaRestrictedPoints = 1;
            a.sayaRestrictedSpent = 10;
            a.spentFromPersonal = 10;
            a.spentFromGlobal = 10;
            pool.points = 10;
            PoPersist.SpendResult r = PoPersist.trySpend("a", subsidy ? 5 : 2);
            PoPersist.compensate("a", r);
            assertEquals(3, a.points, 1e-12);
            assertEquals(10, pool.points, 1e-12);
            assertEquals(1, a.sayaRestrictedPoints, 1e-12);
            assertEquals(10, a.sayaRestrictedSpent, 1e-12);
            assertEquals(10, a.spentFromPersonal, 1e-12);
            assertEquals(10, a.spentFromGlobal, 1e-12);
        }
        PoPersist.compensate("a", null);
        assertEquals(3, a.points, 0);
        // A non-finite part is refunded as 0; the counters never go below 0.
        PoPersist.SpendResult bad = new PoPersist.SpendResult();
        bad.fromPersonal = Double.NaN;
        bad.fromGlobal = 12;
        PoPersist.compensate("a", bad);
        assertEquals(3, a.points, 0);
        assertEquals(22, pool.points, 0);
        assertEquals(10, a.spentFromPersonal, 0);
        assertEquals(0, a.spentFromGlobal, 0);
    }

    @Test
    void respecRefundReturnsTheFractionBySourceAndClearsTheCounters() {
        PoSession.start();
        PoGlobalPool pool = PoPersist.getGlobalPool();
        pool.points = 0;
        PoOfficerData d = new PoOfficerData();
        d.points = 1;
        d.spentFromPersonal = 30;
        d.spentFromGlobal = 10;
        d.levelsPurchased = 2;
        d.elitePurchases = 1;
        d.sayaRestrictedSpent = 4;
        // Spent 40 x 0.8 = 32, split as spent: 3/4 (24) to the officer, 1/4 (8) to the pool.
        assertEquals(32, PoPersist.respecRefund(d), EPS);
        assertEquals(25, d.points, EPS);
        assertEquals(8, pool.points, EPS);
        assertEquals(0, d.spentFromPersonal, 0);
        assertEquals(0, d.spentFromGlobal, 0);
        assertEquals(0, d.levelsPurchased);
        assertEquals(0, d.elitePurchases);
        assertEquals(4, d.sayaRestrictedSpent, 0);
        // Nothing spent since: nothing back.
        assertEquals(0, PoPersist.respecRefund(d), 0);
        assertEquals(25, d.points, EPS);
        // Training: levels 2..3 cost 100 + 200, elites 1..2 cost 50 + 75: 425 x 0.8 = 340, all to the officer.
        d.spentFromGlobal = 10;
        assertEquals(348, PoPersist.respecRefund(d, 3, 2), EPS);
        assertEquals(365, d.points, EPS);
        assertEquals(16, pool.points, EPS);
        // Bad counters count as nothing spent.
        d.spentFromPersonal = Double.NaN;
        d.spentFromGlobal = -5;
        assertEquals(0, PoPersist.respecRefund(d), 0);
        assertEquals(365, d.points, EPS);
        assertEquals(0, d.spentFromPersonal, 0);
    }
}
