/*
 * Checks the mod's lifecycle through PoSession: starting a session enables it, reloading
 * reconciles officers and keeps each script and listener registered once, and a changed setting
 * reloads PoConstants and reconciles officers to the new ceiling. It also covers how the settings
 * relay filters changes by mod id and bad values, and that a different game version leaves the mod
 * disabled. Results are read from memory keys, constants and console command output.
 */
package org.privinix.progressiveofficer;

import static org.privinix.progressiveofficer.PoSession.officer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.impl.campaign.ids.MemFlags;

import java.util.ArrayList;
import java.util.List;

import lunalib.lunaSettings.LunaSettings;
import org.junit.jupiter.api.Test;

class PoLifecycleTest {

    /**
     * Returns the raw memory value, so null means reconcile has not written the level cap key yet.
     */
    private static Object maxLevelKey(String name) {
        return officer(name).getMemoryWithoutUpdate().get(MemFlags.OFFICER_MAX_LEVEL);
    }

    /** The mod's scripts and campaign listeners, by class name; each must be there exactly once. */
    private static List<String> modHooks() {
        // Gathers sector scripts, campaign listeners and listener-manager listeners; a hook
        // registered twice shows up twice.
        List<Object> all = new ArrayList<Object>(Global.getSector().getScripts());
        all.addAll(Global.getSector().getAllListeners());
        all.addAll(Global.getSector().getListenerManager().getListeners(Object.class));
        List<String> out = new ArrayList<String>();
        // Keeps only objects whose class name lies in the mod's package.
        for (Object o : all) if (o.getClass().getName().startsWith("org.privinix")) out.add(o.getClass().getName());
        // Sorting by name lets the lists be compared across reloads whatever the registration
        // order.
        out.sort(null);
        return out;
    }

    @Test
    void startEnablesTheMod() {
        PoSession s = PoSession.start("officer Alice 3");
        assertTrue(PoModPlugin.isEnabled());
        String out = s.run("po_listpoints");
        assertTrue(out.contains("Alice Lv3/上限5"), out);
    }

    @Test
    void reloadReconcilesOfficersAndRegistersEachHookOnce() {
        PoSession s = PoSession.start("officer Alice 3");
        List<String> hooks = modHooks();
        assertEquals(6, hooks.size(), hooks.toString());   // 3 scripts, 2 campaign listeners, 1 inflation hook
        // A distinct count equal to the size means no hook is registered twice.
        assertEquals(hooks.size(), hooks.stream().distinct().count(), hooks.toString());
        assertNull(maxLevelKey("Alice"));         // hired after the game load: not reconciled yet

        // Two reloads in a row must leave the same hook list, so they do not stack registrations,
        // and they reconcile Alice to the default cap 5.
        String out = s.run("reload", "reload");
        assertTrue(out.contains("campaign reloaded"), out);
        assertEquals(hooks, modHooks());
        assertEquals(5, maxLevelKey("Alice"));
    }

    @Test
    void settingChangeReloadsValuesAndReconciles() {
        PoSession s = PoSession.start("officer Alice 3", "po_addmaxlevel Alice 5");
        // The default cap 5 plus the 5 bought gives 10.
        assertEquals(10, maxLevelKey("Alice"));

        // Lowering the ceiling to 7 updates MAX_LEVEL_CEILING and pulls Alice's key from 10 down
        // to 7 without a reload.
        String out = s.run("set po_max_level 7");
        assertTrue(out.contains("setting po_max_level = 7"), out);
        assertEquals(7, PoConstants.MAX_LEVEL_CEILING);
        assertEquals(7, maxLevelKey("Alice"));
        assertTrue(s.run("po_anchors").contains("上限7级/10精英"));
    }

    @Test
    void settingsRulesOfTheRelay() {
        PoSession.start("officer Alice 3");
        // SETTINGS_EPOCH counts the changes accepted from this mod id.
        int epoch = PoConstants.SETTINGS_EPOCH;
        // another mod's change is not ours
        LunaSettings.set("otherMod", "po_max_level", 3);
        assertEquals(15, PoConstants.MAX_LEVEL_CEILING);
        assertEquals(epoch, PoConstants.SETTINGS_EPOCH);
        // a value that does not parse, or is not finite, keeps the current one
        LunaSettings.set(PoConstants.MOD_ID, "po_max_level", "lots");
        assertEquals(15, PoConstants.MAX_LEVEL_CEILING);
        assertEquals(epoch + 1, PoConstants.SETTINGS_EPOCH);
        // A non-finite value is kept out too: GAIN_MULT stays 1.0.
        LunaSettings.set(PoConstants.MOD_ID, "po_gain_mult_v3", "Infinity");
        assertEquals(1.0, PoConstants.GAIN_MULT);
    }

    @Test
    void anotherGameVersionLeavesTheModDisabled() {
        // Any other game.version leaves the mod off; the property is cleared in finally so later
        // tests start enabled.
        System.setProperty("game.version", "0.97a");
        try {
            PoSession s = PoSession.start();
            assertFalse(PoModPlugin.isEnabled());
            String out = s.run("po_addglobal 5");
            // Commands still answer, but with the not-enabled message instead of acting.
            assertTrue(out.contains("军官专精未启用（当前游戏版本不支持）。"), out);
        } finally {
            System.clearProperty("game.version");
        }
    }
}
