/*
 * Exercises the officer rows of the captain picker and the mod's officer dialogs through
 * PoSession: setup lines create officers and grant points, "captains" opens the picker, and clicks
 * and ui dumps follow as a user would. This class also holds the has, buy and alice helpers that
 * PoDialogRulesTest imports. The expected numbers trace the economy seen here: caps start at level
 * 5 and 1 elite, each cap's first raise costs 50, and its price then doubles with each purchase.
 */
package org.privinix.progressiveofficer.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.campaign.fleet.CampaignFleet;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.privinix.progressiveofficer.PoSession;

/** The officer screen (D7, E1 to E9): the captain picker's rows and the mod's dialogs for officers, clicked through as a user would. */
class PoOfficerScreenTest {
    /**
     * Each fragment must appear in the output, and a failure prints the full text.
     */
    static void has(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), "missing \"" + p + "\" in:\n" + out);
    }

    /** A buy click waits out the dialogs' 300 ms guard against double clicks, as a user's clicks would. */
    static String buy(PoSession s, String button) {
        // Sleeps 320 ms, just past the 300 ms guard. An interrupt is rethrown as an unchecked
        // exception, so the test fails instead of clicking early.
        try { Thread.sleep(320); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        return s.run("click " + button);
    }

    static PersonAPI alice() {
        // Takes the first officer in the fleet, which is Alice wherever she is set up first.
        return Global.getSector().getPlayerFleet().getFleetData().getOfficersCopy().get(0).getPerson();
    }

    @Test
    void playerRowShowsThePoolAndItsToggleDecidesWhetherThePoolPays() {
        PoSession s = PoSession.start("officer Alice 3", "po_addglobal 500", "captains");
        // The player row shows the 500 global points as a disabled label next to the sharing
        // toggle, which starts switched on.
        has(s.run("ui"), "[全局专精点 500] (disabled)  [共用全局:开]");
        s.run("click 提升等级与");
        // Alice has no personal points, so the 50 is paid from the pool: 500 - 50 = 450, recorded
        // as paid globally.
        has(buy(s, "提升等级上限"), "等级上限提升至 6（花费 50 专精点）");
        has(s.run("po_listpoints"), "全局专精点：450", "Alice Lv3/上限6 精英0/上限1 | 余额 0 | 已购上限+1 精英+0 | 累计支付 个人0 全局50");
        s.run("click 关闭");
        has(s.run("click 共用全局"), "已关闭共用全局专精点：人类军官仅使用个人专精点");
        s.run("click 提升等级与");
        // With sharing switched off, the next raise at 100 is disabled because her personal
        // balance is 0.
        has(s.run("ui"), "[全局专精点 450] (disabled)  [共用全局:关]", "等级上限：6（专精点不足）", "[提升等级上限 (100)] (disabled)");
    }

    @Test
    void officerRowHasTheModsButtonsInPlaceOfTheGamesAndAMasteryBar() {
        PoSession s = PoSession.start("officer Alice 3", "po_addpoints 30", "captains");
        String ui = s.run("ui");
        // Her 30 points read as 60% on the mastery bar.
        has(ui, "[提升等级与精英技能上限]  [提升精英技能]  [指导]  [专精]", "专精进度 60%");
        // The game's own buttons for elite learning, retraining and tags are gone from the row.
        for (String vanilla : new String[]{"学习精英技能", "重新训练", "标签"}) assertFalse(ui.contains(vanilla), ui);
        has(s.run("click 专精"), "Lieutenant Alice：个人专精点 30，全局专精点 0，可提升 0 次等级上限、0 次精英上限");
    }

    @Test
    void capDialogRaisesTheLevelAndEliteCaps() {
        PoSession s = PoSession.start("officer Alice 3", "po_addpoints 500", "captains", "click 提升等级与");
        has(s.run("ui"), "提升等级与精英技能上限 - Lieutenant Alice", "等级上限：5，还可提升 3 次，下次需要 50 专精点",
                "精英技能上限：1，还可提升 3 次，下次需要 50 专精点");
        has(buy(s, "提升等级上限 (50)"), "等级上限提升至 6（花费 50 专精点）");
        has(buy(s, "提升精英上限 (50)"), "精英技能上限提升至 2（花费 50 专精点）");
        has(s.run("ui"), "等级上限：6，还可提升 2 次，下次需要 100 专精点", "[提升精英上限 (100)]");
        // 500 - 50 - 50 leaves 400, all paid from personal points.
        has(s.run("po_listpoints"), "Alice Lv3/上限6 精英0/上限2 | 余额 400 | 已购上限+1 精英+1 | 累计支付 个人100 全局0");
    }

    @Test
    void respecTakesAConfirmClickAndRefundsPart() {
        PoSession s = PoSession.start("officer Alice 3", "po_addpoints 500", "captains", "click 提升等级与");
        buy(s, "提升精英上限");
        // The first click only arms the respec; the confirm carries it out.
        assertFalse(s.run("click 洗点").contains("洗点完成"));
        has(s.run("ui"), "[确认洗点]");
        // Clearing 3 skills refunds 40 points and costs 1 story point: 500 - 50 + 40 = 490, and
        // story points go from 5 to 4.
        has(s.run("click 确认洗点"), "洗点完成：清除 3 项技能，等级 3→1，返还 40 专精点（消耗 1 故事点）");
        has(s.run("fleet"), "Alice: level 1", "story points: 4");
        has(s.run("po_listpoints"), "Alice Lv1/上限5 精英0/上限1 | 余额 490");
    }

    @Test
    void priceResetOpensOnTopAndSetsThePriceBackForTwoStoryPoints() {
        PoSession s = PoSession.start("officer Alice 3", "po_addpoints 500", "captains", "click 提升等级与");
        buy(s, "提升等级上限");
        buy(s, "提升等级上限");
        s.run("click 重置价格");
        // After two raises the next level price is 200 and a reset would bring it back to 50. The
        // elite price was never raised, so its reset is disabled.
        has(s.run("ui"), "重置价格 - Lieutenant Alice", "等级上限价格：下次 200，重置后 50 专精点", "[重置精英上限价格] (disabled)");
        s.run("click 重置等级上限价格");
        has(s.run("click 确认重置"), "等级上限价格已重置（下次 50 专精点）");
        String ui = s.run("ui");
        assertFalse(ui.contains("重置价格 -"), ui);
        // The cap is 7 after the two raises, and the next raise costs 50 again.
        has(ui, "等级上限：7，还可提升 3 次，下次需要 50 专精点");
        // The reset took 2 of the 5 story points.
        has(s.run("fleet"), "story points: 3");
    }

    @Test
    void conversionMovesPersonalPointsToThePool() {
        PoSession s = PoSession.start("officer Alice 3", "po_addpoints 500", "captains", "click 提升等级与", "click 转化全局点");
        // Over-conversion would cost 3 story points and turn 150% of the 500 into about 750 global
        // points.
        has(s.run("ui"), "转化为全局专精点 - Lieutenant Alice", "可转化个人专精点：500", "超额转化：花费 3 故事点，将 150% 个人专精点转为全局专精点（约 750 点）");
        s.run("click 全额转化");
        // Full conversion moves all 500 and leaves a balance of 0, and story points go from 5 to
        // 3.
        has(s.run("click 确认转化"), "已将 500 专精点转为全局专精点");
        has(s.run("ui"), "[转化全局点] (disabled)", "[全局专精点 500] (disabled)");
        has(s.run("po_listpoints"), "全局专精点：500", "余额 0");
        has(s.run("fleet"), "story points: 3");
    }

    @Test
    void elitePickerCardsTogglePicksUpToTheCapAndConfirmBuysThem() {
        PoSession s = PoSession.start("officer Alice 3", "po_addpoints 500", "captains", "click 提升精英技能");
        // No elite is chosen yet, so confirm is disabled.
        has(s.run("ui"), "选择想要升级成精英的技能", "[Helmsmanship] 已学习", "精英：0 / 1", "[确认] (disabled)");
        has(s.run("click Helmsmanship", "ui"), "[Helmsmanship] (on) 已学习", "精英：1 / 1", "升级需要 75 专精点");
        // A second pick over the cap of 1 is refused with a hint to raise the cap first.
        has(s.run("click Energy"), "已达精英技能上限（1），请先提升精英上限。");
        has(s.run("click 确认"), "已升级精英技能：Helmsmanship（花费 50 专精点）");
        // The asterisk marks the elite skill, and the 50 paid leaves 450.
        has(s.run("fleet"), "helmsmanship*, energy_weapon_mastery,");
        has(s.run("po_listpoints"), "精英1/上限1 | 余额 450");
    }

    @Test
    void elitePickerWithoutTheGamesOfficerDataUsesSingleChoiceTextButtons() {
        PoSession s = PoSession.start("officer Alice 3", "po_addpoints 500", "po_addmaxelite Alice 1", "captains");
        // Opens the elite picker directly, without the game's officer data, offering Energy Weapon
        // Mastery and Helmsmanship, so the picker uses text buttons with a single choice.
        new PoElitePickHost(PoReflect.getCoreUI(), alice(), (CampaignFleet) Global.getSector().getPlayerFleet(), null,
                Arrays.asList("energy_weapon_mastery", "helmsmanship"), new HashSet<String>(), 0, 2, 500, 0, null, () -> { })
                .show(0.3f, 0.2f);
        s.run("click Helmsmanship", "click Energy");
        // Clicking Energy after Helmsmanship moves the single choice, so only Energy Weapon
        // Mastery is on.
        has(s.run("ui"), "[Energy Weapon Mastery] (on)  [Helmsmanship]  [取消]  [确认]");
        has(s.run("click 确认"), "已升级精英技能：Energy Weapon Mastery");
        has(s.run("fleet"), "helmsmanship, energy_weapon_mastery*");
    }

    @Test
    void mentorSpendsPointsAndSetsTheChosenPersonality() {
        PoSession s = PoSession.start("officer Alice 3", "po_addpoints 500", "captains", "click 指导");
        // Steady starts selected, and mentoring costs 250.
        has(s.run("ui"), "指导 Lieutenant Alice", "[Cautious]  [Steady] (on)  [Aggressive]", "本次指导消耗 250 专精点");
        has(s.run("click Aggressive", "ui"), "[Steady]  [Aggressive] (on)");
        has(s.run("click 确认"), "指导完成：花费 250 专精点，性格调整为 Aggressive");
        has(s.run("fleet"), "personality aggressive");
        // 500 - 250 leaves 250.
        has(s.run("po_listpoints"), "余额 250");
    }

    @Test
    void levelUpPopupIsReplacedByTheModsSkillPick() {
        PoSession s = PoSession.start("officer Alice 3", "levelup Alice");
        String ui = s.run("ui");
        has(ui, "选择要学习的技能", "[Combat Endurance]", "[确定]");
        // The game's popup does not appear, and Helmsmanship, which she already has, is not
        // offered.
        assertFalse(ui.contains("level-up popup") || ui.contains("[Helmsmanship]"), ui);
        s.run("click Combat Endurance", "click 确定");
        assertTrue(s.run("ui").isEmpty());
        // Picking Combat Endurance raises her to level 4 and adds it after her three skills.
        has(s.run("fleet"), "Alice: level 4, skills helmsmanship, energy_weapon_mastery, ballistic_mastery, combat_endurance,");
        // nothing left to learn: the XP is kept and the game's popup still goes
        s = PoSession.start("officer Alice 3", "set po_max_level 20", "po_setlevel Alice 16", "po_addmaxlevel Alice 1");
        // At level 16 with her cap raised by one, she has a level left to gain but no combat skill
        // left to learn, so the XP is kept and she stays at 16.
        has(s.run("levelup Alice"), "该军官已学完全部可选战斗技能，经验已保留。");
        assertTrue(s.run("ui").isEmpty());
        has(s.run("fleet"), "Alice: level 16");
    }

    @Test
    void purchasesShortOfPointsAreRefused() {
        PoSession s = PoSession.start("officer Alice 3", "po_addpoints 30", "captains");
        // Mentoring needs 250 and she has 30.
        has(s.run("click 指导"), "专精点不足（需要 250，当前 30）。");
        s.run("click 提升精英技能");
        // The elite upgrade needs 50 and she has only 30.
        has(s.run("click Helmsmanship"), "专精点不足（共需 50，当前 30）。");
        s.run("click 取消", "click 提升等级与");
        has(s.run("click 提升等级上限"), "disabled: 提升等级上限 (50)");
        // None of the refused purchases took any points.
        has(s.run("po_listpoints"), "Alice Lv3/上限5 精英0/上限1 | 余额 30 | 已购上限+0 精英+0");
    }
}
