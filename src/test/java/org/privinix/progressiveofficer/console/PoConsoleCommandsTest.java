/*
 * Drives the mod's console commands through a PoSession, which builds a sector from setup lines
 * such as "officer Alice 3" and returns the printed output of each command line. Each test checks
 * that output for expected fragments and cross-checks stored state through PoPersist, the
 * officer's memory flags or its stats. Later steps in a test build on earlier ones in the same
 * session, so each balance or cap asserted follows from the amounts given before it. The last test
 * calls every command object directly with a main-menu context to show that none of them acts
 * outside the campaign.
 */
package org.privinix.progressiveofficer.console;

import static org.privinix.progressiveofficer.PoSession.officer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.ids.MemFlags;

import org.junit.jupiter.api.Test;
import org.lazywizard.console.BaseCommand;
import org.lazywizard.console.BaseCommand.CommandContext;
import org.lazywizard.console.BaseCommand.CommandResult;
import org.privinix.progressiveofficer.PoPersist;
import org.privinix.progressiveofficer.PoSession;

class PoConsoleCommandsTest {

    /**
     * Passes only if every fragment appears somewhere in the output, in any order; a failure
     * prints the whole output so the actual message can be seen.
     */
    private static void has(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), "missing \"" + p + "\" in:\n" + out);
    }

    @Test
    void addGlobal() {
        PoSession s = PoSession.start();
        // A fresh session holds no global points, so +120 reports 120. The following -20 is
        // accepted and subtracts, leaving 100.
        has(s.run("po_addglobal 120"), "全局专精点 +120（当前 120）");
        has(s.run("po_addglobal -20"), "全局专精点 -20（当前 100）");
        // The listing shows the 100 left beside a 5% share, and with no officers set up it says
        // the fleet has none.
        has(s.run("po_listpoints"), "全局专精点：100（分成 5%）", "舰队没有军官。");
    }

    @Test
    void addPointsToAllOrByName() {
        PoSession s = PoSession.start("officer Alice 3", "officer Bob 5");
        // With no name given, the amount goes to every officer in the fleet, and each starts from
        // a balance of 0.
        has(s.run("po_addpoints 30"), "Alice 专精点 +30（当前余额 30）", "Bob 专精点 +30（当前余额 30）");
        // The name is matched loosely: the lowercase prefix "ali" selects Alice alone, so her
        // balance goes 30 + 20 = 50 while Bob stays at 30.
        String out = s.run("po_addpoints 20 ali");
        has(out, "Alice 专精点 +20（当前余额 50）");
        assertFalse(out.contains("Bob"), out);
        has(s.run("po_listpoints"), "Alice Lv3/上限5 精英0/上限1 | 余额 50", "Bob Lv5/上限5 精英0/上限1 | 余额 30");
        // Points granted by command are not split into the global pool, which stays at 0.0.
        assertEquals(0.0, PoPersist.getGlobalPool().points);   // no tax taken
    }

    @Test
    void addMaxLevelRaisesAndTakesBack() {
        PoSession s = PoSession.start("officer Alice 3");
        // Adding 2 lifts the cap from the base 5 to 7 and records two raises. The new cap is also
        // written to the OFFICER_MAX_LEVEL memory flag, which the next line checks.
        has(s.run("po_addmaxlevel Alice 2"), "Alice：最高等级上限 5 -> 7（上限提升次数 0 -> 2）");
        assertEquals(7, officer("Alice").getMemoryWithoutUpdate().get(MemFlags.OFFICER_MAX_LEVEL));
        // Taking back 5 is more than the 2 bought, yet the output shows the cap stopping at the
        // base 5 and the raise count at 0.
        has(s.run("po_addmaxlevel ali -5"), "Alice：最高等级上限 7 -> 5（上限提升次数 2 -> 0）");
        has(s.run("po_listpoints"), "Alice Lv3/上限5", "已购上限+0");
    }

    @Test
    void addMaxElite() {
        PoSession s = PoSession.start("officer Alice 3", "officer Bob 5");
        String out = s.run("po_addmaxelite Bob 2");
        // Only the named officer changes: Bob's elite cap goes from 1 to 3 and Alice does not
        // appear in the output.
        has(out, "Bob：最大精英技能上限 1 -> 3（精英上限提升次数 0 -> 2）");
        assertFalse(out.contains("Alice"), out);
        assertEquals(3, officer("Bob").getMemoryWithoutUpdate().get(MemFlags.OFFICER_MAX_ELITE_SKILLS));
        has(s.run("po_listpoints"), "Bob Lv5/上限5 精英0/上限3", "精英+2");
    }

    @Test
    void setLevelRaisesTheCapAndTopsUpSkills() {
        PoSession s = PoSession.start("officer Alice 3");
        // Level 7 is above the cap of 5, so the cap rises to 7. Four skills are added on top of
        // her 3 to reach one per level, and PoPersist's floorLevel becomes 7 as well.
        has(s.run("po_setlevel Alice 7"), "Alice：等级已设为 7（当前等级上限 7），已自动补 4 项技能。");
        PersonAPI a = officer("Alice");
        assertEquals(7, a.getStats().getLevel());
        assertEquals(7, a.getStats().getSkillsCopy().stream().filter(k -> k.getLevel() > 0f).count());
        assertEquals(7, PoPersist.getOfficerData(a.getId()).floorLevel);
        // Lowering the level to 4 keeps the raised cap of 7 and adds no skills, because she
        // already has enough.
        has(s.run("po_setlevel Alice 4"), "等级已设为 4（当前等级上限 7），技能点已满足");
    }

    @Test
    void clearOfficerRespecsTheMatchesAndReportsEachResult() {
        PoSession s = PoSession.start("officer Alice 3", "officer Bob 5");
        // The respec clears Alice's 3 skills and drops her from level 3 to 1. Bob, who did not
        // match "ali", stays at level 5.
        has(s.run("po_clearofficer ali"), "Alice：洗点完成：清除 3 项技能，等级 3→1");
        assertEquals(1, officer("Alice").getStats().getLevel());
        assertEquals(5, officer("Bob").getStats().getLevel());
        // blank = all; Alice is locked until she earns points again, and the command still goes on
        has(s.run("po_clearofficer"), "Alice：上次洗点后尚未在战斗中获取专精点", "Bob：洗点完成：清除 5 项技能，等级 5→1");
    }

    @Test
    void importBonusXpOnceOnly() {
        PoSession s = PoSession.start("officer Alice 3", "officer Bob 5", "bonusxp Alice 500");
        // The import copies each officer's extra XP into the ledger, skips officers who have none,
        // and ends with a summary of imported and skipped officers.
        has(s.run("po_importbx"), "Alice：已同步 500 额外经验（当前剩余 500）", "Bob：无额外经验，跳过。",
                "同步完成：1 名军官，共 500 额外经验（跳过 1 名）。");
        assertEquals(500.0, PoPersist.getOfficerData(officer("Alice").getId()).xpBonusPool);
        // A second import finds Alice's 500 already recorded and skips her, so nothing is counted
        // twice and the summary reports 0 officers.
        has(s.run("po_importbx Alice"), "Alice：额外经验已在记录中，跳过。", "同步完成：0 名军官");
    }

    @Test
    void skillCheckListsAndProbes() {
        PoSession s = PoSession.start();
        // With no argument, the check lists the 16 skills a respec can reset, cut short with an
        // ellipsis, and shows the CLEAN_MOD_COMBAT setting.
        has(s.run("po_skillcheck"), "洗点可重置技能共 16 项：helmsmanship ", " …", "CLEAN_MOD_COMBAT=false");
        has(s.run("po_skillcheck helmsmanship"), "技能 helmsmanship：aptitudeEffect=false combatOfficer=true", "shouldClean=true");
        has(s.run("po_skillcheck nosuch"), "技能 nosuch：无 spec");
        // Once po_clean_mod_combat is set to true, the next check reports CLEAN_MOD_COMBAT as
        // true.
        has(s.run("set po_clean_mod_combat true", "po_skillcheck"), "CLEAN_MOD_COMBAT=true");
    }

    @Test
    void listPointsWarnsOfBrokenLedgers() {
        PoSession s = PoSession.start("officer Alice 3", "po_addpoints 12");
        // An infinite xpBanked is written straight into the ledger. The listing still prints the
        // other figures and warns of 1 non-finite value.
        PoPersist.getOfficerData(officer("Alice").getId()).xpBanked = Double.POSITIVE_INFINITY;
        has(s.run("po_listpoints"), "全局专精点：0（分成 5%）",
                "Alice Lv3/上限5 精英0/上限1 | 余额 12 | 已购上限+0 精英+0 | 累计支付 个人0 全局0",
                "警告：检测到 1 个非有限数值");
    }

    @Test
    void anchorsSelfCheck() {
        PoSession s = PoSession.start();
        // The self-check prints the enabled state, game version and settings, reports each UI
        // anchor and the PoReflect bridge as OK, and shows the base caps of level 5 and 1 elite.
        has(s.run("po_anchors"), "MOD启用=true | 游戏版本=0.98a-RC8 | 设置: 倍率x1.0 精英50.0x1.5 等级50.0x2.0 上限15级/10精英 指导250",
                "锚点 CaptainPickerDialog：OK", "锚点 编译期绑定(U/CaptainPickerDialog)：OK", "反射桥 PoReflect：OK",
                "经济参数：基础上限 5级/1精英");
        // After the mentor cost is set to NaN the report still shows 250, so the non-finite value
        // is not taken.
        has(s.run("set po_mentor_cost_v2 NaN", "po_anchors"), "指导250");   // a NaN setting never gets in
    }

    @Test
    void badOrMissingArguments() {
        PoSession s = PoSession.start("officer Alice 3");
        // No argument prints the usage line, "5x" gets the console's syntax hint, and NaN gets the
        // finite-number error.
        has(s.run("po_addglobal", "po_addglobal 5x", "po_addglobal NaN"),
                "用法：po_addglobal <数量>（数量可为负）", "Syntax: po_addglobal <数量>", "错误：数量必须为有限数值");
        has(s.run("po_addpoints"), "用法：po_addpoints <数量> [军官姓名]");
        has(s.run("po_addpoints Infinity Alice"), "错误：数量必须为有限数值");
        has(s.run("po_addmaxlevel Alice"), "用法：po_addmaxlevel <军官名> <数量>");
        // Cap amounts must be whole numbers; both x and 1.5 are refused with the value echoed
        // back.
        has(s.run("po_addmaxlevel Alice x"), "数量必须是整数：x");
        has(s.run("po_addmaxelite Alice"), "用法：po_addmaxelite <军官名> <数量>");
        has(s.run("po_addmaxelite Alice 1.5"), "数量必须是整数：1.5");
        has(s.run("po_setlevel Alice"), "用法：po_setlevel <军官名> <等级>");
        has(s.run("po_setlevel Alice x"), "等级必须是整数：x");
        // zero amounts and levels out of range do nothing
        has(s.run("po_addmaxlevel Alice 0"), "数量为 0，无事发生。");
        has(s.run("po_addmaxelite Alice 0"), "数量为 0，无事发生。");
        // Levels 0 and 101 fall outside 1 to 100 and are refused, and the level check below
        // confirms Alice is still at 3.
        has(s.run("po_setlevel Alice 0", "po_setlevel Alice 101"), "等级需在 1-100 之间。");
        assertEquals(3, officer("Alice").getStats().getLevel());
        // None of the refused calls left a trace: global points, balance and bought caps are all
        // still 0.
        has(s.run("po_listpoints"), "全局专精点：0", "Alice Lv3/上限5 精英0/上限1 | 余额 0 | 已购上限+0 精英+0");
    }

    @Test
    void noOfficerMatched() {
        PoSession s = PoSession.start();
        // In an empty fleet, every command that targets officers stops with the same message.
        for (String line : new String[] {"po_addpoints 5", "po_addmaxlevel Alice 1", "po_addmaxelite Alice 1",
                "po_setlevel Alice 4", "po_clearofficer", "po_importbx"}) {
            has(s.run(line), "舰队没有军官。");
        }
        s.run("officer Alice 3");
        // Once Alice exists, an unmatched name is echoed back as typed (zed or Zed), and her
        // listing shows that nothing changed.
        has(s.run("po_addpoints 5 zed"), "没有匹配的军官：zed");
        has(s.run("po_addmaxlevel Zed 1"), "没有匹配的军官：Zed");
        has(s.run("po_addmaxelite Zed 1"), "没有匹配的军官：Zed");
        has(s.run("po_setlevel Zed 4"), "没有匹配的军官：Zed");
        has(s.run("po_clearofficer Zed"), "没有匹配的军官：Zed");
        has(s.run("po_importbx Zed"), "没有匹配的军官：Zed");
        has(s.run("po_listpoints"), "Alice Lv3/上限5 精英0/上限1 | 余额 0 | 已购上限+0 精英+0");
    }

    @Test
    void everyCommandRefusesOutsideTheCampaign() {
        PoSession.start("officer Alice 3");
        // Holds one instance of each of the ten command classes, which are called directly with
        // MAIN_MENU rather than through the session.
        BaseCommand[] all = {new PoAddGlobal(), new PoAddPoints(), new PoAddMaxLevel(), new PoAddMaxElite(), new PoSetLevel(),
                new PoClearOfficer(), new PoImportBX(), new PoSkillCheck(), new PoListPoints(), new PoAnchors()};
        for (BaseCommand c : all) {
            assertEquals(CommandResult.WRONG_CONTEXT, c.runCommand("Alice 1", CommandContext.MAIN_MENU), c.getClass().getSimpleName());
        }
        // The "Alice 1" argument would have granted points had any command run, so a balance still
        // at 0.0 shows that none did.
        assertEquals(0.0, PoPersist.getOfficerData(officer("Alice").getId()).points);
    }
}
