/*
 * Drives PoCapManager through PoSession, a scripted campaign in which console-style commands
 * create officers, add points and change settings. Each test then checks the purchase's message
 * text, the officer's skill levels, the memory keys holding the level and elite caps, and the
 * PoOfficerData ledger. Refusals are checked to leave points and skills untouched. The test that
 * swaps the level-up plugin restores it in a finally block and resets the plugin-check cache on
 * both sides of the swap.
 */
package org.privinix.progressiveofficer;

import static org.privinix.progressiveofficer.PoSession.data;
import static org.privinix.progressiveofficer.PoSession.officer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.SettingsImpl;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.OfficerLevelupPluginImpl;
import com.fs.starfarer.api.impl.campaign.ids.MemFlags;

import org.junit.jupiter.api.Test;
import org.privinix.progressiveofficer.PoCapManager.ActionResult;

/** The officer caps: purchases of level cap, elite cap and elite skills, their refusals, respec, and reconcile. */
class PoCapManagerTest {


    /**
     * Reads the officer's memory without update, where the OFFICER_MAX_LEVEL and
     * OFFICER_MAX_ELITE_SKILLS keys live; each call looks the officer up by name again.
     */
    static MemoryAPI mem(String name) {
        return officer(name).getMemoryWithoutUpdate();
    }

    @Test
    void eliteSkillsAreBoughtUpToTheEliteCapAtARisingPrice() {
        // The extra elite slot on top of the default 1 gives the cap of 2 that the third purchase
        // below runs into.
        PoSession.start("officer Alice 3", "po_addpoints 1000 Alice", "po_addmaxelite Alice 1");
        PersonAPI alice = officer("Alice");
        // Elite prices rise with each purchase as 50 x 1.5^(n-1): 50 for the first and 75 for the
        // second, so 1000 - 50 - 75 = 875 remains.
        assertEquals("已升级精英技能：Ballistic Mastery（花费 50 专精点）", PoCapManager.buyElite(alice, "ballistic_mastery").message);
        assertEquals("已升级精英技能：Energy Weapon Mastery（花费 75 专精点）", PoCapManager.buyElite(alice, "energy_weapon_mastery").message);
        assertEquals(2f, alice.getStats().getSkillLevel("energy_weapon_mastery"));
        assertEquals(875, data("Alice").points, 1e-9);

        // refusals leave skills and points alone
        assertEquals("已达精英技能上限（2），请先提升精英上限。", PoCapManager.buyElite(alice, "helmsmanship").message);
        assertEquals("该技能已经是精英", PoCapManager.buyElite(alice, "ballistic_mastery").message);
        assertEquals("尚未学会该技能", PoCapManager.buyElite(alice, "phase_mastery").message);
        // Raising the elite cap lets the next checks reach the no-elite-effect and price refusals
        // instead of the cap refusal.
        assertTrue(PoCapManager.buyEliteCap(alice).ok);
        alice.getStats().setSkillLevel("reliability_engineering", 1);
        assertEquals("该技能没有精英效果，无法升级", PoCapManager.buyElite(alice, "reliability_engineering").message);
        data("Alice").points = 100;
        ActionResult r = PoCapManager.buyElite(alice, "helmsmanship");
        assertFalse(r.ok);
        // The third elite costs 50 x 1.5^2 = 112.5, rounded up to 113, against the 100 left.
        assertTrue(r.message.startsWith("专精点不足（需要 113，当前 100"), r.message);
        // A cap value this code did not write counts as another mod's, and that refusal comes
        // before the price check even though 100 is short.
        alice.getMemoryWithoutUpdate().set(MemFlags.OFFICER_MAX_ELITE_SKILLS, 5);   // another mod's cap
        assertEquals("该军官的精英上限由其他 Mod 管理，无法升级精英技能", PoCapManager.buyElite(alice, "helmsmanship").message);
        // The mercenary refusal wins over the other-mod cap refusal that is still set.
        alice.getMemoryWithoutUpdate().set(MemFlags.MERCENARY, true);
        assertEquals("雇佣军官无法使用专精功能", PoCapManager.buyElite(alice, "helmsmanship").message);
        // Across all these refusals helmsmanship stays at 1 and the 100 points stay put.
        assertEquals(1f, alice.getStats().getSkillLevel("helmsmanship"));
        assertEquals(100, data("Alice").points, 1e-9);
    }

