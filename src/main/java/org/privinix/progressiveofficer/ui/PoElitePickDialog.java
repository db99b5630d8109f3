/*
 * Opens the elite-skill picker for an officer in two variants: a regular-officer path and an
 * automated "Saya-trained" core path, which differ only in how they check the target and work out
 * balance, cap and price. Both paths first call close(), then fill the shared static state
 * (person, skill lists, balance, cost, elite counts), then pass copies of it to a PoElitePickHost.
 * Only one host exists at a time. A generation counter lets a stale host's close callback see that
 * it no longer owns the state.
 */
package org.privinix.progressiveofficer.ui;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.FleetDataAPI;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.characters.SkillSpecAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.campaign.fleet.CampaignFleet;
import com.fs.starfarer.rpg.OfficerData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.privinix.progressiveofficer.PoAICoreManager;
import org.privinix.progressiveofficer.PoCapManager;
import org.privinix.progressiveofficer.PoEconomy;
import org.privinix.progressiveofficer.PoOfficerData;
import org.privinix.progressiveofficer.PoPersist;

/**
 * 精英技能选择弹窗，通过 {@link PoElitePickHost} 宿主展示。
 */
public final class PoElitePickDialog {

    private static final Logger log = Global.getLogger(PoElitePickDialog.class);

    /**
     * Caps how many skills collectCombatSkills gathers; skills past this point in sorted order are
     * dropped.
     */
    private static final int MAX_SKILLS = 28;

    // 文本条目尺寸（当前未使用）。
    private static final float ENTRY_W = 240f;
    private static final float ENTRY_H = 26f;

    private PoElitePickDialog() {}

    /**
     * State shared by both entry points. Only the latest open call's values are live.
     */
    private static PersonAPI person;
    private static Runnable onRowChange;
    private static Object host;
    private static int hostGeneration;

    private static final List<String> skillIds = new ArrayList<String>();
    private static final Set<String> eliteIds = new HashSet<String>();
    /**
     * Already floored, so the picker works in whole points.
     */
    private static double balance;
    private static long cost;
    private static int curElite;
    private static int allowed;

    /**
     * True from a successful showHost until close() or the current host's onClose runs.
     */
    public static boolean isOpen() {
        return host != null;
    }

    /** 普通 PO 精英学习入口。纯 AI 核心不走此入口。 */
    public static void open(PersonAPI p, Runnable onRowChangeCb) {
        // Dismissing any previous host first bumps the generation, so an earlier dialog cannot
        // clear the state set below.
        close();
        if (p == null || !PoEconomy.isValidTarget(p)) return;
        if (PoAICoreManager.isPureAICore(p)) return;
        if (Misc.isMercenary(p)) {
            PoHostDialogs.message(PoCapManager.ActionResult.fail("\u96c7\u4f63\u519b\u5b98\u65e0\u6cd5\u4f7f\u7528\u4e13\u7cbe\u529f\u80fd"));
            return;
        }
        // 精英上限由其他 Mod 管理的军官不接管。
        if (PoCapManager.isNativeLimited(p, true)) {
            PoHostDialogs.message(PoCapManager.ActionResult.fail("\u8be5\u519b\u5b98\u7684\u7cbe\u82f1\u4e0a\u9650\u7531\u5176\u4ed6 Mod \u7ba1\u7406\uff0c\u65e0\u6cd5\u5347\u7ea7\u7cbe\u82f1\u6280\u80fd"));
            return;
        }

        UIPanelAPI cui = PoReflect.getCoreUI();
        if (cui == null) return;

        person = p;
        onRowChange = onRowChangeCb;
        skillIds.clear();
        eliteIds.clear();

        // 整数 UI：balance 下取整。
        balance = Math.floor(PoPersist.effectiveBalance(p.getId()));
        MutableCharacterStatsAPI stats = p.getStats();
        curElite = stats == null ? 0 : PoEconomy.countEliteSkills(stats);
        allowed = PoCapManager.effectiveMaxElite(p);
        // 价格按 elitePriceBase 计算：当前精英数 - 基准 + 1（至少为 1）。
        PoOfficerData rec = PoPersist.getOfficerData(p.getId());
        int elitePriceBase = rec == null ? 0 : rec.elitePriceBase;
        // Example: curElite 3 and elitePriceBase 2 price the next elite at eliteCost(2). curElite
        // 0 with base 2 gives max(1, -1) = 1, so the tier never drops below 1. The result is
        // rounded up to a whole long.
        cost = (long) Math.ceil(PoEconomy.eliteCost(Math.max(1, curElite - elitePriceBase + 1)));

        collectCombatSkills(stats);
        showHost(cui, p, findOfficerData(p), elitePriceBase, false, onRowChangeCb);
    }

