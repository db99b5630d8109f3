package org.privinix.progressiveofficer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** What an officer can pay, what it may share with the pool, and the pool-only charge the AI cores use. */
class PoPersistBalanceTest {
    @Test
    void balanceShareableAndGlobalOnlyCharge() {
        PoSession.start();
        PoGlobalPool pool = PoPersist.getGlobalPool();
        PoOfficerData a = PoPersist.getOfficerData("a");
        // a part that is not a number counts as nothing
        a.points = Double.NaN;
        pool.points = 100;
        assertEquals(100, PoPersist.effectiveBalance("a"), 0);
        a.points = 10;
        pool.points = Double.POSITIVE_INFINITY;
        assertEquals(10, PoPersist.effectiveBalance("a"), 0);
        pool.points = 100;

        // the points gifted when Saya joined stay with the officer
        a.sayaRestrictedPoints = 4;
        assertEquals(6, PoPersist.shareablePersonalPoints(a), 0);
        a.sayaRestrictedPoints = 15;
        assertEquals(0, PoPersist.shareablePersonalPoints(a), 0);
        a.sayaRestrictedPoints = -3;
        assertEquals(10, PoPersist.shareablePersonalPoints(a), 0);
        a.points = Double.NaN;
        assertEquals(0, PoPersist.shareablePersonalPoints(a), 0);
        assertEquals(0, PoPersist.shareablePersonalPoints(null), 0);

        // the pool alone pays
        a.points = 50;
        assertTrue(PoPersist.trySpendGlobalOnly(40));
        assertEquals(60, pool.points, 0);
        assertFalse(PoPersist.trySpendGlobalOnly(61));
        assertTrue(PoPersist.trySpendGlobalOnly(60 + 1e-7), "within rounding");
        assertFalse(PoPersist.trySpendGlobalOnly(-1));
        assertFalse(PoPersist.trySpendGlobalOnly(Double.NaN));
        assertEquals(0, pool.points, 1e-6);
        assertEquals(50, a.points, 0, "the officer is never charged");
    }
}
