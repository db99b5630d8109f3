/*
 * Console command that brings each fleet officer's in-game bonus XP into the persisted
 * xpBonusPool, but only during a campaign with the mod enabled. It can be narrowed by a
 * case-insensitive name fragment. For each matched officer it compares the current bonus XP with
 * the floored pool and adds only the positive difference. It then writes the pool back to the game
 * value so the two agree. Matched and imported counters drive the per-officer messages and the
 * final summary, and a run that matches nobody returns ERROR.
 */
package org.privinix.progressiveofficer.console;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;

import java.util.List;

import org.privinix.progressiveofficer.PoEconomy;
import org.privinix.progressiveofficer.PoModPlugin;
import org.privinix.progressiveofficer.PoOfficerData;
import org.privinix.progressiveofficer.PoPersist;
import org.lazywizard.console.BaseCommand;
import org.lazywizard.console.Console;

/**
 * 管理员命令：手动同步额外经验（bonusXp）。
 *
 * 用法:
 *   po_importbx              — 对所有带额外经验的军官执行一次同步
 *   po_importbx <名字片段>    — 仅对名字包含该片段的军官执行同步
 *
 * 语义：只把“尚未计入 xpBonusPool 的增量”读进来。
 */
public class PoImportBX implements BaseCommand {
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

        // A blank or whitespace-only argument becomes null, which means every valid officer is
        // processed.
        String filter = args == null ? null : args.trim();
        if (filter != null && filter.isEmpty()) filter = null;

        CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
        List<OfficerDataAPI> officers = fleet.getFleetData().getOfficersCopy();
        if (officers == null || officers.isEmpty()) {
            Console.showMessage("舰队没有军官。");
            return CommandResult.ERROR;
        }

        int matched = 0, imported = 0;
        long totalImported = 0L;

        for (OfficerDataAPI od : officers) {
            PersonAPI p = od.getPerson();
            // Officers rejected by isValidTarget are skipped before the name filter and are not
            // counted as matched.
            if (!PoEconomy.isValidTarget(p)) continue;
            if (filter != null) {
                String name = p.getName().getFullName();
                // Both sides are lowercased, and a match on either the full name or the last name
                // is enough.
                if (!name.toLowerCase().contains(filter.toLowerCase())
                        && !p.getName().getLast().toLowerCase().contains(filter.toLowerCase())) continue;
            }
            matched++;

            PoOfficerData state = PoPersist.getOfficerData(p.getId());
            long cur = p.getStats().getBonusXp();
            // Flooring lets a fractional pool compare against the integer bonus XP; for example, a
            // pool of 120.7 gives already = 120.
            long already = (long) Math.floor(state.xpBonusPool);
            // This covers both bonus XP of zero or less and bonus XP already recorded in the pool;
            // the sign of cur picks which skip message is shown.
            if (cur <= already) {
                Console.showMessage(p.getName().getFullName() + (cur <= 0 ? "：无额外经验，跳过。" : "：额外经验已在记录中，跳过。"));
                continue;
            }
            // Example: with cur 500 and pool 120.7, the deficit is 380, the pool becomes 500.7 and
            // bonus XP is set back to 500. A second run then sees cur == already and skips, so
            // repeated runs never count the same XP twice.
            long deficit = cur - already;
            state.xpBonusPool += deficit;
            p.getStats().setBonusXp((long) Math.floor(state.xpBonusPool));
            imported++;
            totalImported += deficit;
            Console.showMessage(p.getName().getFullName() + "：已同步 " + deficit + " 额外经验（当前剩余 "
                    + String.format("%.0f", state.xpBonusPool) + "）");
        }

        // Every valid target that passes the filter counts as matched, including skipped ones, so
        // this error only means no name matched.
        if (matched == 0) {
            Console.showMessage("没有匹配的军官：" + (filter == null ? "(全部)" : filter));
            return CommandResult.ERROR;
        }
        Console.showMessage("同步完成：" + imported + " 名军官，共 " + totalImported + " 额外经验（跳过 " + (matched - imported) + " 名）。");
        return CommandResult.SUCCESS;
    }
}