    /**
     * 赛亚训练核心升级专精入口。复用精英选择 UI，但上限/价格全部改走 {@link PoAICoreManager}，
     * 余额取全局点数池。
     */
    public static void openForSayaCore(PersonAPI p, OfficerDataAPI od, Runnable onRowChangeCb) {
        close();
        // Besides being a Saya-trained core, the person needs stats and a non-fighter automated
        // fleet member. Otherwise nothing opens and no message is shown.
        if (p == null || !PoAICoreManager.isSayaTrainedCore(p) || p.getStats() == null) return;
        FleetMemberAPI member = PoAICoreManager.memberOf(p);
        if (member == null || member.isFighterWing() || !Misc.isAutomated(member)) return;

        UIPanelAPI cui = PoReflect.getCoreUI();
        if (cui == null) return;

        person = p;
        onRowChange = onRowChangeCb;
        skillIds.clear();
        eliteIds.clear();

        // This path spends from the global point pool instead of the officer's own balance.
        balance = Math.floor(PoPersist.getGlobalPool().points);
        MutableCharacterStatsAPI stats = p.getStats();
        curElite = PoEconomy.countEliteSkills(stats);
        allowed = PoAICoreManager.sayaCoreMaxElite(p);
        // 赛亚核心专精有独立的价格基线。
        int elitePriceBase = PoAICoreManager.sayaCoreElitePriceBase(p);
        cost = PoAICoreManager.nextSayaCoreEliteCost(p);

        collectCombatSkills(stats);
        // Unlike the regular path, an empty skill list here abandons the dialog and clears the
        // state already set.
        if (skillIds.isEmpty()) {
            clearState();
            return;
        }
        showHost(cui, p, od instanceof OfficerData ? (OfficerData) od : null,
                elitePriceBase, true, onRowChangeCb);
    }

    /**
     * 收集已学的、可精英化的战斗军官技能（按游戏排序，最多 MAX_SKILLS 个）；
     * 等级 >= 2 的记为已精英。
     */
    private static void collectCombatSkills(MutableCharacterStatsAPI stats) {
        // 预读已学技能的当前等级。
        Map<String, Float> skillLevel = new HashMap<String, Float>();
        if (stats != null) {
            // Levels are read first so the sorted-settings loop below can look each skill up by
            // id.
            for (MutableCharacterStatsAPI.SkillLevelAPI sl : stats.getSkillsCopy()) {
                if (sl.getSkill() == null) continue;
                float lvl = sl.getLevel();
                if (lvl > 0f) skillLevel.put(sl.getSkill().getId(), lvl);
            }
        }

        // Iterating the game's sorted id list fixes the order of entries, whatever order stats
        // returns them in.
        for (String skillId : Global.getSettings().getSortedSkillIds()) {
            // 仅处理已学的技能。
            Float lvl = skillLevel.get(skillId);
            if (lvl == null) continue;
            try {
                // 只保留可精英化的战斗军官技能。
                SkillSpecAPI spec = Global.getSettings().getSkillSpec(skillId);
                if (spec == null || !spec.isCombatOfficerSkill() || !spec.isElite()) continue;
            } catch (Throwable ignore) { continue; }
            skillIds.add(skillId);
            // Level 2 or more counts as already elite; level 1 is offered for upgrading.
            if (lvl >= 2f) eliteIds.add(skillId);
            if (skillIds.size() >= MAX_SKILLS) break;
        }
    }

