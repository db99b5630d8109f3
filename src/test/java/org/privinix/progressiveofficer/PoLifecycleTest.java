package org.privinix.progressiveofficer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PoLifecycleTest {
    @Test
    void startEnablesTheModAndCreatesTheLedgers() {
        PoSession s = PoSession.start("officer Alice 3");
        assertTrue(PoModPlugin.isEnabled());
        String out = s.run("po_listpoints");
        assertTrue(out.contains("Alice Lv3/上限5"), out);
    }
}
