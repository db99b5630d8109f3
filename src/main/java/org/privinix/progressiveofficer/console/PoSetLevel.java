/*
 * Test command "po_setlevel <name> <level>" that sets the level of every fleet officer whose full
 * or last name contains the given text, ignoring case. For each match it sets the level, raises
 * the persisted floorLevel if it is lower, and reconciles caps through PoCapManager. It then adds
 * skills up to the budget from pickBudgetOf and finally lets the officer make its own skill picks.
 * A failure for one officer is reported and the loop goes on with the others; SUCCESS requires at
 * least one officer to finish without an exception.
 */
package org.privinix.progressiveofficer.console;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.plugins.OfficerLevelupPlugin;

import java.util.List;
import java.util.Random;

import org.privinix.progressiveofficer.PoCapManager;
import org.privinix.progressiveofficer.PoModPlugin;
import org.privinix.progressiveofficer.PoOfficerData;
import org.privinix.progressiveofficer.PoPersist;
import org.lazywizard.console.BaseCommand;
import org.lazywizard.console.Console;

/**
 * Admin command: set officer level for testing.
 * Calls PoCapManager.reconcile() so the cap updates right away.
 *
 * After setting the level, also tops up the officer's skill count to match the new budget
 * (pickBudgetOf(newLevel, cleanable skills held)).
 */
public class PoSetLevel implements BaseCommand {
    @Override
    public CommandResult runCommand(String args, CommandContext context) {
        if (!context.isCampaignAccessible()) {
            Console.showMessage("错误：此命令仅能在 生涯 期间使用。");
            return CommandResult.WRONG_CONTEXT;
        }
        if (!PoModPlugin.isEnabled()) {
            Console.showMessage("军官专精未启用（当前游戏版本不支持）。");
            return CommandResult.ERROR;
        }

        String trimmed = args.trim();
        // Splitting at the last space lets the name contain spaces: "Alice Smith 20" gives the
        // name "Alice Smith" and level 20. A lastSpace of 0 or less means there is no name part.
        int lastSpace = trimmed.lastIndexOf(' ');
        if (lastSpace <= 0) {
            Console.showMessage("用法：po_setlevel <军官名> <等级>，例：po_setlevel 爱丽丝 20");
            return CommandResult.ERROR;
        }
        String name = trimmed.substring(0, lastSpace).trim();
        int level;
        try {
            level = Integer.parseInt(trimmed.substring(lastSpace + 1).trim());
        } catch (NumberFormatException e) {
            Console.showMessage("等级必须是整数：" + trimmed.substring(lastSpace + 1));
            return CommandResult.ERROR;
        }
        // Levels outside 1–100 are refused before any officer is touched.
        if (level < 1 || level > 100) {
            Console.showMessage("等级需在 1-100 之间。");
            return CommandResult.ERROR;
        }

        CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
        List<OfficerDataAPI> officers = fleet.getFleetData().getOfficersCopy();
        if (officers == null || officers.isEmpty()) {
            Console.showMessage("舰队没有军官。");
            return CommandResult.ERROR;
        }

        int count = 0;
        for (OfficerDataAPI od : officers) {
            PersonAPI p = od.getPerson();
            if (p == null) continue;
            String search = name.toLowerCase();
            // Every officer that matches is changed, not just the first one.
            if (p.getName().getFullName().toLowerCase().contains(search)
                    || p.getName().getLast().toLowerCase().contains(search)) {
                try {
                    p.getStats().setLevel(level);
                    // Persist floor level
                    PoOfficerData data = PoPersist.getOfficerData(p.getId());
                    // floorLevel only ever rises here, so setting a lower level keeps the earlier
                    // higher floor.
                    if (data.floorLevel < level) data.floorLevel = level;
                    // Reconcile runs after the floor update and before the skill top-up, so the
                    // top-up and the effectiveMaxLevel in the message both see the reconciled
                    // state.
                    PoCapManager.reconcile(p, data);
                    // Top up skills to match new budget.
                    int granted = grantSkillsToBudget(p, level);
                    // Let the officer make its own skill picks; failures are ignored.
                    try { od.makeSkillPicks(new java.util.Random()); } catch (Throwable ignore) {}
                    // 诊断：体系自带技能数（只读，不阻止升级）
                    int foreign = countForeignSkills(p);
                    Console.showMessage(p.getName().getFullName() + "：等级已设为 " + level
                            + "（当前等级上限 " + PoCapManager.effectiveMaxLevel(p) + "）"
                            + (granted > 0 ? "，已自动补 " + granted + " 项技能。" : "，技能点已满足，无需补选。")
                            + (foreign > 0 ? " 另有 " + foreign + " 项体系自带技能不占升级槽。" : ""));
                    // count rises only when the whole block for this officer completes without
                    // throwing.
                    count++;
                } catch (Throwable t) {
                    Console.showMessage(p.getName().getFullName() + "：设置失败 " + t);
                }
            }
        }

        if (count == 0) {
            Console.showMessage("没有匹配的军官：" + name);
            return CommandResult.ERROR;
        }
        return CommandResult.SUCCESS;
    }

