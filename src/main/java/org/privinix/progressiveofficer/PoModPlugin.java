/*
 * Disables the mod unless the game version exactly matches a supported one, then loads settings
 * and overrides the officer XP curve at application start. A static enabled flag records whether
 * that check passed, and every game load does nothing while it is false. Each game load reapplies
 * the curve and loads saved per-officer data and respec lists. It then reconciles every
 * player-fleet officer against that data and registers listeners and transient scripts. Scripts
 * are removed by class before being added, so repeated loads leave one instance of each. A LunaLib
 * listener repeats the settings reload, curve override and reconciliation whenever this mod's
 * settings change.
 */
package org.privinix.progressiveofficer;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.OfficerDataAPI;

import java.util.List;

import lunalib.lunaSettings.LunaSettings;
import lunalib.lunaSettings.LunaSettingsListener;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.privinix.progressiveofficer.campaign.PoEnemyScalingManager;
import org.privinix.progressiveofficer.campaign.PoEngagementListener;
import org.privinix.progressiveofficer.ui.PoOfficerPanelScript;

/**
 * 军官专精主入口。
 * onApplicationLoad：版本护栏 + 读取设置 + 覆写 XPCurve
 * onGameLoad：重挂 XP 曲线 + 加载存档数据 + 对账在队军官上限 + 注册监听器与脚本
 * beforeGameSave：（预留）
 */
public class PoModPlugin extends BaseModPlugin {

    private static final Logger log = Global.getLogger(PoModPlugin.class);

    // 支持的游戏版本（完整版本号匹配）
    private static final String[] SUPPORTED_GAME_VERSIONS = {"0.98a-RC8"};

    /**
     * Starts false and becomes true only at the end of onApplicationLoad, after the version check
     * passes.
     */
    private static boolean enabled = false;

    public static boolean isEnabled() { return enabled; }

    @Override
    public void onApplicationLoad() throws Exception {
        // 版本护栏：版本号不匹配则自动禁用
        String gameVer;
        try {
            // Any failure reading the version disables the mod instead of assuming compatibility.
            gameVer = Global.getSettings().getGameVersion();
        } catch (Throwable t) {
            log.log(Level.ERROR, "军官专精：无法读取游戏版本，功能禁用", t);
            enabled = false;
            return;
        }

        boolean supported = false;
        for (String v : SUPPORTED_GAME_VERSIONS) {
            // The comparison is exact string equality, so any other suffix or build counts as
            // unsupported.
            if (v.equals(gameVer)) { supported = true; break; }
        }
        if (!supported) {
            log.log(Level.ERROR, "军官专精：游戏版本 " + gameVer
                    + " 不在支持列表（" + String.join(", ", SUPPORTED_GAME_VERSIONS) + "），本MOD自动禁用以避免不兼容");
            enabled = false;
            return;
        }

        // 读取 LunaLib 设置
        try {
            // If loadFromLuna throws, the relay below is never registered, so later setting
            // changes are not picked up during this session.
            PoConstants.loadFromLuna();
            // 注册 LunaLib 设置监听器（失败时使用默认值）
            LunaLibSettingsRelay.register();
        } catch (Throwable t) {
            log.log(Level.WARN, "军官专精：LunaLib 设置读取失败，使用默认值", t);
        }

        // 覆写军官升级曲线
        try {
            PoXPCurve.apply();
        } catch (Throwable t) {
            log.log(Level.WARN, "军官专精：经验曲线覆写失败，保持原版曲线", t);
        }

        // Reached even when the settings or curve steps failed, because those steps only log
        // warnings.
        enabled = true;
        log.log(Level.INFO, "军官专精：初始化完成（游戏版本 " + gameVer + "）");
    }