    @Test
    void aLevelCapRaiseAddsOneForItsPriceAndIsRefusedWhenShortAtTheCeilingOrLocked() {
        PoSession s = PoSession.start("officer Alice 3", "officer Bob 3", "po_addpoints 30 Alice");
        PersonAPI alice = officer("Alice");
        PoOfficerData a = data("Alice");
        // short of points: the message shows what could be paid, with the pool only while it is shared
        PoPersist.getGlobalPool().points = 15;
        assertEquals("专精点不足（需要 50，当前 45）。", PoCapManager.buyLevel(alice).message);
        // With the subsidy off, only the officer's 30 appears in the message, and neither ledger
        // changes after either refusal.
        PoPersist.getGlobalPool().setHumanSubsidy(false);
        assertEquals("专精点不足（需要 50，当前 30，未共用全局专精点）。", PoCapManager.buyLevel(alice).message);
        assertEquals(30, a.points, 1e-9);
        assertEquals(15, PoPersist.getGlobalPool().points, 1e-9);
        assertEquals(0, a.levelsPurchased);

        // one raise for the price the dialog shows fits under po_max_level 6; the next is refused uncharged
        s.run("set po_max_level 6", "po_addpoints 500 Alice");
        // The price is read before buying so the charge can be matched against what the dialog
        // shows.
        int price = PoCapManager.nextLevelCapCost(a);
        assertEquals("等级上限提升至 6（花费 " + price + " 专精点）", PoCapManager.buyLevel(alice).message);
        // The cap key goes from 5 to 6; the second purchase is refused at the ceiling without
        // charge, so 30 + 500 - price remains.
        assertEquals(6, mem("Alice").getInt(MemFlags.OFFICER_MAX_LEVEL));
        assertEquals("等级上限已达上限（6）", PoCapManager.buyLevel(alice).message);
        assertEquals(530 - price, a.points, 1e-9);
        assertEquals(6, PoCapManager.effectiveMaxLevel(alice));

        // locks: mercenary, an unverified mod officer (a skill outside the respec set), a plugin that ignores the key
        PersonAPI bob = officer("Bob");
        s.run("po_addpoints 500 Bob");
        // Mercenaries are refused on both the level and the elite axis.
        bob.getMemoryWithoutUpdate().set(MemFlags.MERCENARY, true);
        assertEquals("雇佣军官无法提升上限。", PoCapManager.buyLevel(bob).message);
        assertEquals("雇佣军官无法提升上限。", PoCapManager.buyEliteCap(bob).message);
        bob.getMemoryWithoutUpdate().unset(MemFlags.MERCENARY);
        // A skill outside the respec-clean set marks Bob as an unverified mod officer, which locks
        // raises until the setting whitelists that skill.
        bob.getStats().setSkillLevel("officer_training", 1);
        assertEquals("未验证的 Mod 军官默认禁止修改上限，可在设置中开启。", PoCapManager.buyLevel(bob).message);
        s.run("set po_mod_officer_whitelist officer_training");
        assertTrue(PoCapManager.buyLevel(bob).ok, "a whitelisted skill unlocks");
        SettingsImpl settings = (SettingsImpl) Global.getSettings();
        Object vanilla = settings.getPlugin("officerLevelUp");
        try {
            // This plugin returns 5 whatever the memory key says, so a level raise could not take
            // effect and is refused.
            settings.setPlugin("officerLevelUp", new OfficerLevelupPluginImpl() {
                @Override public int getMaxLevel(PersonAPI person) { return 5; }
            });
            // The reset makes the check see the replaced plugin; the reset after restoring it
            // keeps later tests from reading the stale result.
            PoCapManager.resetPluginCheckCache();
            assertEquals("当前军官升级插件不兼容，无法提升等级上限。", PoCapManager.buyLevel(bob).message);
            assertTrue(PoCapManager.buyEliteCap(bob).ok, "the elite axis does not depend on the plugin");
        } finally {
            settings.setPlugin("officerLevelUp", vanilla);
            PoCapManager.resetPluginCheckCache();
        }
        // Only the whitelisted raise went through; the plugin refusal left Bob's count at one.
        assertEquals(1, data("Bob").levelsPurchased);
    }

