/*
 * Console command that reads one signed number from the argument text and adds it to the global
 * specialization-point pool through PoPersist.addGlobalPoints. It then prints the applied change
 * and the new pool total that the call returns. Campaign access is checked before the mod-enabled
 * flag, so a call made outside a campaign reports wrong context even when the mod is disabled.
 */
package org.privinix.progressiveofficer.console;

import org.privinix.progressiveofficer.PoEconomy;
import org.privinix.progressiveofficer.PoModPlugin;
import org.privinix.progressiveofficer.PoPersist;
import org.lazywizard.console.BaseCommand;
import org.lazywizard.console.Console;

/**
 * 向全局专精点池加入专精点；数量可为负。
 * <pre>po_addglobal 数量</pre>
 */
public class PoAddGlobal implements BaseCommand {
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
        double amount;
        try {
            // parseDouble accepts "-5", "2.5" or "1e3". An empty argument or trailing words such
            // as "5 x" throw and end in BAD_SYNTAX.
            amount = Double.parseDouble(args.trim());
        } catch (Exception e) {
            Console.showMessage("用法：po_addglobal <数量>（数量可为负）");
            return CommandResult.BAD_SYNTAX;
        }
        // 与 po_addpoints 一致：拒绝 NaN/Infinity，负数允许
        if (!Double.isFinite(amount)) {
            Console.showMessage("错误：数量必须为有限数值（不能为 NaN 或 Infinity）。");
            return CommandResult.BAD_SYNTAX;
        }
        double total = PoPersist.addGlobalPoints(amount);
        // "%+.0f" shows the delta rounded half-up with a sign, so 2.5 prints "+3" even though the
        // full 2.5 was added.
        Console.showMessage("全局专精点 " + String.format("%+.0f", amount)
                + "（当前 " + PoEconomy.fmtDiagPoints(total) + "）");
        return CommandResult.SUCCESS;
    }
}
