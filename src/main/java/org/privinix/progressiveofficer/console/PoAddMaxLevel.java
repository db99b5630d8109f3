/*
 * Console command that changes levelsPurchased for every fleet officer whose name matches, runs
 * PoCapManager.reconcile, and prints the effective level cap before and after. When the amount is
 * positive, it also calls flushXpBank after reconcile. The argument is split at its last space, so
 * the name may contain spaces, and the amount must be a nonzero integer. Matching is a
 * case-insensitive substring test on the full or last name, and every match is processed
 * independently.
 */
package org.privinix.progressiveofficer.console;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;

import java.util.List;

import org.privinix.progressiveofficer.PoCapManager;
import org.privinix.progressiveofficer.PoModPlugin;
import org.privinix.progressiveofficer.PoOfficerData;
import org.privinix.progressiveofficer.PoPersist;
import org.lazywizard.console.BaseCommand;
import org.lazywizard.console.Console;

/**
 * 调整指定军官的「最大等级上限」（等级上限提升次数），数量可正可负（负数回收）。
 * <pre>po_addmaxlevel 军官名 数量</pre>
 * 只改 levelsPurchased，之后 reconcile。
 * 加次数后 flushXpBank。
 * 减次数下限夹到 0。
 */
public class PoAddMaxLevel implements BaseCommand {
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
        // 取最后一个空格切分
        String trimmed = args.trim();
        // A result of -1 means there is no space. Example: "Bob Lee 5" gives name "Bob Lee" and
        // delta 5.
        int sep = trimmed.lastIndexOf(' ');
        if (sep <= 0) {
            Console.showMessage("用法：po_addmaxlevel <军官名> <数量>（正数增加，负数回收），例：po_addmaxlevel 爱丽丝 5");
            return CommandResult.ERROR;
        }
        String name = trimmed.substring(0, sep).trim();
        final int delta;
        try {
            delta = Integer.parseInt(trimmed.substring(sep + 1).trim());
        } catch (NumberFormatException e) {
            Console.showMessage("数量必须是整数：" + trimmed.substring(sep + 1));
            return CommandResult.ERROR;
        }
        if (delta == 0) {
            Console.showMessage("数量为 0，无事发生。");
            return CommandResult.ERROR;
        }
        List<OfficerDataAPI> officers = Global.getSector().getPlayerFleet().getFleetData().getOfficersCopy();
        if (officers == null || officers.isEmpty()) {
            Console.showMessage("舰队没有军官。");
            return CommandResult.ERROR;
        }
        int matched = 0;
        for (OfficerDataAPI o : officers) {
            PersonAPI p = o.getPerson();
            if (p == null) continue;
            String nm = name.toLowerCase();
            // A short fragment can match several officers, and each of them gets the same delta.
            if (!p.getName().getFullName().toLowerCase().contains(nm)
                    && !p.getName().getLast().toLowerCase().contains(nm)) continue;
            try {
                // reconcile 前后各读一次有效上限，用于显示差量
                int beforeCap = PoCapManager.effectiveMaxLevel(p);
                PoOfficerData d = PoPersist.getOfficerData(p.getId());
                int purchasesBefore = d.levelsPurchased;
                // 增减提升次数，下限夹到 0
                d.levelsPurchased = Math.max(0, d.levelsPurchased + delta);
                PoCapManager.reconcile(p, d);
                // 仅增加等级上限时 flushXpBank
                if (delta > 0) {
                    PoCapManager.flushXpBank(p);
                }
                int afterCap = PoCapManager.effectiveMaxLevel(p);
                Console.showMessage(p.getName().getFullName() + "：最高等级上限 " + beforeCap + " -> " + afterCap
                        + "（上限提升次数 " + purchasesBefore + " -> " + d.levelsPurchased + "）");
                matched++;
            } catch (Throwable t) {
                Console.showMessage(p.getName().getFullName() + "：调整失败 " + t);
            }
        }
        if (matched == 0) {
            Console.showMessage("没有匹配的军官：" + name);
            return CommandResult.ERROR;
        }
        return CommandResult.SUCCESS;
    }
}