    /**
     * 以宿主模式（PoElitePickHost）展示弹窗。构建失败时记日志并清理状态。
     */
    private static void showHost(UIPanelAPI cui, PersonAPI p, OfficerData od, int elitePriceBase,
                                 boolean sayaCore, Runnable onRowChangeCb) {
        try {
            CampaignFleet pf = (CampaignFleet) Global.getSector().getPlayerFleet();
            // Example: host A gets gen 1. Reopening calls close (counter 2) and then showHost
            // (counter 3), so A's later onClose sees 1 != 3 and leaves host B's state alone.
            final int gen = ++hostGeneration;
            Runnable onClose = new Runnable() {
                @Override public void run() {
                    // 世代闸门：旧宿主的 onClose 不得清理新宿主的状态。
                    if (gen != hostGeneration) return;
                    host = null;
                    clearState();
                }
            };
            // The host receives copies of the skill collections, so clearState emptying the static
            // ones does not change an open dialog.
            PoElitePickHost h = new PoElitePickHost(cui, p, pf, od,
                    new ArrayList<String>(skillIds), new HashSet<String>(eliteIds),
                    curElite, allowed, balance, elitePriceBase, sayaCore, onRowChangeCb, onClose);
            host = h;
            h.show(0.3f, 0.2f);
        } catch (Throwable t) {
            log.error("\u519b\u5b98\u4e13\u7cbe\uff1a\u7cbe\u82f1\u5f39\u7a97\u6784\u5efa\u5931\u8d25", t);
            // On any construction or show failure the state is cleared, so isOpen reports false.
            host = null;
            clearState();
        }
    }

    /**
     * 在玩家舰队军官中按 getPerson()==p 查找 OfficerData。找不到或实现不是
     * rpg.OfficerData 时返回 null。
     */
    static OfficerData findOfficerData(PersonAPI p) {
        try {
            if (Global.getSector() == null || Global.getSector().getPlayerFleet() == null) return null;
            FleetDataAPI fd = Global.getSector().getPlayerFleet().getFleetData();
            if (fd == null) return null;
            for (OfficerDataAPI o : fd.getOfficersCopy()) {
                // Matching is by reference, not by id, and only the first matching officer is
                // considered.
                if (o == null || o.getPerson() != p) continue;
                if (o instanceof OfficerData) return (OfficerData) o;
                // 实现不是 rpg.OfficerData：记一行诊断日志。
                log.info("\u519b\u5b98\u4e13\u7cbe\uff1aOfficerData \u5b9e\u73b0\u4e3a "
                        + o.getClass().getName() + "\uff08\u975e rpg.OfficerData\uff09\uff0c\u7cbe\u82f1\u6761\u76ee\u964d\u7ea7\u6587\u672c\u94ae\u6a21\u5f0f");
                return null;
            }
            return null;
        } catch (Throwable t) {
            log.error("OfficerData \u67e5\u627e\u5931\u8d25\uff0c\u964d\u7ea7\u6587\u672c\u5f39\u7a97", t);
            return null;
        }
    }

    public static void close() {
        // Bumping the generation before dismissing means the dismissed host's onClose is ignored
        // if it fires; the state is cleared here directly instead.
        hostGeneration++;
        PoHostDialogs.dismiss(host);
        host = null;
        clearState();
    }

    /**
     * Leaves balance, cost, curElite and allowed as they were; each open call overwrites them
     * before use.
     */
    private static void clearState() {
        person = null;
        onRowChange = null;
        skillIds.clear();
        eliteIds.clear();
    }
}
