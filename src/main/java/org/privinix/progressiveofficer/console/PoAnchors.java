/*
 * Diagnostic command that prints the mod-enabled flag, the game version and a snapshot of the
 * PoConstants settings. It then probes three things in turn and prints OK or FAIL for each:
 * whether a core UI class loads by name, what ui.PoAnchors.verify() returns, and
 * PoReflect.isReady(). Last, it prints the base caps. Unlike the other commands, it does not
 * require the mod to be enabled, so it still runs when the mod is off. Inside a campaign it always
 * returns SUCCESS, and failures appear only as message text.
 */
package org.privinix.progressiveofficer.console;

import com.fs.starfarer.api.Global;

import org.privinix.progressiveofficer.PoCapManager;
import org.privinix.progressiveofficer.PoConstants;
import org.privinix.progressiveofficer.PoModPlugin;
import org.privinix.progressiveofficer.ui.PoReflect;
import org.lazywizard.console.BaseCommand;
import org.lazywizard.console.Console;

/**
 * 锚点/反射自检诊断：检查 MOD 依赖的原版类、编译期绑定和反射桥在当前游戏版本下是否可用，
 * 并输出当前设置与基础上限。
 */
public class PoAnchors implements BaseCommand {
    @Override
    public CommandResult runCommand(String args, CommandContext context) {
        if (!context.isCampaignAccessible()) {
            Console.showMessage("错误：此命令仅能在 生涯 期间使用。");
            return CommandResult.WRONG_CONTEXT;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("MOD启用=").append(PoModPlugin.isEnabled());
        sb.append(" | 游戏版本=").append(Global.getSettings().getGameVersion());
        // 设置快照
        sb.append(" | 设置: 倍率x").append(PoConstants.GAIN_MULT)
          .append(" 精英").append(PoConstants.ELITE_BASE_COST).append("x").append(PoConstants.ELITE_GROWTH_MULT)
          .append(" 等级").append(PoConstants.LEVEL_BASE_COST).append("x").append(PoConstants.LEVEL_GROWTH_MULT)
          .append(" 上限").append(PoConstants.MAX_LEVEL_CEILING).append("级/")
             .append(PoConstants.MAX_ELITE_CEILING).append("精英")
          .append(" 指导").append(Double.isFinite(PoConstants.MENTOR_COST)
                  ? String.valueOf((int) Math.round(PoConstants.MENTOR_COST)) : String.valueOf(PoConstants.MENTOR_COST));
        // In the snapshot, MENTOR_COST is rounded to an int only when finite. Otherwise its raw
        // text is printed, because Math.round turns NaN into 0 and the int cast turns Infinity
        // into -1, which would hide the bad value.
        Console.showMessage(sb.toString());
        // 设置中出现非有限值（NaN/∞）时警告
        if (!Double.isFinite(PoConstants.GAIN_MULT) || !Double.isFinite(PoConstants.ELITE_BASE_COST)
                || !Double.isFinite(PoConstants.ELITE_GROWTH_MULT) || !Double.isFinite(PoConstants.LEVEL_BASE_COST)
                || !Double.isFinite(PoConstants.LEVEL_GROWTH_MULT) || !Double.isFinite(PoConstants.MENTOR_COST)
                || !Double.isFinite(PoConstants.GLOBAL_POOL_TAX) || !Double.isFinite(PoConstants.FLOOR_POOL_PER_DP)
                || !Double.isFinite(PoConstants.RESPEC_REFUND_FRACTION)) {
            // This check also covers GLOBAL_POOL_TAX, FLOOR_POOL_PER_DP and
            // RESPEC_REFUND_FRACTION, which the snapshot does not print. The warning can therefore
            // appear while every printed value looks finite.
            Console.showMessage("警告：检测到非有限设置参数（NaN/Infinity），请检查 LunaLib 设置。");
        }
        // 锚点 1：CaptainPickerDialog 类能否加载
        try {
            // The load is caught as Throwable because linkage failures such as
            // NoClassDefFoundError or ExceptionInInitializerError are Errors, not Exceptions.
            Class.forName("com.fs.starfarer.coreui.CaptainPickerDialog");
            Console.showMessage("锚点 CaptainPickerDialog：OK");
        } catch (Throwable t) {
            Console.showMessage("锚点 CaptainPickerDialog：FAIL（" + t + "）");
        }
        // 锚点 2：编译期绑定的方法形态；verify() 返回 null 表示正常
        String verifyErr;
        // Any throw from verify becomes FAIL text, so the PoReflect and base-cap lines are still
        // printed.
        try { verifyErr = org.privinix.progressiveofficer.ui.PoAnchors.verify(); } catch (Throwable t) { verifyErr = "verify 调用抛出 " + t; }
        Console.showMessage("锚点 编译期绑定(U/CaptainPickerDialog)：" + (verifyErr == null ? "OK" : "FAIL（" + verifyErr + "）"));
        // 反射桥
        Console.showMessage("反射桥 PoReflect：" + (PoReflect.isReady() ? "OK" : "FAIL"));
        // 基础上限
        sb.setLength(0);
        sb.append("经济参数：基础上限 ").append(probeBaseLevel())
          .append("级/").append(probeBaseElite()).append("精英");
        Console.showMessage(sb.toString());
        return CommandResult.SUCCESS;
    }

    /**
     * Private helper that only delegates to PoCapManager.baseMaxLevel(). The elite helper below
     * does the same with baseMaxElite().
     */
    private static int probeBaseLevel() {
        return PoCapManager.baseMaxLevel();
    }

    private static int probeBaseElite() {
        return PoCapManager.baseMaxElite();
    }
}
