/*
 * Console command that adds a signed point amount to the balance of each valid fleet officer
 * through PoPersist.addPointsDirect and prints the new balance. The first token is the amount. Any
 * remaining text is an optional name filter that may contain spaces. When at least one officer
 * matched, every officer in the fleet list is then passed to PoCapManager.reconcile.
 */
package org.privinix.progressiveofficer.console;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;

import java.util.List;

import org.privinix.progressiveofficer.PoCapManager;
import org.privinix.progressiveofficer.PoEconomy;
import org.privinix.progressiveofficer.PoModPlugin;
import org.privinix.progressiveofficer.PoPersist;
import org.lazywizard.console.BaseCommand;
import org.lazywizard.console.Console;

/**
 * 调试命令：给军官批量加（或扣）专精点。
 * <pre>po_addpoints 数量 [军官名]</pre>
 * 数量可为负；省略军官名则对全舰队所有有效军官生效。
 * <p>
 * 不校验 amount>0（负数 = 扣分），但拒绝 NaN/∞。
 */
public class PoAddPoints implements BaseCommand {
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
        // With a limit of 2, "50 Alice Smith" splits into ["50", "Alice Smith"] and "50" into
        // ["50"]. An empty argument gives [""], which parseDouble rejects.
        String[] parts = args.trim().split("\\s+", 2);
        double amount;
        try {
            amount = Double.parseDouble(parts[0]);
        } catch (Exception e) {
            Console.showMessage("用法：po_addpoints <数量> [军官姓名]（数量可为负）");
            return CommandResult.BAD_SYNTAX;
        }
        // 允许负数（扣分），但拒绝 NaN/∞
        if (!Double.isFinite(amount)) {
            Console.showMessage("错误：数量必须为有限数值（不能为 NaN 或 Infinity）。");
            return CommandResult.BAD_SYNTAX;
        }
        String targetName = parts.length > 1 ? parts[1] : null;
        List<OfficerDataAPI> officers = Global.getSector().getPlayerFleet().getFleetData().getOfficersCopy();
        if (officers == null || officers.isEmpty()) {
            Console.showMessage("舰队没有军官。");
            return CommandResult.ERROR;
        }
        int matched = 0;
        for (OfficerDataAPI o : officers) {
            PersonAPI p = o.getPerson();
            // Officers rejected by isValidTarget are never credited, so they are not counted
            // toward matched either.
            if (!PoEconomy.isValidTarget(p)) continue;
            if (targetName != null
                    && !p.getName().getFullName().toLowerCase().contains(targetName.toLowerCase())
                    && !p.getName().getLast().toLowerCase().contains(targetName.toLowerCase())) continue;
            // The returned total is the officer's balance after the change, and it is what the
            // message shows.
            double total = PoPersist.addPointsDirect(p.getId(), amount);
            matched++;
            Console.showMessage(p.getName().getFullName() + " 专精点 "
                    + String.format("%+.0f", amount) + "（当前余额 "
                    + PoEconomy.fmtDiagPoints(total) + "）");
        }
        // Returning here skips the reconcile pass, so nothing is reconciled when no officer
        // matched.
        if (matched == 0) {
            Console.showMessage("没有匹配的军官：" + (targetName == null ? "(全部)" : targetName));
            return CommandResult.ERROR;
        }
        // 加点后对全舰队军官显式 reconcile 一次
        for (OfficerDataAPI o : officers) {
            PersonAPI p = o.getPerson();
            PoCapManager.reconcile(p, PoPersist.getOfficerData(p.getId()));
        }
        return CommandResult.SUCCESS;
    }
}
