/*
 * Debug command for skill reset rules. With no argument it prints the size of PoCapManager's
 * respec-cleanable set, up to ten of its ids and the CLEAN_MOD_COMBAT flag. With a skill id it
 * prints the spec's flags and tags, checks for three specific tags and gives the shouldClean
 * verdict. A missing spec or an exception is reported as a message, and the command returns
 * SUCCESS in every case once inside a campaign.
 */
package org.privinix.progressiveofficer.console;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.SkillSpecAPI;

import java.util.Set;

import org.privinix.progressiveofficer.PoCapManager;
import org.privinix.progressiveofficer.PoConstants;
import org.lazywizard.console.BaseCommand;
import org.lazywizard.console.Console;

/**
 * 调试命令：检查技能的 tags 和重置状态。
 * po_skillcheck                    → 列出可洗技能（最多显示 10 项）
 * po_skillcheck elite_gunnery      → 显示技能的完整信息
 */
public class PoSkillCheck implements BaseCommand {
    @Override
    public CommandResult runCommand(String args, CommandContext context) {
        if (!context.isCampaignAccessible()) {
            Console.showMessage("错误：此命令仅能在 生涯 期间使用。");
            return CommandResult.WRONG_CONTEXT;
        }

        // Null arguments are treated as empty, which selects listing mode.
        String skillId = args == null ? "" : args.trim();
        if (skillId.isEmpty()) {
            // Show the live respec-cleanable set.
            Set<String> clean = PoCapManager.respecCleanSkills();
            StringBuilder sb = new StringBuilder();
            sb.append("洗点可重置技能共 ").append(clean.size()).append(" 项：");
            int shown = 0;
            for (String id : clean) {
                // The check happens before the increment, so ids 1–10 are appended and the
                // eleventh adds the ellipsis and ends the loop; a set of exactly ten shows no
                // ellipsis.
                if (shown++ >= 10) { sb.append(" …"); break; }
                sb.append(id).append(" ");
            }
            Console.showMessage(sb.toString());
            Console.showMessage("CLEAN_MOD_COMBAT=" + PoConstants.CLEAN_MOD_COMBAT
                    + "（true=重置所有战斗技能）");
            return CommandResult.SUCCESS;
        }

        try {
            SkillSpecAPI spec = Global.getSettings().getSkillSpec(skillId);
            // An unknown id is reported but still returns SUCCESS.
            if (spec == null) {
                Console.showMessage("技能 " + skillId + "：无 spec（getSkillSpec 返回 null）");
                return CommandResult.SUCCESS;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("技能 ").append(skillId).append("：");
            sb.append("aptitudeEffect=").append(spec.isAptitudeEffect());
            sb.append(" combatOfficer=").append(spec.isCombatOfficerSkill());
            sb.append(" permanent=").append(spec.isPermanent());
            sb.append("\ntags=").append(spec.getTags());

            // 检查相关标签
            sb.append("\nnpc_only=").append(spec.hasTag("npc_only"));
            sb.append(" deprecated=").append(spec.hasTag("deprecated"));
            sb.append(" player_only=").append(spec.hasTag("player_only"));
            // shouldClean is asked with the raw id, apart from the spec flags above, so the output
            // shows both side by side.
            sb.append("\nshouldClean=").append(PoCapManager.shouldClean(skillId));

            Console.showMessage(sb.toString());
        } catch (Throwable t) {
            Console.showMessage("技能 " + skillId + " 探测异常：" + t);
        }
        return CommandResult.SUCCESS;
    }
}
