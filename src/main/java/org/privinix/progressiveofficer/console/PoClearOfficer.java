/*
 * Console command that calls PoCapManager.respec for each officer in the player fleet and prints
 * the message of the returned ActionResult next to the officer's name. An optional argument limits
 * this to officers whose full or last name contains it, ignoring case. Without an argument, every
 * officer is respecced.
 */
package org.privinix.progressiveofficer.console;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;

import java.util.List;

import org.privinix.progressiveofficer.PoCapManager;
import org.privinix.progressiveofficer.PoModPlugin;
import org.lazywizard.console.BaseCommand;
import org.lazywizard.console.Console;

/**
 * 对匹配的军官执行 respec，并显示每名军官的结果。
 * <pre>po_clearofficer [姓名]</pre>
 * 省略姓名则作用于全舰队。
 */
public class PoClearOfficer implements BaseCommand {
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
        // An argument that is blank or only whitespace means no filter, so the whole fleet is
        // respecced.
        String filter = args.trim().isEmpty() ? null : args.trim();
        List<OfficerDataAPI> officers = Global.getSector().getPlayerFleet().getFleetData().getOfficersCopy();
        if (officers == null || officers.isEmpty()) {
            Console.showMessage("舰队没有军官。");
            return CommandResult.ERROR;
        }
        int matched = 0;
        for (OfficerDataAPI o : officers) {
            PersonAPI p = o.getPerson();
            if (filter != null
                    && !p.getName().getFullName().toLowerCase().contains(filter.toLowerCase())
                    && !p.getName().getLast().toLowerCase().contains(filter.toLowerCase())) continue;
            PoCapManager.ActionResult r = PoCapManager.respec(p);
            // matched counts every officer that respec was called on, whatever r reports. SUCCESS
            // therefore means only that at least one name matched, and per-officer failures show
            // up only in r.message.
            matched++;
            Console.showMessage(p.getName().getFullName() + "：" + r.message);
        }
        if (matched == 0) {
            Console.showMessage("没有匹配的军官：" + (filter == null ? "(全部)" : filter));
            return CommandResult.ERROR;
        }
        return CommandResult.SUCCESS;
    }
}