    @Test
    void aFixedSystemOfficerIsFoundOnceRefundedAndLocked() {
        PoSession s = PoSession.start("officer Alice 1", "po_addmaxlevel Alice 2", "set po_mod_officer_mod true");
        PersonAPI alice = officer("Alice");
        PoOfficerData a = data("Alice");
        // These 150 recorded as spent from the officer's own points are what the refund later
        // returns.
        a.spentFromPersonal = 150;
        // With every respec-clean skill removed and only a skill outside that set held, Alice is
        // treated as an officer whose level a mod fixes.
        for (String id : PoCapManager.respecCleanSkills()) alice.getStats().setSkillLevel(id, 0);
        alice.getStats().setSkillLevel("officer_training", 1);
        // The reconcile refunds 150 x 0.8 = 120 and adds the 0.5 credited here, giving the 120.5
        // checked below.
        s.run("po_addpoints 0.5 Alice");   // any reconcile
        assertTrue(a.fixedSystemOfficer && a.fixedRefundDone);
        assertTrue(PoCapManager.fixedSystemLocked(alice));
        assertEquals(120.5, a.points, 1e-4);
        assertEquals(0, a.levelsPurchased);
        // The refund also undoes the two bought raises, so the key falls from 7 back to 5 and
        // levelsPurchased is 0.
        assertEquals(5, mem("Alice").getInt(MemFlags.OFFICER_MAX_LEVEL), "the refunded raises are gone");
        assertEquals("该军官等级由所属 Mod 固定，无法提升。", PoCapManager.buyLevel(alice).message);
        assertEquals("该军官等级由所属 Mod 固定，无法洗点。", PoCapManager.respec(alice).message);
        // A second reconcile adds only the 1 point: fixedRefundDone stops the refund from being
        // paid again.
        s.run("po_addpoints 1 Alice");
        assertEquals(121.5, a.points, 1e-4, "refunded once");
        // The lock depends on po_fixed_system_protect; with it off, fixedSystemLocked reports
        // false.
        s.run("set po_fixed_system_protect false");
        assertFalse(PoCapManager.fixedSystemLocked(alice));
    }

    @Test
    void respecClearsTheEliteAndKeepsOtherModsSkillsAndPartOfTheXpForAStoryPoint() {
        PoSession s = PoSession.start("officer Alice 3", "po_addpoints 1000 Alice", "set po_mod_officer_mod true");
        PersonAPI alice = officer("Alice");
        // Alice now holds an elite skill at level 2 for respec to clear.
        PoCapManager.buyElite(alice, "ballistic_mastery");
        alice.getStats().setSkillLevel("officer_training", 1);   // another mod's skill stays
        long xp = alice.getStats().getXP();
        PoCapManager.respec(alice);
        // The XP kept is floored to a whole long after applying RESPEC_XP_REFUND_FRACTION.
        assertEquals((long) Math.floor(xp * PoConstants.RESPEC_XP_REFUND_FRACTION), alice.getStats().getXP());
        int held = 0;   // level 1 holds one fresh pick, not elite
        // Every cleaned skill ends at most at 1, with exactly one held at 1, the single pick level
        // 1 allows.
        for (String id : PoCapManager.respecCleanSkills()) {
            assertTrue(alice.getStats().getSkillLevel(id) <= 1f, id);
            if (alice.getStats().getSkillLevel(id) >= 1f) held++;
        }
        assertEquals(1, held);
        // officer_training is outside the cleaned set, so respec leaves it at 1.
        assertEquals(1f, alice.getStats().getSkillLevel("officer_training"));

        // only with a story point; never a null result
        PoPersist.creditOfficer(alice.getId(), 10);
        // Zeroes the player's story points by adding the negative of the current count.
        Global.getSector().getPlayerStats().addStoryPoints(-Global.getSector().getPlayerStats().getStoryPoints());
        assertEquals("故事点不足（需要 1 故事点）", PoCapManager.respec(alice).message);
        assertEquals(1f, alice.getStats().getSkillLevel("officer_training"));
        assertNotNull(PoCapManager.respec(null));
        // the setting adds a skill to what a respec clears
        s.run("set po_clean_extra_skills officer_training");
        assertTrue(PoCapManager.shouldClean("officer_training"));
        assertFalse(PoCapManager.shouldClean("gunnery_implants"));
    }

