/*
 * Clicks through the AI-core jobs of the officer screen with PoSession: "captains" opens the
 * captain picker, "ui" prints the open dialogs with their bracketed buttons and disabled marks,
 * and "click" presses a button named by the start of its label. Each test first funds the global
 * pool, because the core jobs shown here are paid from global points. After each step it checks
 * the UI text, the fleet dump and the remaining pool, so every figure follows from 5000 minus the
 * prices paid along the way.
 */
package org.privinix.progressiveofficer.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.starfarer.api.Global;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.privinix.progressiveofficer.PoSession;

/** The AI-core jobs of the officer screen (E10 to E15), clicked through as a user would. */
class PoAICoreScreenTest {
    /**
     * Starts the session from the given setup lines, then adds 5000 global points so that every
     * purchase below can be afforded.
     */
    private static PoSession picker(String... setup) {
        PoSession s = PoSession.start(setup);
        s.run("po_addglobal 5000");
        return s;
    }

    @Test
    void coreRowHasItsButtonsRefusesTheCapBeforeIntegrationAndMarksTheMaxLevel() {
        PoSession s = picker("core alpha_core");
        s.run("captains Alpha");
        String ui = s.run("ui");
        // Before integration the cap button is disabled, and integration is offered for 500
        // points.
        assertTrue(ui.contains("[变更技能]  [提升等级上限] (disabled)  [完全集成 (500)]"), ui);
        assertTrue(ui.contains("等级 7\n"), ui);
        // Clicking a disabled button is refused with the reason it shows, here a prompt to
        // integrate first.
        String refused = s.run("click 提升等级上限");
        assertTrue(refused.contains("disabled: 提升等级上限 (请先点击完全集成，再提升等级上限。)"), refused);
        // at the core's ceiling the level bar says so
        s.run("set po_ai_cap_alpha_v2 7", "captains Alpha");
        assertTrue(s.run("ui").contains("等级 7 [最大值]"));
    }

    @Test
    void skillPickerSwapsSkillsWithinTheQuota() {
        PoSession s = picker("core alpha_core");
        s.run("captains Alpha", "click 变更技能");
        assertTrue(s.run("ui").contains("选择技能 Alpha Core"));
        s.run("click Helmsmanship", "click Systems Expertise");
        String ui = s.run("click Phase Mastery", "ui");
        // After three clicks the count is still 7 of 7, so the swaps stay within the quota.
        assertTrue(ui.contains("技能：7 / 7"), ui);
        assertTrue(ui.contains("[Helmsmanship]  ") && ui.contains("[Systems Expertise*]") && ui.contains("[Phase Mastery]  "), ui);
        s.run("click 确认");
        String fleet = s.run("fleet");
        // On confirm the fleet shows Systems Expertise as elite and neither Helmsmanship nor Phase
        // Mastery.
        assertTrue(fleet.contains("systems_expertise*"), fleet);
        assertFalse(fleet.contains("helmsmanship") || fleet.contains("phase_mastery"), fleet);
    }

    @Test
    void capDialogBuysALevelAndResetsThePriceForStoryPoints() throws Exception {
        PoSession s = picker("core alpha_core");
        s.run("captains Alpha", "click 完全集成", "click 确认集成", "click 提升等级上限");
        String ui = s.run("ui");
        // Integration took the core from 7 to 8, so the cap dialog opens at level 8 with 7 raises
        // left, the next costing 150.
        assertTrue(ui.contains("当前等级：8，还可提升 7 次，下次需要 150 全局专精点"), ui);
        // Resetting the price is disabled while the price is still at its start.
        assertTrue(ui.contains("[重置价格 (2 故事点)] (disabled)"), ui);
        Thread.sleep(320); // the dialog ignores a buy within 300 ms of the last one, as a double click
        // The first raise costs 150 and lifts the level to 9. The next is priced at 225, which is
        // 1.5 times 150.
        assertTrue(s.run("click 提升等级上限 (150)").contains("等级上限提升至 9（花费 150 全局专精点）"));
        assertTrue(s.run("ui").contains("[提升等级上限 (225)]"));
        s.run("click 重置价格");
        String reset = s.run("click 确认重置");
        // The reset costs 2 story points and brings the next price back to 150, and the dialog
        // tallies the story points used.
        assertTrue(reset.contains("AI 核心等级上限价格已重置（消耗 2 故事点，下次需要 150 全局专精点）"), reset);
        assertTrue(s.run("ui").contains("已用于重置价格的故事点：2"));
        String fleet = s.run("fleet");
        // Two story points spent from the session's 5 leave 3.
        assertTrue(fleet.contains("Alpha Core [alpha_core]: level 9") && fleet.contains("story points: 3"), fleet);
        // 5000 - 500 for integration - 150 for the raise = 4350, printed with a thousands
        // separator.
        assertTrue(s.run("po_listpoints").contains("全局专精点：4,350"));
    }

