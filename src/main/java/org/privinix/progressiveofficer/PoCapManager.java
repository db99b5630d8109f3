/*
 * Manages the caps of human (and hybrid) officers in the player fleet. The game's officer level-up
 * plugin reads each person's caps from two person memory keys; reconcile works out this mod's
 * caps from the PoOfficerData ledger and writes them there, unless another mod already owns the
 * key. It also offers the purchases that raise the caps or make a skill elite, the story-point
 * respec, the respec-cleanable skill set and the small level-up and XP helpers used by the UI.
 * Every purchase is charged through PoPersist.trySpend and undone with compensate on failure.
 */
package org.privinix.progressiveofficer;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.characters.SkillSpecAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.OfficerLevelupPluginImpl;
import com.fs.starfarer.api.impl.campaign.ids.MemFlags;
import com.fs.starfarer.api.plugins.OfficerLevelupPlugin;
import com.fs.starfarer.api.util.Misc;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 军官上限管理器。
 * <p>
 * 等级上限 / 精英技能上限写入人物记忆键 {@code $officerMaxLevel} / {@code $officerMaxEliteSkills}，
 * 由原版军官升级插件读取。有效上限 = max(基础上限, 下限) + 已购次数，封顶于上限天花板。
 * </p>
 */
public final class PoCapManager {

    private static final Logger log = Global.getLogger(PoCapManager.class);

    /** 原版升级插件读取的等级上限 / 精英技能上限记忆键。 */
    private static final String KEY_MAX_LEVEL = MemFlags.OFFICER_MAX_LEVEL;
    private static final String KEY_MAX_ELITE = MemFlags.OFFICER_MAX_ELITE_SKILLS;

    /** 升级插件是否遵循上限键（null = 尚未探测）。 */
    private static volatile Boolean pluginHonorsKeysCache;
    /** 缓存的升级插件实例。 */
    private static volatile OfficerLevelupPlugin pluginCache;

    /** 洗点可重置技能集（只读视图）与构建时的设置代次。 */
    private static volatile Set<String> cleanSkills;
    private static volatile int cleanSkillsEpoch = -1;

    private PoCapManager() {
    }

    /** 一次操作的结果：ok 与给玩家看的文案。 */
    public static final class ActionResult {
        public final boolean ok;
        public final String message;

        /**
         * Instances come only from success and fail, so ok always matches the factory that built
         * the result and both fields are final.
         */
        private ActionResult(boolean ok, String message) {
            this.ok = ok;
            this.message = message;
        }

        public static ActionResult success(String message) {
            return new ActionResult(true, message);
        }

        public static ActionResult fail(String message) {
            return new ActionResult(false, message);
        }
    }

    // ========== 升级插件 ==========

    /** 取军官升级插件（会话缓存）；取不到返回 null。 */
    private static OfficerLevelupPlugin plugin() {
        // The cache is read once into a local, so a concurrent resetPluginCheckCache cannot make
        // this call return null after the check. A failed lookup is not cached, so the next call
        // tries again.
        OfficerLevelupPlugin p = pluginCache;
        if (p == null) {
            try {
                p = (OfficerLevelupPlugin) Global.getSettings().getPlugin("officerLevelUp");
                pluginCache = p;
            } catch (Throwable t) {
                return null;
            }
        }
        return p;
    }

    /**
     * 当前升级插件是否遵循 {@code $officerMaxLevel}：用一次性探针人物写入一个不同于默认值的上限，
     * 看插件是否如实返回。结果按会话缓存，只记一次日志。
     */
    public static boolean officerLevelupPluginHonorsKeys() {
        // A cached answer, true or false, is returned until resetPluginCheckCache clears it.
        Boolean cached = pluginHonorsKeysCache;
        if (cached != null) {
            return cached.booleanValue();
        }
        boolean honors = false;
        try {
            OfficerLevelupPlugin plugin = plugin();
            PersonAPI probe = Global.getFactory().createPerson();
            // The probe is a fresh person with no memory keys, so the first call gives the
            // plugin's own default; adding 3 gives a value the plugin can only return by reading
            // the key. Example: default 5 gives sentinel 8; a plugin answering 8 honours the key,
            // one still answering 5 does not.
            int sentinel = plugin.getMaxLevel(probe) + 3;
            probe.getMemoryWithoutUpdate().set(KEY_MAX_LEVEL, sentinel);
            honors = plugin.getMaxLevel(probe) == sentinel;
        } catch (Throwable t) {
            // A null plugin or any error ends here with honors still false, and that false is
            // cached like a real answer until the next reset.
            log.warn("军官专精：升级插件兼容性探测失败，按不兼容处理", t);
        }
        pluginHonorsKeysCache = honors;
        log.info("军官专精：军官升级插件" + (honors ? "遵循" : "不遵循") + "等级上限键");
        return honors;
    }

    /** 清空插件探测缓存（读档时调用），连同沙耶核心独立精英系统的探测缓存。 */
    public static void resetPluginCheckCache() {
        // Both caches are cleared, so the next call fetches the plugin again and reruns the probe.
        pluginHonorsKeysCache = null;
        pluginCache = null;
        PoAICoreManager.resetSayaDetectionCache();
    }