    @Test
    void reconcileWritesTheCapsAndLeavesAnotherModsCapAlone() {
        PoSession s = PoSession.start("officer Alice 3", "officer Bob 3");
        // Set before any reconcile has seen Bob, so reconcile treats his level key as another
        // mod's and writes only the elite key.
        mem("Bob").set(MemFlags.OFFICER_MAX_LEVEL, 8);   // another mod's, before we first see Bob
        s.run("po_addpoints 500 Alice");                   // reconciles the whole fleet
        // Reconcile writes the defaults: level cap 5 and elite cap 1.
        assertEquals(5, mem("Alice").getInt(MemFlags.OFFICER_MAX_LEVEL));
        assertEquals(1, mem("Alice").getInt(MemFlags.OFFICER_MAX_ELITE_SKILLS));
        assertEquals(8, mem("Bob").getInt(MemFlags.OFFICER_MAX_LEVEL));
        assertEquals(1, mem("Bob").getInt(MemFlags.OFFICER_MAX_ELITE_SKILLS), "the other axis is still ours");
        s.run("po_addpoints 500 Bob");
        // Even with 500 points, Bob's level axis stays refused and his key stays at 8.
        assertEquals("该军官的等级上限由其他 Mod 管理，无法修改。", PoCapManager.buyLevel(officer("Bob")).message);
        assertEquals(8, mem("Bob").getInt(MemFlags.OFFICER_MAX_LEVEL));

        // another mod takes over a key we wrote: it stays theirs
        mem("Alice").set(MemFlags.OFFICER_MAX_ELITE_SKILLS, 3);
        // Neither the elite raise command nor the reload overwrites the foreign value 3.
        s.run("po_addmaxelite Alice 1", "reload");
        assertEquals(3, mem("Alice").getInt(MemFlags.OFFICER_MAX_ELITE_SKILLS));
        // Passing true asks about the elite axis; the level axis is still ours, so a level raise
        // lifts Alice from 5 to 6.
        assertTrue(PoCapManager.isNativeLimited(officer("Alice"), true));
        assertEquals("该军官的精英上限由其他 Mod 管理，无法修改。", PoCapManager.buyEliteCap(officer("Alice")).message);
        assertTrue(PoCapManager.buyLevel(officer("Alice")).ok);
        assertEquals(6, mem("Alice").getInt(MemFlags.OFFICER_MAX_LEVEL));

        // never throws, whatever it is handed
        PoCapManager.reconcile(null, null);
        PoCapManager.reconcile(officer("Alice"), null);
        // The player person gets a fresh ledger, yet reconcile writes no level key on it.
        PoCapManager.reconcile(Global.getSector().getPlayerPerson(), new PoOfficerData());
        assertFalse(Global.getSector().getPlayerPerson().getMemoryWithoutUpdate().contains(MemFlags.OFFICER_MAX_LEVEL));
    }
}