    @Override
    public void onGameLoad(boolean newGame) {
        if (!enabled) return;

        // 重挂经验曲线
        try { PoXPCurve.apply(); } catch (Throwable t) {
            log.log(Level.WARN, "军官专精：经验曲线覆写失败", t);
        }

        // 加载存档自定义数据
        PoPersist.loadData();

        // 加载注销重置清单 + 重置插件缓存
        PoCapManager.loadRespecCleanList();
        // The respec list and plugin cache are reset before reconciliation so it sees state from
        // this save rather than a previous one.
        PoCapManager.resetPluginCheckCache();

        PoCapManager.officerLevelupPluginHonorsKeys();

        // 对账在队军官上限
        try {
            // Runs after PoPersist.loadData so getOfficerData reads this save's records. Officers
            // with a null entry or null person are skipped. The whole loop shares one try, so one
            // throwing officer stops reconciliation of the rest for this load.
            List<OfficerDataAPI> officers = Global.getSector().getPlayerFleet()
                    .getFleetData().getOfficersCopy();
            if (officers != null) {
                for (OfficerDataAPI od : officers) {
                    if (od != null && od.getPerson() != null) {
                        PoCapManager.reconcile(od.getPerson(),
                                PoPersist.getOfficerData(od.getPerson().getId()));
                    }
                }
            }
        } catch (Throwable t) {
            log.log(Level.ERROR, "军官专精：军官上限对账失败", t);
        }

        // 注册结算监听器
        try { PoEngagementListener.register(); } catch (Throwable t) {
            log.log(Level.ERROR, "军官专精：结算监听注册失败", t);
        }
        // 注册敌方军官平衡监听器
        try { PoEnemyScalingManager.register(); } catch (Throwable t) {
            log.log(Level.ERROR, "军官专精：敌方军官平衡监听注册失败", t);
        }

        // 注册指导经验观察器，并移除旧的重复注册
        try {
            // Session state is cleared before the new watcher is added, and the old instances are
            // removed first so a reload never runs two watchers.
            PoXpBonusWatcher.resetSessionState();
            Global.getSector().removeScriptsOfClass(PoXpBonusWatcher.class);
            Global.getSector().addTransientScript(new PoXpBonusWatcher());
        } catch (Throwable t) {
            log.log(Level.ERROR, "军官专精：指导经验观察器注册失败", t);
        }

        // AI 核心消失检测
        try {
            // One sweep runs immediately on load, then the transient SweepScript keeps checking
            // afterwards.
            PoAICoreManager.sweepVanished();   // 存档刚加载，立刻扫一次
            Global.getSector().removeScriptsOfClass(PoAICoreManager.SweepScript.class);
            Global.getSector().addTransientScript(new PoAICoreManager.SweepScript());
        } catch (Throwable t) {
            log.log(Level.ERROR, "军官专精：AI 核心消失检测注册失败", t);
        }

        // UI 脚本
        try {
            Global.getSector().removeScriptsOfClass(PoOfficerPanelScript.class);
            Global.getSector().addTransientScript(new PoOfficerPanelScript());
        } catch (Throwable t) {
            log.log(Level.ERROR, "军官专精：UI 脚本注册失败", t);
        }
    }

    @Override
    public void beforeGameSave() {
        // 预留
    }

    /** 内部类包装 LunaLib 监听器注册 */
    private static class LunaLibSettingsRelay {
        static void register() {
            LunaSettings.addSettingsListener(new LunaSettingsListener() {
                @Override
                public void settingsChanged(String modID) {
                    // Only change events carrying this mod's ID trigger a reload, and other mods'
                    // changes are ignored.
                    if (PoConstants.MOD_ID.equals(modID)) {
                        PoConstants.loadFromLuna();
                        // Invalidated after loadFromLuna so the scaling manager recomputes from
                        // the new values.
                        PoEnemyScalingManager.invalidateCache();
                        // 设置改动后重挂经验曲线
                        try { PoXPCurve.apply(); } catch (Throwable t) {
                            log.log(Level.WARN, "军官专精：经验曲线覆写失败", t);
                        }
                        // 重新对账在队军官上限
                        try {
                            // Settings can change with no game loaded, so the sector and fleet are
                            // null-checked before reconciling.
                            if (Global.getSector() != null && Global.getSector().getPlayerFleet() != null) {
                                for (OfficerDataAPI od : Global.getSector()
                                        .getPlayerFleet().getFleetData().getOfficersCopy()) {
                                    if (od != null && od.getPerson() != null) {
                                        // Each officer is wrapped separately here, unlike in
                                        // onGameLoad, so one failing officer does not stop the
                                        // others.
                                        try {
                                            PoCapManager.reconcile(od.getPerson(),
                                                    PoPersist.getOfficerData(od.getPerson().getId()));
                                        } catch (Throwable t) {
                                            log.log(Level.ERROR, "军官专精：军官上限对账失败", t);
                                        }
                                    }
                                }
                            }
                        } catch (Throwable ignored) {}
                    }
                }
            });
        }
    }
}