    /** 自动补齐技能：按 pickBudgetOf(level, 已占可洗技能数) 的缺额逐项补选。 */
    private static int grantSkillsToBudget(PersonAPI p, int targetLevel) {
        int granted = 0;
        try {
            MutableCharacterStatsAPI stats = p.getStats();
            int cleanableHeld = cleanableSkillsUsed(stats);
            // budget is the number of skills still to add, taken from pickBudgetOf for the target
            // level and the number of cleanable skills already held; if it is zero or less,
            // nothing is granted.
            int budget = PoCapManager.pickBudgetOf(targetLevel, cleanableHeld);
            OfficerLevelupPlugin plugin = (OfficerLevelupPlugin) Global.getSettings().getPlugin("officerLevelUp");
            // This bounds the number of rounds; for example, level 20 allows at most 66 rounds
            // even if the plugin keeps offering picks.
            int safety = targetLevel * 3 + 6;
            while (budget > 0 && safety-- > 0) {
                List<String> pick = plugin.pickLevelupSkills(p, new Random());
                if (pick == null || pick.isEmpty()) break;
                boolean gainedAny = false;
                // Only the first offered skill that is not yet learned is taken, so each round
                // adds at most one skill and lowers the budget by one.
                for (String sid : pick) {
                    if (sid == null) continue;
                    if (stats.getSkillLevel(sid) >= 1f) continue;
                    stats.increaseSkill(sid);
                    granted++;
                    budget--;
                    gainedAny = true;
                    break;
                }
                // If every offered skill is already known, the loop stops rather than spinning
                // until the safety limit runs out.
                if (!gainedAny) break;
            }
        } catch (Throwable t) {
            Console.showMessage(p.getName().getFullName() + "：补技能失败 " + t);
        }
        return granted;
    }

    /** 已学的、非永久且可洗（shouldClean）的技能数。 */
    private static int cleanableSkillsUsed(MutableCharacterStatsAPI stats) {
        int n = 0;
        try {
            for (MutableCharacterStatsAPI.SkillLevelAPI sl : stats.getSkillsCopy()) {
                if (sl.getSkill() == null) continue;
                if (sl.getSkill().isPermanent()) continue;
                // Only learned skills (level of at least 1) are counted. Skills with no spec or
                // marked permanent are ignored, and an exception returns the partial count.
                if (sl.getLevel() < 1f) continue;
                if (!PoCapManager.shouldClean(sl.getSkill().getId())) continue;
                n++;
            }
        } catch (Throwable ignore) {}
        return n;
    }

    /** 只读诊断：已学的、非永久且不可洗的技能数（体系自带技能）。 */
    private static int countForeignSkills(PersonAPI p) {
        int n = 0;
        try {
            for (MutableCharacterStatsAPI.SkillLevelAPI sl : p.getStats().getSkillsCopy()) {
                if (sl.getSkill() == null) continue;
                if (sl.getSkill().isPermanent()) continue;
                if (sl.getLevel() < 1f) continue;
                // This uses the same filters as cleanableSkillsUsed but counts the skills
                // shouldClean rejects, so the two counts together cover all learned non-permanent
                // skills.
                if (!PoCapManager.shouldClean(sl.getSkill().getId())) n++;
            }
        } catch (Throwable ignore) {}
        return n;
    }
}
