/*
 * Console command that prints the global points pool and its tax share, then one line for each
 * fleet officer. Each line shows level against the effective level cap, elite skills against the
 * elite cap, point balance, purchased cap increases, and cumulative spend from personal and global
 * sources. Per-officer figures come from PoPersist by person id, and caps come from PoCapManager.
 * Afterwards it scans every persisted officer and AI-core record for NaN or infinite doubles and
 * warns when any are found.
 */
package org.privinix.progressiveofficer.console;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;

import java.util.List;

import org.privinix.progressiveofficer.PoAICoreData;
import org.privinix.progressiveofficer.PoCapManager;
import org.privinix.progressiveofficer.PoConstants;
import org.privinix.progressiveofficer.PoEconomy;
import org.privinix.progressiveofficer.PoOfficerData;
import org.privinix.progressiveofficer.PoPersist;
import org.lazywizard.console.BaseCommand;
import org.lazywizard.console.Console;

/**
 * Show everyone's balance.
 * Also warns about non-finite double fields (NaN/Infinity) in persisted data.
 */
public class PoListPoints implements BaseCommand {
    @Override
    public CommandResult runCommand(String args, CommandContext context) {
        if (!context.isCampaignAccessible()) {
            Console.showMessage("错误：此命令仅能在 生涯 期间使用。");
            return CommandResult.WRONG_CONTEXT;
        }

        CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
        List<OfficerDataAPI> officers = fleet.getFleetData().getOfficersCopy();

        // GLOBAL_POOL_TAX is treated as a fraction, so a value of 0.1 prints as "10%".
        Console.showMessage("全局专精点：" + PoEconomy.fmtDiagPoints(PoPersist.getGlobalPool().points) + "（分成 " + String.format("%.0f", PoConstants.GLOBAL_POOL_TAX * 100.0) + "%）");
        // With no officers only a message is shown; the non-finite scan still runs and the command
        // still returns SUCCESS.
        if (officers == null || officers.isEmpty()) {
            Console.showMessage("舰队没有军官。");
        } else {
            for (OfficerDataAPI od : officers) {
                PersonAPI p = od.getPerson();
                PoOfficerData data = PoPersist.getOfficerData(p.getId());

                // Level and elite count are read live from the officer's stats, while the purchase
                // and spend figures below come from persisted data.
                int level = p.getStats().getLevel();
                int cap = PoCapManager.effectiveMaxLevel(p);
                int elites = PoEconomy.countEliteSkills(od.getPerson().getStats());
                int eCap = PoCapManager.effectiveMaxElite(p);

                // The two spend totals are printed rounded to whole numbers by %.0f.
                Console.showMessage(String.format(
                        "%s Lv%d/上限%d 精英%d/上限%d | 余额 " + PoEconomy.fmtDiagPoints(data.points)
                                + " | 已购上限+%d 精英+%d | 累计支付 个人%.0f 全局%.0f",
                        p.getName().getFullName(), level, cap, elites, eCap,
                        data.levelsPurchased, data.elitePurchases,
                        data.spentFromPersonal, data.spentFromGlobal));
            }
        }

        int bad = countNonFiniteFields();
        if (bad > 0) {
            Console.showMessage("警告：检测到 " + bad
                    + " 个非有限数值（NaN/Infinity），重新读档将自动修复。");
        }
        return CommandResult.SUCCESS;
    }

    /** Counts non-finite (NaN/±Infinity) doubles across all persisted fields. 0 on a healthy save. */
    private static int countNonFiniteFields() {
        // Each non-finite field counts on its own, so one officer record can add up to seven.
        int bad = 0;
        if (!Double.isFinite(PoPersist.getGlobalPool().points)) bad++;
        // The whole persisted map is scanned, including records for people not currently in the
        // fleet; null entries are skipped.
        for (PoOfficerData d : PoPersist.getPersonDataMap().values()) {
            if (d == null) continue;
            if (!Double.isFinite(d.points)) bad++;
            if (!Double.isFinite(d.spentFromPersonal)) bad++;
            if (!Double.isFinite(d.spentFromGlobal)) bad++;
            if (!Double.isFinite(d.sayaRestrictedPoints)) bad++;
            if (!Double.isFinite(d.sayaRestrictedSpent)) bad++;
            if (!Double.isFinite(d.xpBonusPool)) bad++;
            if (!Double.isFinite(d.xpBanked)) bad++;
        }
        // For AI-core records only spentTotal is checked.
        for (PoAICoreData d : PoPersist.getAICoreDataMap().values()) {
            if (d != null && !Double.isFinite(d.spentTotal)) bad++;
        }
        return bad;
    }
}
