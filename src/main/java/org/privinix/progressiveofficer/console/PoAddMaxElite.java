/*
 * Console command that changes elitePurchases for every fleet officer whose name matches, lets
 * PoCapManager.reconcile apply the new count, and prints the effective elite cap before and after.
 * The argument is split at its last space, so the officer name may contain spaces, and the amount
 * must be a nonzero integer. Matching is a case-insensitive substring test on the full or last
 * name, so one argument can hit several officers. Each matched officer is handled on its own, and
 * an error on one is printed without stopping the rest.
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
 * 调整指定军官的「最大精英技能上限」（精英上限提升次数），数量可正可负（负数回收）。
 * <pre>po_addmaxelite 军官名 数量</pre>
 * 只改 elitePurchases，之后 reconcile。
 * 减次数下限夹到 0。
 */
public class PoAddMaxElite implements BaseCommand {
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
        // 取最后一个空格切分，名字可含空格
        String trimmed = args.trim();
        // sep is -1 when the trimmed text has no space, which rejects a lone token. Example:
        // "Alice Smith -2" gives sep=11, name "Alice Smith" and delta -2.
        int sep = trimmed.lastIndexOf(' ');
        if (sep <= 0) {
            Console.showMessage("用法：po_addmaxelite <军官名> <数量>（正数增加，负数回收），例：po_addmaxelite 爱丽丝 2");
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
            // "ali" matches both "Alice Smith" and "Kali Ng", so a short name can adjust more than
            // one officer.
            if (!p.getName().getFullName().toLowerCase().contains(nm)
                    && !p.getName().getLast().toLowerCase().contains(nm)) continue;
            try {
                // reconcile 前后各读一次有效上限，用于显示差量
                int beforeCap = PoCapManager.effectiveMaxElite(p);
                PoOfficerData d = PoPersist.getOfficerData(p.getId());
                int purchasesBefore = d.elitePurchases;
                // 增减提升次数，下限夹到 0
                d.elitePurchases = Math.max(0, d.elitePurchases + delta);
                PoCapManager.reconcile(p, d);
                int afterCap = PoCapManager.effectiveMaxElite(p);
                Console.showMessage(p.getName().getFullName() + "：最大精英技能上限 " + beforeCap + " -> " + afterCap
                        + "（精英上限提升次数 " + purchasesBefore + " -> " + d.elitePurchases + "）");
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
