/*
 * Drives whole battle flows through PoSession and checks what the launcher prints against the
 * officer ledgers in PoPersist. Each test starts a fresh session with its setup commands, runs a
 * fight, autoresolve, spawn or scan, then parses the printed text with number, balance and
 * section. integratedCoreWithABoughtLevel builds the AI-core setup that the refund tests here and
 * in PoBattleRulesTest both start from. The two tests that buy through the fleet AI panel depend
 * on its click throttle.
 */
package org.privinix.progressiveofficer.campaign;

import static org.privinix.progressiveofficer.PoSession.data;
import static org.privinix.progressiveofficer.PoSession.officer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.characters.PersonAPI;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.privinix.progressiveofficer.PoPersist;
import org.privinix.progressiveofficer.PoSession;
import org.privinix.progressiveofficer.combat.PoContributionTracker;

/** The battle jobs driven from the launcher: settlement, enemy scaling, the XP ledgers, the AI-core refund. */
class PoBattleJobsTest {


    /** The first number after the text, e.g. number(out, "experience gained: "). */
    static long number(String out, String before) {
        // The prefix is quoted, then an optional plus sign and a run of digits and commas are
        // captured, so "experience gained: +1,250" yields 1250; only the first match in the whole
        // output is used.
        Matcher m = Pattern.compile(Pattern.quote(before) + "\\+?([\\d,]+)").matcher(out);
        assertTrue(m.find(), "no '" + before + "' in:\n" + out);
        return Long.parseLong(m.group(1).replace(",", ""));
    }

    /** An officer's balance as po_listpoints prints it. */
    static long balance(String list, String name) {
        // The listing puts a level and a "| " divider between a name and its balance label.
        // Rewriting that span to "Alice#" ties the label to one officer, so number cannot pick up
        // Bob's balance when asked for Alice's.
        return number(list.replaceAll(name + " Lv[^|]*\\| ", name + "#"), name + "#余额 ");
    }