    @Test
    void integrateAndDeintegrateTakeADoubleClickAndReturnTheCoreToCargo() {
        PoSession s = picker("core alpha_core");
        s.run("captains Alpha");
        // The first click only arms the button, which turns into a confirm prompt; the pool still
        // shows 5,000.
        assertTrue(s.run("click 完全集成").contains("clicked: 完全集成 (500)"));
        assertTrue(s.run("ui").contains("[确认集成？]"));
        assertTrue(s.run("po_listpoints").contains("全局专精点：5,000"));
        assertTrue(s.run("click 确认集成").contains("等级 7→8 并赠送一项精英技能"));
        String ui = s.run("ui");
        assertTrue(ui.contains("[变更技能]  [提升等级上限]  [解除集成 (1000)]"), ui);
        assertTrue(s.run("fleet").contains("[alpha_core]: level 8"));

        s.run("click 解除集成");
        String out = s.run("click 确认解除");
        // De-integrating costs 1000, cuts the ship's combat readiness by 80% and puts the core
        // back into cargo.
        assertTrue(out.contains("已解除集成：花费 1000 全局专精点，舰船战备值 -80%，核心已返回货舱"), out);
        ui = s.run("ui");
        assertTrue(!ui.contains("Alpha Core") && ui.contains("[AI 与内置军官 (0)] (disabled)"), ui);
        String fleet = s.run("fleet");
        assertTrue(fleet.contains("cargo: alpha_core x1") && !fleet.contains("[alpha_core]"), fleet);
        // 5000 - 500 - 1000 leaves 3,500.
        assertTrue(s.run("po_listpoints").contains("全局专精点：3,500"));
    }

    @Test
    void sayaCoreUpgradesElitesWithGlobalPointsAndKeepsThemPastDeintegration() {
        PoSession s = picker("core saya_core");
        s.run("captains Saya");
        String ui = s.run("ui");
        // A Saya core has an elite-upgrade button in place of the skill changer.
        assertTrue(ui.contains("[提升精英技能]  [完全集成 (500)]") && !ui.contains("[变更技能]"), ui);
        s.run("click 提升精英技能");
        assertTrue(s.run("ui").contains("精英：0 / 18"));
        s.run("click Helmsmanship");
        // Each elite upgrade for this core costs 50 global points.
        assertTrue(s.run("click 确认").contains("已升级沙耶核心精英技能：Helmsmanship（花费 50 全局专精点）"));
        assertTrue(s.run("fleet").contains("skills helmsmanship*, combat_endurance,"));
        s.run("click 完全集成", "click 确认集成", "click 解除集成");
        assertTrue(s.run("click 确认解除").contains("已培养的沙耶核心精英技能进度已保留"));
        // The elite picks are read back from the sector's persistent data under
        // saya_core_elite_skills, where they remain after de-integration.
        List<?> kept = (List<?>) Global.getSector().getPersistentData().get("saya_core_elite_skills");
        assertTrue(kept.contains("helmsmanship"), String.valueOf(kept));
        assertTrue(s.run("fleet").contains("cargo: saya_core x1"));
    }

    @Test
    void managerListsEachKindWithItsRowButtons() {
        // Sets up three AI captains: a gamma core, a built-in officer named Hal, and a Saya core;
        // Hal then captains the current ship.
        PoSession s = picker("core gamma_core", "builtin Hal", "core saya_core");
        s.run("captains Hal");
        assertTrue(s.run("ui").contains("[AI 与内置军官 (3)]  [培养当前舰长：Hal]"));
        s.run("click 培养当前舰长");
        String ui = s.run("ui");
        assertTrue(ui.contains("舰载 AI 核心与内置军官管理（共 3 名）"), ui);
        // The current ship's captain is listed before the other cores.
        assertTrue(ui.indexOf("【当前舰船】Hal  [舰船内置AI·免集成]") < ui.indexOf("Gamma Core  [未集成核心]"), ui);
        assertTrue(ui.contains("Saya Core  [沙耶独立核心]"), ui);
        assertTrue(ui.contains("成长：Lv1/18 (下次 150)\n  [提升等级上限]  [变更技能]"), ui);
        assertTrue(ui.contains("成长：Lv5/6 (未集成)\n  [完全集成 (500)]  [变更技能]"), ui);
        assertTrue(ui.contains("[提升精英技能]  [完全集成 (500)]"), ui);

        // the gamma core integrates from the panel, which reopens with its de-integrate button
        s.run("click 完全集成", "click 确认集成");
        ui = s.run("ui");
        // After integrating from the manager panel, the gamma row shows it as integrated and
        // offers to de-integrate for 1000.
        assertTrue(ui.contains("Gamma Core  [已集成核心]") && ui.contains("[提升等级上限]  [变更技能]  [解除集成 (1000)]"), ui);
        // the built-in AI raises its level without integration
        s.run("click 提升等级上限");
        // The built-in AI needs no integration, so its cap dialog opens straight away at level 1
        // with 17 raises left.
        assertTrue(s.run("ui").contains("提升 AI 核心等级上限 - Hal\n  花费全局专精点提升该核心的等级上限。每升 1 级，可在变更技能中多选 1 个精英技能。\n  当前等级：1，还可提升 17 次"));
    }
}