    // ========== 洗点可重置技能 ==========

    /** 重新构建洗点可重置技能集。 */
    public static void loadRespecCleanList() {
        // LinkedHashSet keeps the settings' sorted skill order, then the extra IDs, and drops
        // duplicates between the two.
        Set<String> set = new LinkedHashSet<>();
        try {
            // 常规战斗军官技能：排除天赋项、永久技能与 deprecated / player_only / npc_only 标签；
            // CLEAN_MOD_COMBAT=true 时不看标签，所有战斗技能都可重置。
            for (String id : Global.getSettings().getSortedSkillIds()) {
                // Each skill is read in its own try, so a spec that throws is skipped and the scan
                // goes on.
                try {
                    SkillSpecAPI spec = Global.getSettings().getSkillSpec(id);
                    if (spec == null || !spec.isCombatOfficerSkill()
                            || spec.isAptitudeEffect() || spec.isPermanent()) {
                        continue;
                    }
                    if (!PoConstants.CLEAN_MOD_COMBAT && (spec.hasTag("deprecated")
                            || spec.hasTag("player_only") || spec.hasTag("npc_only"))) {
                        continue;
                    }
                    set.add(id);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable t) {
            log.warn("军官专精：读取技能列表失败", t);
        }
        // 设置追加的技能 ID（逗号分隔）。
        String extra = PoConstants.CLEAN_EXTRA_SKILLS;
        // Extras are added even when the skill scan failed, so the set can then hold only the
        // configured IDs. Blank tokens, as in "a,,b", are skipped.
        if (extra != null && extra.length() > 0) {
            for (String tok : extra.split(",")) {
                if (tok.trim().length() > 0) {
                    set.add(tok.trim());
                }
            }
        }
        cleanSkills = Collections.unmodifiableSet(set);
        // The stored epoch lets respecCleanSkills notice when the settings have changed since this
        // build.
        cleanSkillsEpoch = PoConstants.SETTINGS_EPOCH;
        log.info("军官专精：洗点可重置技能 " + set.size() + " 项");
    }

    /** 洗点可重置技能集（设置变更后自动重建），不为 null。 */
    public static Set<String> respecCleanSkills() {
        // Builds lazily: the first call, or any change of PoConstants.SETTINGS_EPOCH, runs
        // loadRespecCleanList before the set is returned.
        if (cleanSkills == null || cleanSkillsEpoch != PoConstants.SETTINGS_EPOCH) {
            loadRespecCleanList();
        }
        return cleanSkills;
    }

    public static boolean shouldClean(String skillId) {
        // A null ID is never cleanable; any other lookup may first rebuild the set if the settings
        // changed.
        return skillId != null && respecCleanSkills().contains(skillId);
    }

    /** 是否持有体系自带技能（已学、非永久、不可洗点）。只读技能，不建账本，可用于 NPC。 */
    public static boolean hasForeignSkill(PersonAPI p) {
        return holdsForeignSkill(p, null);
    }

    /** 持有不在 whitelist（逗号分隔）中的体系自带技能。 */
    private static boolean holdsForeignSkill(PersonAPI p, String whitelist) {
        if (p == null || p.getStats() == null) {
            return false;
        }
        try {
            // A skill counts as foreign only when it is learned (level 1 or more), not permanent,
            // not in the respec-clean set and not in the whitelist; the first such skill returns
            // true, and any error while reading the skills gives false.
            for (MutableCharacterStatsAPI.SkillLevelAPI sl : p.getStats().getSkillsCopy()) {
                if (sl == null || sl.getSkill() == null || sl.getSkill().isPermanent() || sl.getLevel() < 1f) {
                    continue;
                }
                String id = sl.getSkill().getId();
                if (!shouldClean(id) && !listed(whitelist, id)) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /** 已学的可洗点技能数。 */
    private static int cleanableHeld(MutableCharacterStatsAPI stats) {
        // Counts the opposite group from holdsForeignSkill: learned, non-permanent skills that are
        // in the clean set. It has no try of its own, so errors reach the caller; respec and
        // reconcile both call it inside one.
        int n = 0;
        for (MutableCharacterStatsAPI.SkillLevelAPI sl : stats.getSkillsCopy()) {
            if (sl != null && sl.getSkill() != null && !sl.getSkill().isPermanent()
                    && sl.getLevel() >= 1f && shouldClean(sl.getSkill().getId())) {
                n++;
            }
        }
        return n;
    }

    /** id 是否在逗号分隔的列表中（逐项 trim）。 */
    private static boolean listed(String list, String id) {
        // Matches whole tokens after trim, so "x_core, foo_core" holds foo_core but not foo. A
        // null or empty list, or a null ID, never matches.
        if (list == null || list.length() == 0 || id == null) {
            return false;
        }
        for (String tok : list.split(",")) {
            if (id.equals(tok.trim())) {
                return true;
            }
        }
        return false;
    }

    /** 升到 targetLevel 还欠的技能数：体系自带技能不占升级槽。 */
    public static int pickBudgetOf(int targetLevel, int cleanableHeld) {
        // Example: target level 1 with no cleanable skill held owes 1 pick; with one held it owes
        // 0. Results below 0 are clamped to 0.
        return Math.max(0, targetLevel - cleanableHeld);
    }

    /** 技能层级门槛：5 层技能需军官达到 3 级。 */
    public static boolean tierEligible(int level, int tier) {
        // Example: a tier-5 skill is refused at level 2 and allowed at level 3; tiers below 5 pass
        // at any level.
        return tier < 5 || level >= 3;
    }

    public static String skillDisplayName(String skillId) {
        // Falls back to the raw ID when the spec is missing, throws, or has a blank name; a name
        // that is present is returned trimmed.
        try {
            SkillSpecAPI spec = Global.getSettings().getSkillSpec(skillId);
            if (spec != null && spec.getName() != null && spec.getName().trim().length() > 0) {
                return spec.getName().trim();
            }
        } catch (Throwable ignored) {
        }
        return skillId;
    }

    // ========== 上限 ==========

    /** 原版基础等级上限（不带上限键时插件给出的值，含玩家加成）；失败回退 5。 */
    public static int baseMaxLevel() {
        try {
            // Asks the plugin for the player person's own cap, so any player-side bonus the plugin
            // applies is part of the base. A null plugin, an error or a value of 0 or less falls
            // through to PoConstants.VANILLA_BASE_MAX_LEVEL.
            int v = plugin().getMaxLevel(Global.getSector().getPlayerPerson());
            if (v > 0) {
                return v;
            }
        } catch (Throwable ignored) {
        }
        return PoConstants.VANILLA_BASE_MAX_LEVEL;
    }

    /** 原版基础精英技能上限；失败回退 1。 */
    public static int baseMaxElite() {
        // With no sector loaded the player person is null, and pluginMaxElite then returns the
        // constant fallback.
        return pluginMaxElite(Global.getSector() == null ? null : Global.getSector().getPlayerPerson());
    }

    /** 该人物自身的基础精英上限：未带上限键时问插件，否则取全局基础值。 */
    public static int baseMaxElite(PersonAPI p) {
        try {
            // Once the elite key is on the person, the plugin's answer for that person may reflect
            // the key rather than the base, so the global base is used instead.
            if (p != null && !p.getMemoryWithoutUpdate().contains(KEY_MAX_ELITE)) {
                return pluginMaxElite(p);
            }
        } catch (Throwable ignored) {
        }
        return baseMaxElite();
    }

    private static int pluginMaxElite(PersonAPI p) {
        try {
            OfficerLevelupPlugin plugin = plugin();
            // Only OfficerLevelupPluginImpl is asked through getMaxEliteSkills. Any other plugin,
            // a null person, an error or a negative value gives
            // PoConstants.VANILLA_BASE_MAX_ELITE.
            if (p != null && plugin instanceof OfficerLevelupPluginImpl) {
                int v = ((OfficerLevelupPluginImpl) plugin).getMaxEliteSkills(p);
                if (v >= 0) {
                    return v;
                }
            }
        } catch (Throwable ignored) {
        }
        return PoConstants.VANILLA_BASE_MAX_ELITE;
    }

    public static int effectiveMaxLevel(PersonAPI p) {
        // A null person has no ledger, so only the plugin base is returned, with no floor and no
        // purchases.
        return p == null ? baseMaxLevel() : effLevel(PoPersist.getOfficerData(p.getId()));
    }

    public static int effectiveMaxElite(PersonAPI p) {
        return p == null ? baseMaxElite() : effElite(p, PoPersist.getOfficerData(p.getId()));
    }

    /** 有效等级上限 = max(基础, 下限) + 已购次数，不超过天花板。每次购买恰好 +1。 */
    private static int effLevel(PoOfficerData d) {
        // Example with a ceiling setting of 10: base 5, floorLevel 7 and 2 purchases give
        // max(5,7)=7, then 7+2=9, then min(9,10)=9. A negative purchase count counts as 0.
        int base = Math.max(baseMaxLevel(), d.floorLevel);
        return Math.min(base + Math.max(0, d.levelsPurchased), ceilLevel(base));
    }

    private static int effElite(PersonAPI p, PoOfficerData d) {
        // The elite base also takes initialEliteCap, the cap seen before this mod first wrote the
        // key, so a person who arrived with a higher cap keeps it. Example: plugin base 1, floor
        // 0, initial 2 and 1 purchase give base 2 and a result of 3 unless the ceiling is lower.
        int base = Math.max(baseMaxElite(p), Math.max(d.floorElite, d.initialEliteCap));
        return Math.min(base + Math.max(0, d.elitePurchases), ceilElite(base));
    }

    private static int ceilLevel(int base) {
        // The ceiling is the setting raised to the base, so a person whose base is already above
        // the setting is never capped below that base. Example: setting 10 and base 12 give a
        // ceiling of 12, which leaves no room to buy.
        return Math.max(PoConstants.MAX_LEVEL_CEILING, base);
    }

    private static int ceilElite(int base) {
        return Math.max(PoConstants.MAX_ELITE_CEILING, base);
    }

    /** 等级上限天花板：设置值，但不低于该军官的基础 / 下限。 */
    public static int ceilingLevel(PersonAPI p, PoOfficerData d) {
        // Uses the same base as effLevel, so buyLevel's cur >= ceil test compares like with like;
        // with no ledger the floor counts as 0.
        return ceilLevel(Math.max(baseMaxLevel(), d == null ? 0 : d.floorLevel));
    }

    public static int ceilingElite(PersonAPI p, PoOfficerData d) {
        return ceilElite(Math.max(baseMaxElite(p), d == null ? 0 : Math.max(d.floorElite, d.initialEliteCap)));
    }

    /** 该维度的上限键存在且不是本模组最近一次写入的值 → 由其他 Mod 管理。 */
    public static boolean isNativeLimited(PersonAPI p, boolean elite) {
        return p != null && nativeLimited(p, PoPersist.getOfficerData(p.getId()), elite);
    }

    private static boolean nativeLimited(PersonAPI p, PoOfficerData d, boolean elite) {
        try {
            MemoryAPI mem = p.getMemoryWithoutUpdate();
            String key = elite ? KEY_MAX_ELITE : KEY_MAX_LEVEL;
            // No key means no other writer holds this dimension, so this mod may write it.
            if (mem == null || !mem.contains(key)) {
                return false;
            }
            int written = elite ? d.lastWrittenElite : d.lastWrittenLevel;
            // A lastWritten of 0 means this mod never wrote the key, so a key that exists came
            // from elsewhere. Otherwise a mismatch, such as 8 written here but 12 in memory, means
            // another writer took over. Any error counts as not limited.
            return written == 0 || mem.getInt(key) != written;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 其他 Mod 写入的等级上限。 */
    public static int nativeMaxLevel(PersonAPI p) {
        try {
            // Used when isNativeLimited is true; if reading the key throws, the mod's own
            // effective cap is returned instead.
            return p.getMemoryWithoutUpdate().getInt(KEY_MAX_LEVEL);
        } catch (Throwable t) {
            return effectiveMaxLevel(p);
        }
    }

    public static int nativeMaxElite(PersonAPI p) {
        try {
            return p.getMemoryWithoutUpdate().getInt(KEY_MAX_ELITE);
        } catch (Throwable t) {
            return effectiveMaxElite(p);
        }
    }

    // ========== 锁定 ==========

    /** 等级由所属 Mod 固定（固定系统官，且设置开启保护）。 */
    public static boolean fixedSystemLocked(PersonAPI p) {
        // The flag read here is set by reconcile; with FIXED_SYSTEM_PROTECT off, the flag alone
        // locks nothing.
        return PoConstants.FIXED_SYSTEM_PROTECT && p != null && PoPersist.getOfficerData(p.getId()).fixedSystemOfficer;
    }

    /**
     * 未验证 Mod 军官：持有体系自带技能、设置未开启 Mod 军官修改、且人物 ID 与其体系自带技能
     * 均不在白名单（po_mod_officer_whitelist，逗号分隔）中。
     */
    public static boolean modOfficerModBlocked(PersonAPI p) {
        if (PoConstants.MOD_OFFICER_MOD || p == null) {
            return false;
        }
        String wl = PoConstants.MOD_OFFICER_WHITELIST_EXTRA;
        // The person ID is checked first, so a whitelisted ID unblocks the officer whatever skills
        // they hold; otherwise the same list can also exempt single foreign skills.
        return !listed(wl, p.getId()) && holdsForeignSkill(p, wl);
    }

    // ========== 价格 ==========

    public static int nextLevelCapCost(PoOfficerData d) {
        // The price step is the number of purchases since the last price reset, plus one. Example:
        // 3 purchases with the reset at 2 give step 2, so PoEconomy.levelCost(2). A null ledger,
        // or a reset at or above the count, gives step 1.
        return PoEconomy.levelCost(d == null ? 1 : Math.max(1, d.levelsPurchased - d.levelPriceReset + 1));
    }

    public static int nextEliteCapCost(PoOfficerData d) {
        return PoEconomy.eliteCapCost(d == null ? 1 : Math.max(1, d.elitePurchases - d.eliteCapPriceReset + 1));
    }

    /** 下一次精英化价格：按当前精英数阶梯，自 elitePriceBase 起算。 */
    public static int nextEliteSkillCost(PersonAPI p) {
        if (p == null || p.getStats() == null) {
            return PoEconomy.eliteCost(1);
        }
        PoOfficerData d = PoPersist.getOfficerData(p.getId());
        // The step counts the elite skills held beyond elitePriceBase, plus one: 3 elites with a
        // base of 1 give eliteCost(3). Without stats the first step is charged.
        return PoEconomy.eliteCost(Math.max(1, PoEconomy.countEliteSkills(p.getStats()) - d.elitePriceBase + 1));
    }

    // ========== 购买 ==========

    private static String shortOfPoints(String id, long cost) {
        // Reports the officer's effective balance; how the message ends depends on whether human
        // officers may draw on the global pool.
        return "专精点不足（需要 " + cost + "，当前 " + PoEconomy.fmtPoints(PoPersist.effectiveBalance(id))
                + (PoPersist.getGlobalPool().isHumanSubsidy() ? "）。" : "，未共用全局专精点）。");
    }

    /** 提升等级上限一次。 */
    public static ActionResult buyLevel(PersonAPI p) {
        // Every eligibility check runs before trySpend, so a refusal never charges points. The
        // plugin probe runs only once the key is known to belong to this mod.
        if (!PoEconomy.isValidTarget(p) || PoAICoreManager.isPureAICore(p)) {
            return ActionResult.fail("该目标不是可管理的军官");
        }
        if (Misc.isMercenary(p)) {
            return ActionResult.fail("雇佣军官无法提升上限。");
        }
        if (fixedSystemLocked(p)) {
            return ActionResult.fail("该军官等级由所属 Mod 固定，无法提升。");
        }
        if (modOfficerModBlocked(p)) {
            return ActionResult.fail("未验证的 Mod 军官默认禁止修改上限，可在设置中开启。");
        }
        if (isNativeLimited(p, false)) {
            return ActionResult.fail("该军官的等级上限由其他 Mod 管理，无法修改。");
        }
        if (!officerLevelupPluginHonorsKeys()) {
            return ActionResult.fail("当前军官升级插件不兼容，无法提升等级上限。");
        }
        PoOfficerData d = PoPersist.getOfficerData(p.getId());
        int cur = effLevel(d);
        int ceil = ceilingLevel(p, d);
        if (cur >= ceil) {
            return ActionResult.fail("等级上限已达上限（" + ceil + "）");
        }
        int cost = nextLevelCapCost(d);
        // trySpend returns null when the balance is short, and in that case nothing has been
        // deducted.
        if (PoPersist.trySpend(p.getId(), cost) == null) {
            return ActionResult.fail(shortOfPoints(p.getId(), cost));
        }
        // reconcile 写入新上限键；满级存留经验随即返还。二者均不抛出。
        d.levelsPurchased++;
        reconcile(p, d);
        // reconcile runs first so that the raised key is already in memory when the banked XP is
        // added.
        flushXpBank(p);
        log.info("军官专精：等级上限 " + cur + "→" + effLevel(d) + "（军官=" + p.getNameString() + "，花费 " + cost + "）");
        return ActionResult.success("等级上限提升至 " + effLevel(d) + "（花费 " + cost + " 专精点）");
    }

    /** 提升精英技能上限一次。 */
    public static ActionResult buyEliteCap(PersonAPI p) {
        if (!PoEconomy.isValidTarget(p) || PoAICoreManager.isPureAICore(p)) {
            return ActionResult.fail("该目标不是可管理的军官");
        }
        if (Misc.isMercenary(p)) {
            return ActionResult.fail("雇佣军官无法提升上限。");
        }
        if (modOfficerModBlocked(p)) {
            return ActionResult.fail("未验证的 Mod 军官默认禁止修改上限，可在设置中开启。");
        }
        if (isNativeLimited(p, true)) {
            return ActionResult.fail("该军官的精英上限由其他 Mod 管理，无法修改。");
        }
        // Same ledger bounds as buyLevel, applied to elite skills; reconcile writes the new elite
        // key at once. There is no plugin probe on this path.
        PoOfficerData d = PoPersist.getOfficerData(p.getId());
        int cur = effElite(p, d);
        int ceil = ceilingElite(p, d);
        if (cur >= ceil) {
            return ActionResult.fail("精英技能上限已达上限（" + ceil + "）");
        }
        int cost = nextEliteCapCost(d);
        if (PoPersist.trySpend(p.getId(), cost) == null) {
            return ActionResult.fail(shortOfPoints(p.getId(), cost));
        }
        d.elitePurchases++;
        reconcile(p, d);
        log.info("军官专精：精英上限 " + cur + "→" + effElite(p, d) + "（军官=" + p.getNameString() + "，花费 " + cost + "）");
        return ActionResult.success("精英技能上限提升至 " + effElite(p, d) + "（花费 " + cost + " 专精点）");
    }

    /** 用专精点把一个已学会（等级 1）的技能提升为精英。价格随精英数阶梯上涨，不计购买次数。 */
    public static ActionResult buyElite(PersonAPI p, String skillId) {
        if (!PoEconomy.isValidTarget(p) || PoAICoreManager.isPureAICore(p)) {
            return ActionResult.fail("该目标不是可管理的军官");
        }
        if (Misc.isMercenary(p)) {
            return ActionResult.fail("雇佣军官无法使用专精功能");
        }
        if (isNativeLimited(p, true)) {
            return ActionResult.fail("该军官的精英上限由其他 Mod 管理，无法升级精英技能");
        }
        if (skillId == null || skillId.isEmpty()) {
            return ActionResult.fail("未指定要升级的技能");
        }
        MutableCharacterStatsAPI stats = p.getStats();
        // A level below 1 is treated as not learned, and a level of 2 or more as already elite.
        float cur = stats.getSkillLevel(skillId);
        SkillSpecAPI spec = null;
        try {
            spec = Global.getSettings().getSkillSpec(skillId);
        } catch (Throwable ignored) {
        }
        if (spec == null || cur < 1f) {
            return ActionResult.fail("尚未学会该技能");
        }
        if (cur >= 2f) {
            return ActionResult.fail("该技能已经是精英");
        }
        if (!spec.isCombatOfficerSkill() || !spec.isElite()) {
            return ActionResult.fail("该技能没有精英效果，无法升级");
        }
        int maxElite = effectiveMaxElite(p);
        // Example: 2 elites held with a cap of 2 give 3 > 2, which is refused before any charge.
        if (PoEconomy.countEliteSkills(stats) + 1 > maxElite) {
            return ActionResult.fail("已达精英技能上限（" + maxElite + "），请先提升精英上限。");
        }
        int cost = nextEliteSkillCost(p);
        // The SpendResult is kept so compensate can return exactly what this spend took.
        PoPersist.SpendResult spent = PoPersist.trySpend(p.getId(), cost);
        if (spent == null) {
            return ActionResult.fail(shortOfPoints(p.getId(), cost));
        }
        // Refresh is held off during the change, the earlier flag is restored in finally, and one
        // refresh then applies the effects; if setSkillLevel or the refresh throws, the outer
        // catch refunds the points.
        boolean prevSkip = stats.isSkipRefresh();
        try {
            stats.setSkipRefresh(true);
            try {
                stats.setSkillLevel(skillId, 2f); // 等级 2 即为精英
            } finally {
                stats.setSkipRefresh(prevSkip);
                stats.refreshCharacterStatsEffects();
            }
        } catch (Throwable t) {
            PoPersist.compensate(p.getId(), spent);
            log.error("军官专精：精英化失败，已退款", t);
            return ActionResult.fail("精英化失败，已退还 " + cost + " 专精点");
        }
        updateShip(p);
        log.info("军官专精：精英化 " + skillId + "（军官=" + p.getNameString() + "，花费 " + cost + "，精英 "
                + PoEconomy.countEliteSkills(stats) + "/" + maxElite + "）");
        return ActionResult.success("已升级精英技能：" + skillDisplayName(skillId) + "（花费 " + cost + " 专精点）");
    }

    /** 所在舰船重算属性；失败忽略。 */
    private static void updateShip(PersonAPI p) {
        try {
            // Finds the ship the person captains through PoAICoreManager.memberOf; with no ship
            // found, nothing is recalculated.
            FleetMemberAPI m = PoAICoreManager.memberOf(p);
            if (m != null) {
                m.updateStats();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 洗点（消耗 1 故事点）：清除所有可洗点技能，等级回到 1 并补 1 项技能，经验保留
     * RESPEC_XP_REFUND_FRACTION；按 respecRefund 返还已花专精点并清零上限购买次数，
     * 随后锁定洗点直至再次在战斗中获得专精点。从不返回 null。
     */
    public static ActionResult respec(PersonAPI p) {
        if (!PoEconomy.isValidTarget(p) || PoAICoreManager.isPureAICore(p)) {
            return ActionResult.fail("该目标不是可洗点的军官");
        }
        // The story point is only checked here and is taken at the end, after the whole reset has
        // succeeded, so a failed respec costs no story point.
        if (fixedSystemLocked(p)) {
            return ActionResult.fail("该军官等级由所属 Mod 固定，无法洗点。");
        }
        if (modOfficerModBlocked(p)) {
            return ActionResult.fail("未验证的 Mod 军官默认禁止洗点，可在设置中开启。");
        }
        PoOfficerData d = PoPersist.getOfficerData(p.getId());
        if (d.respecLocked) {
            return ActionResult.fail("上次洗点后尚未在战斗中获取专精点，暂无法再次洗点。");
        }
        MutableCharacterStatsAPI ps = Global.getSector().getPlayerStats();
        if (ps == null || ps.getStoryPoints() < 1) {
            return ActionResult.fail("故事点不足（需要 1 故事点）");
        }
        MutableCharacterStatsAPI st = p.getStats();
        // The old level is kept before setLevel(1) so that the log and the message can show the
        // drop.
        int oldLevel = st.getLevel();
        int cleared = 0;
        double refund;
        try {
            boolean prevSkip = st.isSkipRefresh();
            st.setSkipRefresh(true);
            try {
                for (MutableCharacterStatsAPI.SkillLevelAPI sl : st.getSkillsCopy()) {
                    // Only learned, non-permanent skills in the clean set are reset to 0; foreign
                    // and permanent skills survive the respec.
                    if (sl == null || sl.getSkill() == null || sl.getSkill().isPermanent()
                            || sl.getLevel() <= 0f || !shouldClean(sl.getSkill().getId())) {
                        continue;
                    }
                    st.setSkillLevel(sl.getSkill().getId(), 0f);
                    cleared++;
                }
                st.setLevel(1);
                double frac = PoConstants.RESPEC_XP_REFUND_FRACTION;
                // A non-finite fraction becomes 0, and other values are clamped to the range 0 to
                // 1. Example: 10000 XP at 0.5 keeps 5000; at 1.5 it keeps all 10000.
                frac = Double.isFinite(frac) ? Math.max(0d, Math.min(1d, frac)) : 0d;
                st.setXP((long) Math.floor(st.getXP() * frac));
                // 1 级也占 1 个技能槽：按升级插件的候选补 1 项；失败忽略。
                try {
                    // With no cleanable skill left after clearing, pickBudgetOf(1, 0) is 1, so one
                    // skill is added: the first candidate not already learned, with the rest
                    // ignored.
                    if (pickBudgetOf(1, cleanableHeld(st)) > 0) {
                        List<String> pick = plugin().pickLevelupSkills(p, new Random());
                        for (String sid : pick) {
                            if (sid != null && st.getSkillLevel(sid) < 1f) {
                                st.increaseSkill(sid);
                                break;
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            } finally {
                st.setSkipRefresh(prevSkip);
                st.refreshCharacterStatsEffects();
            }
            // The refund is worked out only after the skill changes have gone through.
            refund = PoPersist.respecRefund(d);
            // 购买次数已清零：价格基准不得高于当前计数。
            d.levelPriceReset = Math.min(d.levelPriceReset, d.levelsPurchased);
            d.eliteCapPriceReset = Math.min(d.eliteCapPriceReset, d.elitePurchases);
            // Elites kept through the respec, which are the permanent or foreign ones, still
            // count, so the elite price base is held at or below what remains.
            d.elitePriceBase = Math.min(d.elitePriceBase, PoEconomy.countEliteSkills(st));
            d.respecLocked = true;
            // reconcile rewrites both keys from the reduced purchase counts; the floors it keeps
            // still cover any level or elites the officer has left.
            reconcile(p, d);
            OfficerDataAPI od = findOfficerData(p);
            if (od != null) {
                // With the officer back at level 1, the fleet entry is asked for new skill picks;
                // a person outside the player fleet skips this step.
                od.makeSkillPicks(new Random());
            }
        } catch (Throwable t) {
            log.error("军官专精：洗点失败", t);
            return ActionResult.fail("洗点失败，请查看日志");
        }
        // ps was checked non-null above; the point and the ship update come only after the try has
        // succeeded.
        ps.addStoryPoints(-1);
        updateShip(p);
        log.info("军官专精：洗点（军官=" + p.getNameString() + "，清除 " + cleared + " 项技能，等级 " + oldLevel
                + "→1，返还 " + (long) refund + "）");
        return ActionResult.success("洗点完成：清除 " + cleared + " 项技能，等级 " + oldLevel + "→1，返还 "
                + PoEconomy.fmtPoints(refund) + " 专精点（消耗 1 故事点）");
    }

    // ========== 对账 ==========

    /**
     * 把账本同步到游戏：维护下限、识别固定系统官，并在未被其他 Mod 接管的维度写入上限键。
     * 幂等；绝不抛出。
     */
    public static void reconcile(PersonAPI p, PoOfficerData d) {
        try {
            // Invalid targets and pure AI cores are left alone. Every step sits in one try, so an
            // error stops the remaining steps with only a warning, and ledger changes made before
            // it stay.
            if (d == null || !PoEconomy.isValidTarget(p) || PoAICoreManager.isPureAICore(p)) {
                return;
            }
            MutableCharacterStatsAPI st = p.getStats();
            int level = st.getLevel();
            int elites = PoEconomy.countEliteSkills(st);
            // v1.7.6 一次性修剪：旧版按当前等级抬高的下限，收回到不需已购次数解释的部分。
            if (!d.floorTrimmedV176) {
                // Runs once per ledger: the floor is cut to the larger of the base and the level
                // minus purchases, then flagged so later calls skip it. Example: floor 9, base 5,
                // level 8 and 2 purchases give min(9, 6) = 6.
                d.floorLevel = Math.min(d.floorLevel, Math.max(baseMaxLevel(), level - d.levelsPurchased));
                d.floorTrimmedV176 = true;
            }
            // 下限：上限永不低于军官已有的等级 / 精英数。
            d.floorLevel = Math.max(d.floorLevel, level - Math.max(0, d.levelsPurchased));
            d.floorElite = Math.max(d.floorElite, elites - Math.max(0, d.elitePurchases));
            // 初见快照：本模组尚未写过精英键时的原始精英上限。
            if (d.initialEliteCap <= 0 && d.lastWrittenElite == 0) {
                d.initialEliteCap = baseMaxElite(p);
            }
            // 固定系统官：持有体系自带技能且没有任何可洗点技能。开启保护时只处理一次：若已购过等级上限，
            // 经 PoPersist.respecRefund 按 RESPEC_REFUND_FRACTION（默认 80%）退还全部已花费专精点（按个人 / 全局花费比例
            // 分别退回个人余额与全局池），并清零花费记录与等级 / 精英上限的购买次数。
            if (!d.fixedSystemOfficer && hasForeignSkill(p) && cleanableHeld(st) == 0) {
                d.fixedSystemOfficer = true;
                log.info("军官专精：识别为固定系统官（军官=" + p.getNameString() + "）");
            }
            // fixedRefundDone makes this run at most once. With purchase counts cleared by the
            // refund, the floors are raised to the current level and elite count so that the caps
            // still cover what the officer has.
            if (d.fixedSystemOfficer && PoConstants.FIXED_SYSTEM_PROTECT && !d.fixedRefundDone) {
                if (d.levelsPurchased > 0) {
                    double r = PoPersist.respecRefund(d);
                    log.info("军官专精：固定系统官返还 " + (long) r + " 专精点（军官=" + p.getNameString() + "）");
                    d.floorLevel = Math.max(d.floorLevel, level);
                    d.floorElite = Math.max(d.floorElite, elites);
                }
                d.fixedRefundDone = true;
            }
            MemoryAPI mem = p.getMemoryWithoutUpdate();
            // A dimension is written only while this mod still holds it. Storing lastWritten lets
            // the next nativeLimited call tell this mod's value from a foreign one, and repeat
            // calls with unchanged data write the same values.
            if (!nativeLimited(p, d, false)) {
                int v = effLevel(d);
                mem.set(KEY_MAX_LEVEL, v);
                d.lastWrittenLevel = v;
            }
            if (!nativeLimited(p, d, true)) {
                int v = effElite(p, d);
                mem.set(KEY_MAX_ELITE, v);
                d.lastWrittenElite = v;
            }
        } catch (Throwable t) {
            log.warn("军官专精：军官上限对账失败", t);
        }
    }

    // ========== 升级辅助 ==========

    /** 玩家舰队军官列表中该人物的 OfficerDataAPI（引用优先，其次 id）；不在舰队返回 null。 */
    public static OfficerDataAPI findOfficerData(PersonAPI p) {
        try {
            // A match by reference returns at once. A match by ID is kept only as a fallback, and
            // only the first one, for the case where the fleet holds a different PersonAPI with
            // the same ID.
            CampaignFleetAPI fleet = Global.getSector() == null ? null : Global.getSector().getPlayerFleet();
            if (p == null || fleet == null || fleet.getFleetData() == null) {
                return null;
            }
            OfficerDataAPI byId = null;
            for (OfficerDataAPI od : fleet.getFleetData().getOfficersCopy()) {
                if (od == null || od.getPerson() == null) {
                    continue;
                }
                if (od.getPerson() == p) {
                    return od;
                }
                if (byId == null && p.getId() != null && p.getId().equals(od.getPerson().getId())) {
                    byId = od;
                }
            }
            return byId;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 能否现在升一级：在舰队中、未达上限（其他 Mod 管理时取其上限）、经验足够。 */
    public static boolean canLevelUpNow(PersonAPI p) {
        try {
            if (findOfficerData(p) == null) {
                return false;
            }
            int level = p.getStats().getLevel();
            // When another mod holds the cap, its key value is used. Example: level 6 with a cap
            // of 8 needs the XP for level 7. A missing plugin throws here and gives false.
            int cap = isNativeLimited(p, false) ? nativeMaxLevel(p) : effectiveMaxLevel(p);
            return level < cap && p.getStats().getXP() >= plugin().getXPForLevel(level + 1);
        } catch (Throwable t) {
            return false;
        }
    }

    // ========== 经验账本 ==========

    /** 镜像（底层 bonusXp）变化后，账本跟随镜像。 */
    public static void syncPoolToMirror(PoOfficerData d, long mirror) {
        if (d == null) {
            return;
        }
        // A mirror of zero or less clears the pool; the ledger takes the mirror's value, not the
        // other way round.
        d.xpBonusPool = mirror > 0L ? (double) mirror : 0d;
    }

    /** 指导附赠经验：附赠量 = 升到等级上限尚缺的经验，计入附赠池账本并刷新镜像。异常上抛以便回滚。 */
    public static void addMentorBonusXP(PersonAPI p) {
        MutableCharacterStatsAPI st = p.getStats();
        int cap = isNativeLimited(p, false) ? nativeMaxLevel(p) : effectiveMaxLevel(p);
        // Example: 10000 XP needed for the cap level with 6000 held gives a bonus of 4000; at or
        // past the cap nothing is added. A missing plugin throws, and the error reaches the
        // caller.
        long bonus = plugin().getXPForLevel(cap) - st.getXP();
        if (bonus <= 0L) {
            return;
        }
        PoOfficerData d = PoPersist.getOfficerData(p.getId());
        // A stored pool that is non-finite or not positive counts as 0 before the bonus is added;
        // the bonus XP is then set to the floored pool total, not only to the new amount.
        double pool = (Double.isFinite(d.xpBonusPool) && d.xpBonusPool > 0d ? d.xpBonusPool : 0d) + bonus;
        if (!Double.isFinite(pool)) {
            return;
        }
        st.setBonusXp((long) Math.floor(pool));
        d.xpBonusPool = pool;
        log.info("军官专精：指导附赠经验 +" + bonus + "（军官=" + p.getNameString() + "，附赠池 " + (long) pool + "）");
    }

    /** 返还满级时存留的经验（提升等级上限后调用）。 */
    public static void flushXpBank(PersonAPI p) {
        try {
            if (p == null || p.getStats() == null) {
                return;
            }
            PoOfficerData d = PoPersist.getOfficerData(p.getId());
            // Example: 1234.7 banked adds 1234 XP and the bank is then set to 0, so the fraction
            // is dropped. NaN or a bank of 0 or less does nothing.
            long xp = Double.isFinite(d.xpBanked) && d.xpBanked > 0d ? (long) Math.floor(d.xpBanked) : 0L;
            if (xp <= 0L) {
                return;
            }
            p.getStats().addXP(xp);
            d.xpBanked = 0d;
            log.info("军官专精：返还满级存留经验 " + xp + "（军官=" + p.getNameString() + "）");
        } catch (Throwable t) {
            log.warn("军官专精：返还满级存留经验失败", t);
        }
    }
}