    /** The lines the launcher printed under a heading of the fight, e.g. "after inflation:". */
    static String section(String out, String heading) {
        // The leading newline lets a heading on the very first output line match the "\n" +
        // heading + "\n" search.
        out = "\n" + out;
        int i = out.indexOf("\n" + heading + "\n");
        assertTrue(i >= 0, "no " + heading + " in:\n" + out);
        StringBuilder sb = new StringBuilder();
        // The +2 skips both newlines around the heading; indented lines are then collected up to
        // the first line without the two-space indent.
        for (String line : out.substring(i + heading.length() + 2).split("\n")) {
            if (!line.startsWith("  ")) break;
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    @Test
    void aTrackedFightPaysTheOfficersFromTheirDamage() {
        PoSession s = PoSession.start("officer Alice 3", "officer Bob 2");
        String out = s.run("fight 3");
        // True only if the combat plugin loaded from settings.json received damage events during
        // the fight.
        assertTrue(PoContributionTracker.hasAnyDamage(), "the combat plugin from settings.json heard the hits");
        assertTrue(out.contains("本场战斗专精点结算："), out);
        long alice = number(out, "Lieutenant Alice获得了 "), bob = number(out, "Lieutenant Bob获得了 ");
        assertTrue(alice > bob, "Alice's ship is shot at first and takes the damage: " + out);
        assertTrue(out.contains("保底专精点池 +") && out.contains("（2 名参战者均分）"), out);
        String list = s.run("po_listpoints");
        assertTrue(number(list, "全局专精点：") > 0, "the 5% pool tax: " + list);
        assertTrue(balance(list, "Alice") > balance(list, "Bob") && balance(list, "Bob") > 0, list);
        // The ledger keeps fractional points, and the listing shows them rounded down.
        assertEquals((long) Math.floor(data("Alice").points), balance(list, "Alice"), list);
    }

    @Test
    void anAutoresolvedBattleGivesEveryCaptainTheSameShare() {
        PoSession s = PoSession.start("officer Alice 3", "officer Bob 2");
        String out = s.run("autoresolve 3");
        assertTrue(out.contains("本场战斗专精点结算："), out);
        // not split by damage as a tracked fight is: two military hulls, 10% each, and the same floor share
        assertEquals(data("Alice").points, data("Bob").points, 1e-6);
        assertTrue(data("Alice").points > 0);
    }

    @Test
    void enemyOfficersAreRaisedWhenTheFleetIsInflated() {
        PoSession s = PoSession.start("officer Alice 3", "po_addmaxlevel Alice 10", "po_setlevel Alice 15",
                "core alpha_core pool", "core alpha_core");
        String out = s.run("fight 4");
        String before = section(out, "enemy fleet:"), after = section(out, "after inflation:");
        assertTrue(before.contains("Raider 1: ") && before.contains("level 3,") && before.contains("Raider 2: no officer"), before);
        // Pulls Raider 1's level out of the first line of the section, the line format being "
        // Raider 1: <ship>: level N, ...".
        int lvl = Integer.parseInt(after.replaceAll("(?s)^  Raider 1: [^:]*: level (\\d+),.*", "$1"));
        assertTrue(lvl > 3, after);
        // Splitting on '*' gives one more piece per marker, so this asks for at least three more
        // markers after inflation.
        assertTrue(after.split("\\*").length > before.split("\\*").length + 2, "elite skills were added: " + after);
        // the dialog plans from the same baselines and seeds: nothing changes again
        assertEquals(after, section(out, "in the encounter dialog:"));
    }

    @Test
    void theEncounterDialogScalesAFleetTheInflationHookMissed() {
        PoSession s = PoSession.start("officer Alice 3");
        String spawned = s.run("spawn 3");
        // At level 3 the player is not above baseline, so spawning leaves the enemy fleet
        // unchanged.
        assertEquals(section(spawned, "enemy fleet:"), section(spawned, "after inflation:"));
        // the set line lets the scaling drop the player's strength it keeps for a second
        String out = s.run("po_addmaxlevel Alice 10", "po_setlevel Alice 15", "set po_enemy_scaling_enabled true", "fight");
        String dialog = section(out, "in the encounter dialog:");
        assertFalse(dialog.equals(section(spawned, "after inflation:")), dialog);
        // the preview is drawn again with the raised officers
        int first = out.indexOf("Opposing forces:"), second = out.indexOf("Opposing forces:", first + 1);
        assertTrue(second > first, out);
        String lvl = dialog.replaceAll("(?s)^  Raider 1: [^:]*: level (\\d+),.*", "$1");
        // Searching from one character before the second preview skips the first one; the raised
        // officer must appear there at the dialog's level.
        assertTrue(section(out.substring(second - 1), "Opposing forces:").contains(" Lv" + lvl + "\n"), out);
    }

    @Test
    void theBonusXpLedgerFollowsTheGameMirror() {
        PoSession s = PoSession.start("officer Alice 2", "officer Bob 2", "po_addpoints 1000 Alice", "captains",
                "click 指导", "click 确认", "click 关闭");
        PersonAPI alice = officer("Alice");
        long granted = alice.getStats().getBonusXp();
        // The purchase must land in both places with the same value: the game's bonus XP and the
        // ledger's pool.
        assertTrue(granted > 0 && data("Alice").xpBonusPool == granted, "mentoring fills ledger and mirror");
        s.run("fight 3");
        long left = alice.getStats().getBonusXp();
        assertTrue(left < granted, "the battle used bonus XP");
        assertEquals(left, data("Alice").xpBonusPool, 1e-6);
        // a mirror the game lost is refilled from the ledger
        alice.getStats().setBonusXp(0);
        // Zeroing only the game's value and then reloading and advancing shows that the game value
        // is refilled from the ledger.
        s.run("reload", "advance 0.2");
        assertEquals(left, alice.getStats().getBonusXp());
        assertEquals(left, data("Alice").xpBonusPool, 1e-6);
    }

    @Test
    void xpEarnedAtTheCapIsBankedAndReturnedWhenTheCapRises() {
        PoSession s = PoSession.start("officer Alice 5", "officer Bob 3");
        s.run("fight 3");
        long banked = (long) data("Alice").xpBanked;
        assertTrue(banked > 0, "Alice is at her cap of 5");
        assertEquals(0, data("Bob").xpBanked, 1e-9, "Bob is below his cap");
        String ui = s.run("captains", "click 提升等级与精英技能上限", "ui");
        assertEquals(banked, number(ui, "满级保留经验："), ui);
        long xp = officer("Alice").getStats().getXP();
        // Closing both dialogs, then raising the cap by one, moves all banked XP into Alice's XP
        // and empties the bank.
        s.run("click 关闭", "click 关闭", "po_addmaxlevel Alice 1");
        assertEquals(xp + banked, officer("Alice").getStats().getXP());
        assertEquals(0, data("Alice").xpBanked, 1e-9);
    }

    /** An alpha core integrated (500) with one level bought (150) through the fleet AI panel, left open at the cap dialog. */
    static PoSession integratedCoreWithABoughtLevel() throws InterruptedException {
        // The sleep must exceed the 300 ms throttle, because an earlier test may have clicked the
        // same button moments before.
        Thread.sleep(310); // the buy button ignores a click within 300 ms of the last one, in any campaign
        return PoSession.start("core alpha_core", "po_addglobal 2000", "captains", "click AI 与内置军官",
                "click 完全集成", "click 确认集成", "click 提升等级上限", "click 提升等级上限");
    }

    @Test
    void aScuttledCoreIsRefundedAfterTwoScans() throws Exception {
        PoSession s = integratedCoreWithABoughtLevel();
        s.run("click 关闭", "click 关闭", "click 关闭");
        long pool = number(s.run("po_listpoints"), "全局专精点：");
        // 2000 − 500 − 150 = 1350.
        assertEquals(1350, pool, "500 to integrate, 150 for a level");
        s.run("scuttle Alpha");
        // A single six-day advance counts one missed scan, which is not yet enough for a refund.
        String first = s.run("advance 6");
        assertFalse(first.contains("退还"), "one missed scan is not enough: " + first);
        String second = s.run("advance 6");
        assertTrue(second.contains("已移除的 AI 核心退还 150 全局专精点"), second);
        // Only the 150 for the level comes back: 1350 + 150 = 1500.
        assertEquals(1500, number(s.run("po_listpoints"), "全局专精点："));
        assertTrue(PoPersist.getAICoreDataMap().isEmpty(), "the record is dropped");
    }
}
