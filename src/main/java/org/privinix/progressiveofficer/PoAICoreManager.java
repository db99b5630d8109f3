/*
 * Manages AI-core captains in the player fleet. It first sorts each captain into one of three
 * kinds: an officer-pool person, a standalone core, or a built-in ship AI. It then lets the player
 * buy levels, reset the level price, fully integrate or de-integrate a core, and buy elite skills
 * for the saya_core variant. Every purchase is gated by the classification helpers and memberOf
 * before PoPersist spends global points. Spending is recorded in the PoAICoreData map keyed by
 * person id, and that map is the shared state later read for refunds. SweepScript calls
 * sweepVanished on a timer; it scans the sector for those ids and refunds a record once its person
 * is missing on consecutive scans. The optional saya_core training class is looked up reflectively
 * and cached for the session.
 */
package org.privinix.progressiveofficer;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.FleetDataAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.econ.SubmarketAPI;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.characters.SkillSpecAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.plugins.OfficerLevelupPlugin;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.rpg.Person;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.privinix.progressiveofficer.ui.PoReflect;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AI 核心管理器。
 * <p>
 * 提供 AI 核心可学习技能池、等级上限提升、完全集成 / 解除集成，以及已销毁 AI 核心的花费退还。
 * </p>
 */
public final class PoAICoreManager {

    /**
     * Shared by the purchase, integration and sweep paths; every successful action and every
     * swallowed failure that matters is logged here.
     */
    private static final Logger log = Global.getLogger(PoAICoreManager.class);

    /** 连续多次巡检未发现 AI 才判定销毁（防误判）。 */
    private static final int MISSED_SCANS_LIMIT = 2;

    /** 沙耶核心的核心 ID。 */
    public static final String SAYA_CORE_ID = "saya_core";
    /** 沙耶核心独立精英系统的启用开关类（开关缺失则回退为普通核心） */
    private static final String SAYA_CORE_TRAINING_CLASS = "data.scripts.saya.SayaCoreTraining";
    /** 持久数据中记录沙耶核心已达精英的训练技能的键。 */
    private static final String SAYA_CORE_ELITE_SKILLS_KEY = "saya_core_elite_skills";

    /** 沙耶核心独立精英系统的训练技能。 */
    private static final String[] SAYA_CORE_TRAINING_SKILLS = {
            "saya_song", "saya_unnamable", "helmsmanship", "impact_mitigation", "damage_control",
            "field_modulation", "point_defense", "target_analysis", "systems_expertise",
            "missile_specialization", "gunnery_implants", "energy_weapon_mastery", "ordnance_expert",
            "polarized_armor", "ranged_specialization", "shield_modulation", "phase_mastery", "reliability_engineering"
    };

    /**
     * Three states. Null means the training class has not been resolved conclusively yet. TRUE
     * means sayaTrainingClassCache holds the loaded class. FALSE means a script class loader
     * existed but the class was not found, so saya_core is treated as an ordinary core.
     */
    private static volatile Boolean sayaTrainingActiveCache;
    /**
     * Written before sayaTrainingActiveCache in loadSayaCoreTrainingClass, and both fields are
     * volatile. A reader that sees TRUE therefore also sees the class stored here.
     */
    private static volatile Class<?> sayaTrainingClassCache;

    /**
     * All members are static, so the class is never instantiated.
     */
    private PoAICoreManager() {
    }

    /**
     * 判断该军官是否在玩家舰队的军官列表中（而非仅作为舰船舰长存在）。
     * 直接遍历 {@code playerFleet.getFleetData().getOfficersCopy()}，按引用或 id 匹配目标。
     * 取不到或解析异常一律判为“不在军官列表”，绝不抛异常。
     */
    public static boolean isInFleetOfficersPool(PersonAPI person) {
        // A null person is answered with false instead of an exception, so the classification
        // helpers can be chained without their own null checks.
        if (person == null) {
            return false;
        }
        // Any failure while reading the sector, fleet or officer list counts as "not in the pool",
        // which makes isPureAICore treat the person as a standalone core.
        try {
            CampaignFleetAPI playerFleet =
                    Global.getSector() == null ? null : Global.getSector().getPlayerFleet();
            if (playerFleet == null || playerFleet.getFleetData() == null) {
                return false;
            }
            // The id is a fallback for when the pool holds a different PersonAPI object for the
            // same officer.
            String personId = person.getId();
            for (OfficerDataAPI officer : playerFleet.getFleetData().getOfficersCopy()) {
                if (officer == null || officer.getPerson() == null) {
                    continue;
                }
                // 引用比较 + id 二次确认
                if (officer.getPerson() == person) {
                    return true;
                }
                // Only a non-null id can match, so two persons that both lack an id are never
                // considered the same officer.
                if (personId != null && personId.equals(officer.getPerson().getId())) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 判断是否为 AI 核心且位于舰队军官列表中。
     */
    public static boolean isHybridFleetOfficer(PersonAPI person) {
        // Among AI cores, this is the exact complement of isPureAICore: a core is either in the
        // officer pool (hybrid) or not (pure).
        return person != null && person.isAICore() && isInFleetOfficersPool(person);
    }

    /**
     * 判断是否为“独立 AI 核心”：AI 核心且不在舰队军官列表中。
     */
    public static boolean isPureAICore(PersonAPI person) {
        // No ship is required here. A core that captains nothing still counts as pure, so the
        // action methods check memberOf separately before spending anything.
        return person != null
                && person.isAICore()
                && !isInFleetOfficersPool(person);
    }

    /**
     * 判断是否为舰船内置 AI 军官：非玩家、非默认人格、不在军官列表、作为玩家舰队舰船（非战机联队）的舰长，
     * 且不是「无人舰上的 AI 核心」。异常路径返回 false。
     */
    public static boolean isBuiltinShipOfficer(PersonAPI person) {
        // The player and default placeholder captains are never built-in AIs, whatever ship they
        // sit on.
        if (person == null || person.isPlayer() || person.isDefault()) {
            return false;
        }
        // 军官列表中的人格不按内置 AI 结算
        if (isInFleetOfficersPool(person)) {
            return false;
        }
        // memberOf matches the captain by reference only, so the person must be the very object
        // installed on a player-fleet ship.
        FleetMemberAPI member = memberOf(person);
        // member == null：不在玩家舰队舰船上；isFighterWing()：战机联队
        if (member == null || member.isFighterWing()) {
            return false;
        }
        // 无人舰上的 AI 核心走集成路径，其余均视为内置 AI
        return !person.isAICore() || !Misc.isAutomated(member);
    }

    /**
     * 是否为可被本模组统一等级/技能管理的「AI 管理者」目标：
     * <ul>
     *   <li>独立 AI 核心</li>
     *   <li>舰船内置 AI 军官（{@link #isBuiltinShipOfficer}）</li>
     * </ul>
     */
    public static boolean isManagedShipAI(PersonAPI person) {
        // The two cases partly overlap. A pure core captaining a crewed (non-automated) ship also
        // passes isBuiltinShipOfficer, and the action methods then route it as built-in.
        if (person == null || person.isPlayer() || person.isDefault()) {
            return false;
        }
        return isPureAICore(person) || isBuiltinShipOfficer(person);
    }

    /**
     * 是否可对独立 AI 核心执行【完全集成】：须安装在无人舰上且尚未完全集成。
     */
    public static boolean canIntegrate(PersonAPI person) {
        // The built-in check rejects a core sitting on a crewed ship; only cores on automated
        // hulls go through integration.
        if (person == null || !isPureAICore(person) || isBuiltinShipOfficer(person)) {
            return false; // 只接受独立核心
        }
        FleetMemberAPI m = memberOf(person);
        // Misc.isUnremovable serves as the "fully integrated" flag throughout this class, so
        // integration is offered only while it is still false.
        return m != null && !m.isFighterWing() && Misc.isAutomated(m) && !Misc.isUnremovable(person);
    }

    /**
     * 是否可对独立 AI 核心执行【解除集成】：仅白名单核心且已完全集成。
     */
    public static boolean canDeintegrate(PersonAPI person) {
        if (person == null || !isPureAICore(person) || isBuiltinShipOfficer(person)) {
            return false; // 内置 AI 不可解除集成
        }
        FleetMemberAPI m = memberOf(person);
        // These are the same ship conditions as canIntegrate with the flag reversed, plus the
        // whitelist check in isStandardCore on the core id.
        return m != null
                && !m.isFighterWing()
                && Misc.isAutomated(m)
                && Misc.isUnremovable(person)
                && isStandardCore(person.getAICoreId());
    }

    /**
     * 一条「AI 管理者」目标的条目。
     */
    public static final class ShipboardAIEntry {
        /**
         * The ship this person captained when collectFleetManagedAIs ran; it is not refreshed if
         * the captain moves later.
         */
        public final FleetMemberAPI member;
        public final PersonAPI person;
        /**
         * Snapshot of isBuiltinShipOfficer taken during enumeration.
         */
        public final boolean builtin;   // 内置 AI（vs 独立核心）
        /**
         * Built-in AIs need no integration, so this is forced true for them; for cores it mirrors
         * Misc.isUnremovable at collection time.
         */
        public final boolean integrated;// 已完全集成（内置恒真）

        /**
         * Snapshot of isSayaTrainedCore. It can go stale if the detection cache is reset and the
         * training class disappears.
         */
        public final boolean sayaTrained; // 走独立精英系统的沙耶核心

        public ShipboardAIEntry(FleetMemberAPI member, PersonAPI person,
                                boolean builtin, boolean integrated, boolean sayaTrained) {
            this.member = member;
            this.person = person;
            this.builtin = builtin;
            this.integrated = integrated;
            this.sayaTrained = sayaTrained;
        }
    }

    /**
     * 枚举玩家舰队中所有「AI 管理者」目标（独立 AI 核心 + 内置 AI），按 PersonAPI 身份与人格 ID 去重。
     * 单项异常跳过，整体异常返回已收集的部分。
     */
    public static List<ShipboardAIEntry> collectFleetManagedAIs() {
        // Returned as-is on any early exit or exception, so callers always get a list and never
        // null.
        List<ShipboardAIEntry> out = new ArrayList<>();
        try {
            CampaignFleetAPI fleet = Global.getSector() == null ? null : Global.getSector().getPlayerFleet();
            if (fleet == null || fleet.getFleetData() == null) {
                return out;
            }
            // 同时按 PersonAPI 身份集合与人格 ID 双重去重
            Set<PersonAPI> seenPersons = Collections.newSetFromMap(new IdentityHashMap<>());
            // Second dedupe layer: two distinct PersonAPI objects sharing an id are listed once,
            // and the first ship in member-list order wins.
            Set<String> seenIds = new HashSet<>();
            for (FleetMemberAPI fm : fleet.getFleetData().getMembersListCopy()) {
                if (fm == null || fm.isFighterWing()) {
                    continue;
                }
                PersonAPI p = fm.getCaptain();
                // Whether the entry is later kept or not, the person is already in seenPersons at
                // this point. A captain seen on a second ship therefore never produces a second
                // entry.
                if (!isManagedShipAI(p) || !seenPersons.add(p)) {
                    // 非 AI 管理者，或同一 PersonAPI 已出现过 → 跳过
                    continue;
                }
                String id = p.getId();
                if (id != null && !seenIds.add(id)) {
                    // 同一 ID 已加入过 → 跳过
                    continue;
                }
                boolean builtin = isBuiltinShipOfficer(p);
                // For a core, integrated status is read from the unremovable flag; built-ins
                // short-circuit to true.
                boolean integrated = builtin || Misc.isUnremovable(p);
                boolean sayaTrained = isSayaTrainedCore(p);
                out.add(new ShipboardAIEntry(fm, p, builtin, integrated, sayaTrained));
            }
        } catch (Throwable t) {
            // A failure stops the enumeration, but entries already added are still returned.
            log.warn("军官专精：枚举舰载 AI 军官异常", t);
        }
        return out;
    }

    /** 重置沙耶核心独立精英系统的启用检测缓存。 */
    static void resetSayaDetectionCache() {
        // Clearing the flag makes the next loadSayaCoreTrainingClass probe the class loaders again
        // instead of answering from the cache.
        sayaTrainingActiveCache = null;
        sayaTrainingClassCache = null;
    }

    /**
     * 解析沙耶核心独立精英系统的开关类，找不到则返回 null。
     * <p>结果按会话缓存；若类加载器尚不可用且未找到类，则不缓存以便之后重试。</p>
     */
    private static Class<?> loadSayaCoreTrainingClass() {
        // Fast path: once a conclusive result is cached, no class lookup is repeated.
        Boolean cached = sayaTrainingActiveCache;
        if (cached != null) {
            return cached.booleanValue() ? sayaTrainingClassCache : null;
        }
        Class<?> found = null;
        // Becomes true as soon as the script class loader exists, even if the lookup through it
        // then throws. "Class not found" therefore becomes a cached FALSE.
        boolean classpathAvailable = false;
        // 第一次尝试：优先使用游戏提供的脚本类加载器
        try {
            ClassLoader scriptCl = Global.getSettings().getScriptClassLoader();
            if (scriptCl != null) {
                classpathAvailable = true;
                // The false argument loads the class without running its static initializer; the
                // class is only needed as a handle for reflective calls.
                found = Class.forName(SAYA_CORE_TRAINING_CLASS, false, scriptCl);
            }
        } catch (Throwable ignored) {
            // 忽略，继续尝试备用加载器（见下）
        }
        // 第二次尝试（兜底）：使用模组自身的类加载器
        if (found == null) {
            try {
                // Fallback through this class's own loader, tried whenever the first attempt
                // produced nothing.
                found = Class.forName(SAYA_CORE_TRAINING_CLASS, false, PoAICoreManager.class.getClassLoader());
            } catch (Throwable ignored) {
                // 开关类缺失 → 沙耶核心回退为普通白名单核心
            }
        }
        // 仅在类路径可用或已找到类时将探测结果写入会话缓存：
        // - 找到类 → 锁定为启用；
        // - 类路径可用但未找到类 → 锁定为未启用。
        // 否则结果不缓存，使后续调用有机会重试。
        if (classpathAvailable || found != null) {
            // The class is stored before the flag so a concurrent reader that sees TRUE never
            // reads a stale null class.
            sayaTrainingClassCache = found;
            sayaTrainingActiveCache = found != null;
        }
        // When nothing was cached (no script loader and no class found), the same probe runs again
        // on the next call.
        return found;
    }

    /** 是否为沙耶核心（aiCoreId 精确匹配）。 */
    public static boolean isSayaCore(PersonAPI person) {
        // Exact, case-sensitive comparison against SAYA_CORE_ID; non-core persons are rejected
        // even if they carry that id string.
        return person != null && person.isAICore() && SAYA_CORE_ID.equals(person.getAICoreId());
    }

    /** 沙耶核心独立精英系统当前是否启用（开关类可加载）。 */
    public static boolean isSayaCoreTrainingActive() {
        // After the first conclusive probe this answers from the cache, so it is cheap enough to
        // call on every check.
        return loadSayaCoreTrainingClass() != null;
    }

    /**
     * 是否为走独立精英系统的沙耶核心：沙耶核心 + 独立精英系统启用。
     */
    public static boolean isSayaTrainedCore(PersonAPI person) {
        // Both conditions must hold; without the training class a saya_core goes through the
        // normal level and integration paths.
        return isSayaCore(person) && isSayaCoreTrainingActive();
    }

    /** 是否为沙耶核心独立精英系统的训练技能。 */
    public static boolean isSayaCoreTrainingSkill(String skillId) {
        // A null id is never a training skill, which lets callers pass getSkill().getId() without
        // a check.
        if (skillId == null) {
            return false;
        }
        // Linear scan over the fixed array of 18 ids; the order matters only for readability.
        for (int i = 0; i < SAYA_CORE_TRAINING_SKILLS.length; i++) {
            if (SAYA_CORE_TRAINING_SKILLS[i].equals(skillId)) {
                return true;
            }
        }
        return false;
    }

    /** 沙耶核心独立精英系统：该人格已达精英（等级 ≥ 2）的训练技能数。 */
    public static int countSayaCoreTrainedElites(PersonAPI person) {
        // A person without stats has no elites to count, so 0 is returned instead of failing.
        if (person == null || person.getStats() == null) {
            return 0;
        }
        int count = 0;
        for (MutableCharacterStatsAPI.SkillLevelAPI s : person.getStats().getSkillsCopy()) {
            // Level 2 is treated as elite throughout this class, which is the level
            // buySayaCoreElite writes. Example: saya_song at 2, helmsmanship at 1 and an unlisted
            // skill at 2 give a count of 1.
            if (s != null && s.getLevel() >= 2f && s.getSkill() != null && isSayaCoreTrainingSkill(s.getSkill().getId())) {
                count++;
            }
        }
        return count;
    }

    /**
     * 可升级为精英的技能数：已学（等级 ≥ 1）但尚未精英（等级 &lt; 2）、且带精英效果的战斗军官技能。
     */
    public static int countSayaCoreUpgradableSkills(PersonAPI person) {
        // Unlike the elite counter above, this is not limited to training skills; any combat
        // officer skill with an elite effect counts.
        if (person == null || person.getStats() == null) {
            return 0;
        }
        int total = 0;
        for (MutableCharacterStatsAPI.SkillLevelAPI s : person.getStats().getSkillsCopy()) {
            try {
                if (s == null || s.getSkill() == null) {
                    continue;
                }
                float level = s.getLevel();
                // Keeps only the half-open window [1, 2): learned but not yet elite. Unlearned (0)
                // and already-elite (2) skills are skipped.
                if (level < 1f || level >= 2f) {
                    continue;
                }
                SkillSpecAPI skill = s.getSkill();
                // Both flags are required because buySayaCoreElite rejects a skill that lacks
                // either one. The count therefore matches what the player could actually upgrade.
                if (skill.isCombatOfficerSkill() && skill.isElite()) {
                    total++;
                }
            } catch (Throwable ignored) {
                // 跳过异常条目
            }
        }
        return total;
    }

    /**
     * 沙耶核心专属的精英技能上限。
     */
    public static int sayaCoreMaxElite(PersonAPI person) {
        // 上限 = max(训练技能数, 基础上限, 已学且带精英效果的战斗技能数)，
        // 使上限始终不小于已学技能数。该上限仅门控升级，不清除既有精英。
        int learned = 0;
        // Counts every learned (level ≥ 1) combat skill with an elite effect, elite or not. This
        // keeps the cap from ever falling below the number of such skills the core holds.
        if (person != null && person.getStats() != null) {
            for (MutableCharacterStatsAPI.SkillLevelAPI s : person.getStats().getSkillsCopy()) {
                try {
                    if (s == null || s.getSkill() == null) {
                        continue;
                    }
                    if (s.getLevel() < 1f) {
                        continue;
                    }
                    SkillSpecAPI spec = s.getSkill();
                    if (spec.isCombatOfficerSkill() && spec.isElite()) {
                        learned++;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        // The cap is the largest of three values, so it is never below 18 (the training array
        // length). Example: with a base cap of 5 and 20 learned elite-capable skills, the cap is
        // max(max(18, 5), 20) = 20.
        return Math.max(Math.max(SAYA_CORE_TRAINING_SKILLS.length, PoCapManager.baseMaxElite(person)), learned);
    }

    /** 沙耶核心升级精英的全局专精点价格（按已精英的训练技能数阶梯，复用通用精英阶梯）。 */
    public static int nextSayaCoreEliteCost(PersonAPI person) {
        // The price tier is the number of trained elites plus one. The first upgrade uses
        // eliteCost(1), and with 3 trained elites the next uses eliteCost(4). Upgrading a
        // non-training skill does not raise the tier, so the price stays the same afterwards.
        return PoEconomy.eliteCost(Math.max(1, countSayaCoreTrainedElites(person) + 1));
    }

    /** 沙耶核心的精英技能数中，不属于已精英训练技能的部分。 */
    public static int sayaCoreElitePriceBase(PersonAPI person) {
        if (person == null || person.getStats() == null) {
            return 0;
        }
        // All elite skills minus the trained ones, clamped at 0. Example: 5 elites of which 3 are
        // training skills gives 2.
        return Math.max(0, PoEconomy.countEliteSkills(person.getStats()) - countSayaCoreTrainedElites(person));
    }

    /**
     * 仅沙耶核心可用：用【全局专精点】把某个已学会（等级 1）的技能提升为精英。
     */
    public static PoCapManager.ActionResult buySayaCoreElite(PersonAPI person, String skillId) {
        // Every check below returns before any points are spent. Only trySpendGlobalOnly, the last
        // gate, moves points.
        if (!isSayaTrainedCore(person)) {
            return PoCapManager.ActionResult.fail("该目标不是独立培养的沙耶核心");
        }
        FleetMemberAPI m = memberOf(person);
        // The core must still captain an automated, non-fighter ship in the player fleet; memberOf
        // returns null once it is removed or moved elsewhere.
        if (m == null || m.isFighterWing() || !Misc.isAutomated(m)) {
            return PoCapManager.ActionResult.fail("沙耶核心必须安装在玩家舰队的无人舰船上");
        }
        MutableCharacterStatsAPI stats = person.getStats();
        if (stats == null) {
            return PoCapManager.ActionResult.fail("核心数据异常");
        }
        if (skillId == null || skillId.isEmpty()) {
            return PoCapManager.ActionResult.fail("未指定要升级的技能");
        }
        // 取当前等级与技能规格（升级目标必须是已学会的技能）。
        float cur = 0f;
        SkillSpecAPI spec = null;
        // Finds the current level and spec of the requested skill; a skill the person never had
        // leaves spec null.
        for (MutableCharacterStatsAPI.SkillLevelAPI s : stats.getSkillsCopy()) {
            if (s != null && s.getSkill() != null && skillId.equals(s.getSkill().getId())) {
                cur = s.getLevel();
                spec = s.getSkill();
                break;
            }
        }
        // Upgrading is only from level 1 to 2. An unlearned skill cannot be bought directly as
        // elite here.
        if (spec == null || cur < 1f) {
            return PoCapManager.ActionResult.fail("尚未学会该技能");
        }
        if (cur >= 2f) {
            return PoCapManager.ActionResult.fail("该技能已经是精英");
        }
        // The same filter as countSayaCoreUpgradableSkills, so the UI count and this gate agree.
        if (!spec.isCombatOfficerSkill() || !spec.isElite()) {
            return PoCapManager.ActionResult.fail("该技能没有精英效果，无法升级");
        }
        // 精英数量上限检查（沙耶核心专属上限）。
        int maxElite = sayaCoreMaxElite(person);
        // Counted before the change, so +1 is the total after the upgrade. With 18 elites and a
        // cap of 18 the purchase is refused.
        if (PoEconomy.countEliteSkills(stats) + 1 > maxElite) {
            return PoCapManager.ActionResult.fail("已达精英技能数量上限（" + maxElite + "）");
        }
        // Priced before the level is written, so the tier reflects the trained elites that exist
        // before this purchase.
        int cost = nextSayaCoreEliteCost(person);
        if (!PoPersist.trySpendGlobalOnly(cost)) {
            return PoCapManager.ActionResult.fail("全局专精点不足（需要 " + cost + "）");
        }
        // The caller's skip-refresh setting is saved and restored rather than forced to false, so
        // a surrounding batch edit keeps its own flag.
        boolean prevSkip = stats.isSkipRefresh();
        stats.setSkipRefresh(true);
        try {
            stats.setSkillLevel(skillId, 2f); // 等级 2 即为该技能的精英
        } finally {
            stats.setSkipRefresh(prevSkip);
            // Runs in the finally block, so stat effects are recomputed once even if setSkillLevel
            // throws.
            stats.refreshCharacterStatsEffects();
        }
        try {
            // The new elite effect reaches the ship's stats here. A failure is ignored because the
            // skill change and the payment have already been committed.
            m.updateStats();
        } catch (Throwable ignored) {
        }
        // Runs after the level change so the new elite, if it is a training skill, is merged into
        // the persistent record.
        syncSayaCoreTraining(person); // 同步独立精英系统进度
        // The elite count is read again after the upgrade, so it includes the new skill.
        log.info("军官专精：沙耶核心升级精英技能 " + skillId + "（花费 " + cost + " 全局专精点，当前精英 "
                + PoEconomy.countEliteSkills(stats) + "/" + maxElite + "）");
        // The message uses the display name rather than the raw skill id.
        return PoCapManager.ActionResult.success("已升级沙耶核心精英技能：" + PoCapManager.skillDisplayName(skillId)
                + "（花费 " + cost + " 全局专精点）");
    }

    /**
     * 将沙耶核心 stats 中已达精英的训练技能同步到独立精英系统。
     * <p>持久数据中的记录【只增不删】：读取既有记录，并入 stats 中所有达到精英的训练技能，
     * 仅在有新增或首次建档时写回。</p>
     */
    public static void syncSayaCoreTraining(PersonAPI person) {
        // Does nothing for an ordinary saya_core or any other person, so it is safe to call on
        // every upgrade and de-integration.
        if (!isSayaTrainedCore(person)) {
            return; // 仅对启用了独立精英系统的沙耶核心生效
        }
        MutableCharacterStatsAPI stats = person.getStats();
        if (stats == null) {
            return;
        }
        // isSayaTrainedCore already needed the class, but the cache can be reset in between, so
        // the result is checked again.
        Class<?> c = loadSayaCoreTrainingClass();
        if (c != null) {
            // 1) 交由独立精英系统记录当前人格状态
            try {
                // The reflective "capture" call on the training class gets the person; any failure
                // there is ignored and the merge below still runs.
                PoReflect.invokeStatic(c, "capture", person);
            } catch (Throwable ignored) {
            }
        }
        // 2) 【只增不删】把持久数据中的既有记录与 stats 中已有的精英训练技能合并。
        try {
            // Without persistent sector data there is nowhere to store progress, so the merge is
            // skipped.
            if (Global.getSector() == null || Global.getSector().getPersistentData() == null) {
                return;
            }
            Map<String, Object> pd = Global.getSector().getPersistentData();
            Object existing = pd.get(SAYA_CORE_ELITE_SKILLS_KEY);
            // Only a stored List counts as an existing record. Any other value is treated as
            // absent and is overwritten if there is something to write.
            boolean hadExisting = existing instanceof List;
            Set<String> merged = new LinkedHashSet<>();
            if (hadExisting) {
                for (Object o : (List) existing) {
                    // Only strings naming a known training skill are carried over, so unrelated
                    // entries are dropped whenever the list is rewritten.
                    if (o instanceof String && isSayaCoreTrainingSkill((String) o)) {
                        merged.add((String) o);
                    }
                }
            }
            boolean grew = false;
            for (MutableCharacterStatsAPI.SkillLevelAPI s : stats.getSkillsCopy()) {
                // The same level ≥ 2 elite test as countSayaCoreTrainedElites.
                if (s != null && s.getLevel() >= 2f && s.getSkill() != null) {
                    String id = s.getSkill().getId();
                    // merged.add returns false for ids already recorded, so grew is set only by
                    // elites that are genuinely new.
                    if (isSayaCoreTrainingSkill(id) && merged.add(id)) {
                        grew = true; // stats 里有但记录里没有：补齐
                    }
                }
            }
            // 3) 仅当有新增，或原本没有记录且有内容时才写回；否则原样保留既有进度
            if (grew || (!hadExisting && !merged.isEmpty())) {
                // The record only grows. Example: stored [saya_song] and stats with saya_song and
                // helmsmanship elite give [saya_song, helmsmanship]. After a de-integration wipes
                // the skills, nothing grows and the stored list is left untouched.
                pd.put(SAYA_CORE_ELITE_SKILLS_KEY, new ArrayList<>(merged));
            }
        } catch (Throwable t) {
            // A failure only costs this sync; the caller's upgrade or de-integration continues.
            log.warn("军官专精：同步沙耶核心精英进度失败", t);
        }
    }

    /**
     * 当前可供 AI 核心学习的战斗军官技能总数（用于校准等级上限）。
     */
    public static int aiLearnableSkillCount() {
        // Applies the same tag filters as step 1 of collectSelectableSkillIds but ignores
        // per-person extras. The two filters must be changed together.
        int n = 0;
        for (String id : Global.getSettings().getSortedSkillIds()) {
            try {
                SkillSpecAPI spec = Global.getSettings().getSkillSpec(id);
                if (spec == null) {
                    continue;
                }
                // Only combat officer skills count, and deprecated ones are always excluded.
                if (!spec.isCombatOfficerSkill() || spec.hasTag("deprecated")) {
                    continue;
                }
                // An npc_only skill is admitted only when it also carries the ai_core tag.
                if (spec.hasTag("npc_only") && !spec.hasTag("ai_core")) {
                    continue;
                }
                // no_ai_core is checked last and overrides an ai_core tag on the same skill.
                if (spec.hasTag("no_ai_core")) {
                    continue;
                }
                // A skill whose spec lookup throws is simply not counted.
                n++;
            } catch (Throwable ignored) {
            }
        }
        return n;
    }

    /**
     * 是否可使用 UAF 聚合学习表中的技能。
     * <p>
     * 识别顺序：{@code uaf_special_neuko} 标签；UAF 核心 ID（courtesan/princess/crown_princess）；
     * 已知人格 ID。
     * </p>
     */
    public static boolean isUafNeukoSkillHolder(PersonAPI person) {
        // The three checks run in order and the first match wins: person tag, then core id, then
        // person id.
        if (person == null) {
            return false;
        }
        try {
            // The tag lookup is guarded separately so a failure there still lets the id checks
            // run.
            if (person.hasTag("uaf_special_neuko")) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        String cid = person.getAICoreId();
        if ("uaf_courtesan_core".equals(cid) || "uaf_princess_core".equals(cid)
                || "uaf_crown_princess_core".equals(cid)) {
            return true;
        }
        // Matches exact person ids, for persons whose core id alone does not identify them.
        String id = person.getId();
        return "uaf_black_sorceress".equals(id) || "uaf_robo_empress".equals(id);
    }

    /**
     * 收集 UAF 聚合学习表（ai_core_skill_poll.csv）中的可学习技能 ID（排除天赋项）。
     * 读取失败 / 表格缺失返回空集，绝不抛出。
     */
    public static Set<String> collectUafNeukoSkillIds() {
        // A LinkedHashSet keeps the table's row and column order while dropping duplicates that
        // appear in several rows.
        Set<String> out = new LinkedHashSet<>();
        try {
            // Rows from all mods are merged by their "id" column; a missing file lands in the
            // catch and yields an empty set.
            JSONArray rows = Global.getSettings().getMergedSpreadsheetDataForMod(
                    "id", "data/campaign/ai_core_skill_poll.csv", "uaf");
            if (rows == null) {
                return out;
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.optJSONObject(i);
                if (r == null) {
                    continue;
                }
                // Each row lists skills in one comma-separated cell; rows without it are skipped.
                String skillList = r.optString("skillList", "");
                if (skillList == null || skillList.isEmpty()) {
                    continue;
                }
                for (String raw : skillList.split(",")) {
                    // Trimming tolerates spaces after commas, and empty tokens from ",," or a
                    // trailing comma are skipped. Example: " helmsmanship, ," keeps only
                    // helmsmanship.
                    String sid = raw.trim();
                    if (sid.isEmpty()) {
                        continue;
                    }
                    try {
                        SkillSpecAPI spec = Global.getSettings().getSkillSpec(sid);
                        // Ids with no skill spec and aptitude entries are dropped, so only real,
                        // learnable skills reach the pool.
                        if (spec != null && !spec.isAptitudeEffect()) {
                            out.add(sid);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * 收集某 AI 核心可供学习的技能 ID 池（去重、稳定序）。
     * <ol>
     *   <li>游戏当前可用的战斗军官技能（排除 deprecated / 非 ai_core 的 npc_only / no_ai_core）。</li>
     *   <li>UAF 聚合学习表中的技能（仅 {@link #isUafNeukoSkillHolder} 为真时）。</li>
     *   <li>该人格已持有的技能（排除天赋项）。</li>
     * </ol>
     *
     * @return 候选技能 ID 列表（去重，无 aptitude，不为 null）
     */
    public static List<String> collectSelectableSkillIds(PersonAPI person) {
        // Insertion order decides the final list order: sorted game skills first, then table
        // skills, then skills the person already holds.
        Set<String> ids = new LinkedHashSet<>();
        // 1) 游戏当前可用技能
        try {
            // Step 1 repeats the aiLearnableSkillCount filters exactly, so the two counts agree
            // for a person without extras.
            for (String id : Global.getSettings().getSortedSkillIds()) {
                try {
                    SkillSpecAPI spec =
                            Global.getSettings().getSkillSpec(id);
                    if (spec == null) {
                        continue;
                    }
                    if (!spec.isCombatOfficerSkill() || spec.hasTag("deprecated")) {
                        continue;
                    }
                    if (spec.hasTag("npc_only") && !spec.hasTag("ai_core")) {
                        continue;
                    }
                    if (spec.hasTag("no_ai_core")) {
                        continue;
                    }
                    ids.add(id);
                } catch (Throwable t) {
                    // 单个技能解析失败不影响其余
                }
            }
        } catch (Throwable ignored) {
        }

        // 2) UAF 聚合学习表；表格缺失仅不出条目。
        if (isUafNeukoSkillHolder(person)) {
            // Table skills are added only for holders, and may include skills that step 1 rejected
            // by tag.
            ids.addAll(collectUafNeukoSkillIds());
        }

        // 3) 该人格已持有的技能，确保其当前技能都在池内。
        try {
            if (person != null && person.getStats() != null) {
                for (MutableCharacterStatsAPI.SkillLevelAPI sl : person.getStats().getSkillsCopy()) {
                    try {
                        // Level 0 entries are skills the person does not actually have.
                        if (sl == null || sl.getLevel() <= 0) {
                            continue;
                        }
                        // Held skills are added even if step 1 rejected them, such as a deprecated
                        // skill still on the core. This keeps the current loadout selectable.
                        if (sl.getSkill() == null || sl.getSkill().isAptitudeEffect()) {
                            continue;
                        }
                        String id = sl.getSkill().getId();
                        if (id != null && !id.isEmpty()) {
                            ids.add(id);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // A fresh list is returned, so callers can change it without touching the set.
        return new ArrayList<>(ids);
    }

    /**
     * 按核心 ID 取等级上限：cap = min(配置上限, aiLearnableSkillCount)（可学技能数为 0 时取配置上限）。
     */
    public static int ceilingFor(String coreId) {
        // Core ids other than gamma, beta and alpha use the shared AI_CAP_OTHER setting.
        int cfg;
        if ("gamma_core".equals(coreId)) {
            cfg = PoConstants.AI_CAP_GAMMA;
        } else if ("beta_core".equals(coreId)) {
            cfg = PoConstants.AI_CAP_BETA;
        } else if ("alpha_core".equals(coreId)) {
            cfg = PoConstants.AI_CAP_ALPHA;
        } else {
            cfg = PoConstants.AI_CAP_OTHER; // 其它核心
        }
        int available = aiLearnableSkillCount();
        // The cap is the smaller of the setting and the number of learnable skills, but 0
        // learnable keeps the setting. Example: a setting of 8 with 6 learnable skills gives 6,
        // and 0 learnable gives 8.
        return (available > 0 && available < cfg) ? available : cfg;
    }

    /**
     * 按人格取等级上限：cap = min(配置上限, 该人格可选技能数)。
     */
    public static int ceilingFor(PersonAPI person) {
        // The null check lets this method also serve a null person, which then falls to the
        // AI_CAP_OTHER branch.
        String coreId = person == null ? null : person.getAICoreId();
        int cfg;
        if ("gamma_core".equals(coreId)) {
            cfg = PoConstants.AI_CAP_GAMMA;
        } else if ("beta_core".equals(coreId)) {
            cfg = PoConstants.AI_CAP_BETA;
        } else if ("alpha_core".equals(coreId)) {
            cfg = PoConstants.AI_CAP_ALPHA;
        } else {
            cfg = PoConstants.AI_CAP_OTHER;
        }
        // Uses the person's own pool, which can be larger than aiLearnableSkillCount because table
        // and held skills are included. A null person falls back to the global count.
        int available = person != null ? collectSelectableSkillIds(person).size() : aiLearnableSkillCount();
        // Same rule as the string overload: a pool size of 0 leaves the configured cap in place.
        return (available > 0 && available < cfg) ? available : cfg;
    }

    /** AI 核心下一等级价（全局专精点），按自上次价格重置以来的购买次数计价。 */
    public static int nextAICost(PoAICoreData d) {
        // The tier counts purchases since the last price reset, with a minimum of 1. Example: 5
        // purchases with the reset mark at 3 give tier 3. A missing record is priced at tier 1.
        return PoEconomy.aiLevelCost(d == null ? 1 : Math.max(1, d.levelsPurchased - d.levelPriceReset + 1));
    }

    /** 是否可重置 AI 核心等级价格（levelPriceReset < levelsPurchased）。 */
    public static boolean canResetPrice(PoAICoreData d) {
        // False for a missing record or when no level has been bought since the last reset, so a
        // reset that would change nothing is refused.
        return d != null && d.levelPriceReset < d.levelsPurchased;
    }

    /** 当前存档玩家的 stats，供故事点读写。 */
    private static MutableCharacterStatsAPI playerStats() {
        // Story points are read from the sector's player stats, falling back to the player
        // person's stats; null means neither is reachable.
        try {
            if (Global.getSector() == null) {
                return null;
            }
            MutableCharacterStatsAPI ps = Global.getSector().getPlayerStats();
            if (ps != null) {
                return ps;
            }
            return Global.getSector().getPlayerPerson() == null
                    ? null : Global.getSector().getPlayerPerson().getStats();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * AI 核心等级价格重置：消耗 2 故事点，把价格阶梯重置到当前购买次数，使下一级重新按初始价计价。
     * <b>不降低人格等级，也不退还任何点数</b>；所花故事点累计到 resetSpSpent。
     */
    public static PoCapManager.ActionResult resetPrice(PersonAPI person) {
        // The checks are ordered so nothing is spent unless every condition passes; the two story
        // points are deducted only after all of them.
        if (!PoConstants.RESET_PRICE_ENABLED) {
            return PoCapManager.ActionResult.fail("已在设置中关闭重置价格功能");
        }
        if (!isManagedShipAI(person)) {
            return PoCapManager.ActionResult.fail("该目标不是可管理的 AI 核心或舰船内置 AI");
        }
        // The saya_core training path has no level purchases, so there is no price to reset.
        if (isSayaTrainedCore(person)) {
            return PoCapManager.ActionResult.fail("沙耶核心不支持此操作");
        }
        FleetMemberAPI m = memberOf(person);
        if (m == null) {
            return PoCapManager.ActionResult.fail("该 AI 军官未安装在舰队舰船上");
        }
        // Built-ins skip the integration requirement, matching the same rule in buyLevel.
        if (!isBuiltinShipOfficer(person) && !Misc.isUnremovable(person)) {
            return PoCapManager.ActionResult.fail("该 AI 核心尚未完全集成");
        }
        // 已达等级上限时重置价格无意义，禁止消耗故事点。
        if (person.getStats() != null && person.getStats().getLevel() >= ceilingFor(person)) {
            // Reached when the level already meets ceilingFor(person); with no further level to
            // buy, story points would buy nothing.
            return PoCapManager.ActionResult.fail("已达等级上限，无需重置价格");
        }
        // A person who never bought a level has no record, and canResetPrice then refuses.
        PoAICoreData d = PoPersist.findAICoreData(person.getId());
        if (!canResetPrice(d)) {
            return PoCapManager.ActionResult.fail("已处于初始价格，无需重置");
        }
        // Fixed cost; both the balance check and the refund bookkeeping use this value.
        int cost = PoConstants.RESET_PRICE_SP_COST;
        MutableCharacterStatsAPI st = playerStats();
        if (st == null || st.getStoryPoints() < cost) {
            return PoCapManager.ActionResult.fail("故事点不足（需要 " + cost + " 故事点）");
        }
        // Deducted before the record changes; nothing between this and the return can fail on the
        // shown path.
        st.addStoryPoints(-cost);
        // Moving the mark up to the purchase count makes the next tier 1. Example: 5 purchases and
        // mark 0 become mark 5, and 5 - 5 + 1 = 1.
        d.levelPriceReset = d.levelsPurchased;   // 价格定价到当前购买次数，不影响 levelsPurchased
        // This total is paid back by deintegrate and sweepVanished when the core is removed or
        // vanishes.
        d.resetSpSpent += cost;                  // 累计重置花掉的故事点（供退还）
        // Shown to the player as the price after the reset; it matches nextAICost for the updated
        // record.
        int nextCost = PoEconomy.aiLevelCost(1); // 重置后的初始价
        log.info("军官专精：AI 核心重置价格（core=" + d.aiCoreId + "，消耗 " + cost
                + " 故事点，累计可退故事点=" + d.resetSpSpent + "，下次价格=" + nextCost + "）");
        return PoCapManager.ActionResult.success("AI 核心等级上限价格已重置（消耗 " + cost
                + " 故事点，下次需要 " + nextCost + " 全局专精点）");
    }

    /**
     * Finds a player-fleet ship whose captain is this exact object. Fighter wings are not filtered
     * here, so each caller checks isFighterWing itself where it matters.
     */
    public static FleetMemberAPI memberOf(PersonAPI p) {
        CampaignFleetAPI fleet = Global.getSector().getPlayerFleet();
        if (fleet == null || p == null) {
            return null;
        }
        for (FleetMemberAPI m : fleet.getFleetData().getMembersListCopy()) {
            if (m.getCaptain() == p) {
                return m;
            }
        }
        return null;
    }

    /**
     * 提升 AI 核心（或舰船内置 AI）的等级上限（花费每级价）。
     * 独立 AI 核心需已完全集成后才可提升。
     */
    public static PoCapManager.ActionResult buyLevel(PersonAPI person) {
        // Both built-in AIs and fully integrated standalone cores reach the purchase; the
        // saya_core training path is turned away.
        if (!isManagedShipAI(person)) {
            return PoCapManager.ActionResult.fail("该目标不是可管理的 AI 核心或舰船内置 AI");
        }
        // 走独立精英系统的沙耶核心不经此路径提升等级。
        if (isSayaTrainedCore(person)) {
            return PoCapManager.ActionResult.fail("沙耶核心自带独立精英技能体系，请使用提升精英技能培养精英技能");
        }
        FleetMemberAPI m = memberOf(person);
        if (m == null) {
            return PoCapManager.ActionResult.fail("该 AI 军官未安装在舰队舰船上");
        }
        // 独立 AI 核心必须先完全集成；舰船内置 AI 免检。
        boolean builtinAI = isBuiltinShipOfficer(person);
        if (!builtinAI && !Misc.isUnremovable(person)) {
            return PoCapManager.ActionResult.fail("该 AI 核心尚未完全集成，请先完全集成后再提升等级上限");
        }
        // Read once and reused for the cap check and the new level, so the level written is
        // exactly one above the value checked.
        int current = person.getStats().getLevel();
        int cap = ceilingFor(person);
        log.info("buyLevel(AI) 门检查 id=" + person.getId() + " core=" + (person.getAICoreId() != null ? person.getAICoreId() : "builtin")
                + " builtin=" + builtinAI
                + " level=" + current + " ceiling=" + cap + " poolBalance=" + (long) PoPersist.getGlobalPool().points);
        // Refused at the cap, so levels never exceed ceilingFor(person).
        if (current >= cap) {
            return PoCapManager.ActionResult.fail("已达该核心的等级上限（" + cap + "）");
        }
        // 取该 AI 核心的当前每级价，扣全局专精点。
        PoAICoreData d = PoPersist.getAICoreDataMap().get(person.getId());
        // A fresh record is stored only after payment succeeds, so a refused purchase leaves no
        // empty record in the map.
        if (d == null) {
            d = new PoAICoreData();
            // Built-in AIs have no core id, so the record is labelled with the person id instead;
            // the label is only used in log text.
            d.aiCoreId = person.getAICoreId() != null ? person.getAICoreId() : "builtin:" + person.getId();
        }
        // Priced from the record before the counter moves, so the first purchase after creation or
        // a reset is tier 1.
        int cost = nextAICost(d);
        if (!PoPersist.trySpendGlobalOnly(cost)) {
            return PoCapManager.ActionResult.fail("全局专精点不足（需要 " + cost + "）");
        }
        // Stored again even if it already existed; that has no effect for an existing key and
        // registers a newly created record.
        PoPersist.getAICoreDataMap().put(person.getId(), d);
        d.levelsPurchased++;
        // spentTotal is what deintegrate and sweepVanished later return to the global pool.
        d.spentTotal += cost;
        // The refresh is suppressed only around the level write and then forced back to false.
        // Skills for the new level are assigned later through the skill change flow.
        person.getStats().setSkipRefresh(true);
        try {
            person.getStats().setLevel(current + 1);
        } finally {
            person.getStats().setSkipRefresh(false);
        }
        return PoCapManager.ActionResult.success("等级上限提升至 " + (current + 1) + "（花费 " + cost + " 全局专精点），点击变更技能即可配置新技能");
    }

    /**
     * 完全集成：将核心永久绑定舰船，等级 +1 并赠送一个精英技能。
     */
    public static PoCapManager.ActionResult integrate(PersonAPI person) {
        // The built-in case is rejected first so its message points to buyLevel instead of saying
        // "not a standalone core".
        if (isBuiltinShipOfficer(person)) {
            return PoCapManager.ActionResult.fail("舰船内置 AI 无需集成，可直接提升等级上限");
        }
        if (!isPureAICore(person)) {
            return PoCapManager.ActionResult.fail("该目标不是独立 AI 核心");
        }
        FleetMemberAPI m = memberOf(person);
        if (m == null) {
            return PoCapManager.ActionResult.fail("该 AI 核心未安装在舰队舰船上");
        }
        // A core on a crewed ship is routed as built-in elsewhere, so integration is only for
        // automated hulls.
        if (!Misc.isAutomated(m)) {
            return PoCapManager.ActionResult.fail("非无人舰上的内置 AI 无需集成，可直接提升等级上限");
        }
        // A second integration is refused, so the level bonus and the free elite are granted once
        // per integration.
        if (Misc.isUnremovable(person)) {
            return PoCapManager.ActionResult.fail("该 AI 核心已完全集成");
        }

        // 用军官升级插件预选可学的技能，取第一个作为赠送的精英技能；结果为空则无法集成。
        List<String> extras = Collections.emptyList();
        // The officer level-up plugin proposes skills for this person; only the first proposal is
        // used, as the free elite.
        try {
            OfficerLevelupPlugin plugin = (OfficerLevelupPlugin) Global.getSettings().getPlugin("officerLevelUp");
            extras = plugin.pickLevelupSkills(person, null);
        } catch (Throwable t) {
            log.error("军官专精：完全集成技能预选失败", t);
        }
        // Checked before spending, so a core with nothing left to learn costs nothing.
        if (extras == null || extras.isEmpty()) {
            return PoCapManager.ActionResult.fail("该 AI 核心没有可学的额外技能，无法集成");
        }

        // This cost is never added to PoAICoreData.spentTotal, so the refund paths do not return
        // it.
        int cost = PoConstants.AI_INTEGRATE_COST; // 完全集成花费
        log.info("integrate(AI) 门检查 id=" + person.getId() + " core=" + person.getAICoreId() + " cost=" + cost
                + " poolBalance=" + (long) PoPersist.getGlobalPool().points);
        // Every check has passed at this point; points are spent just before the irreversible
        // changes below.
        if (!PoPersist.trySpendGlobalOnly(cost)) {
            return PoCapManager.ActionResult.fail("全局专精点不足（需要 " + cost + "）");
        }
        // Captured before the flag change, so the log and message show the level before and after.
        int preIntegrateLevel = person.getStats().getLevel();
        // 核心永久绑定舰船
        Misc.setUnremovable(person, true);

        // Both stat writes run under one skip-refresh window; the finally block re-enables refresh
        // even if a write throws.
        person.getStats().setSkipRefresh(true);
        try {
            // Integration grants one level on top of whatever levels were bought, independent of
            // ceilingFor.
            person.getStats().setLevel(preIntegrateLevel + 1);
            // 赠送一个精英技能（等级 2）。
            person.getStats().setSkillLevel(extras.get(0), 2);
        } finally {
            person.getStats().setSkipRefresh(false);
        }
        try {
            // The ship's stats are refreshed so the new level and elite apply; a failure is
            // ignored because the person's changes are already made.
            m.updateStats();
        } catch (Throwable ignored) {
        }
        // The gifted skill id is logged raw because the same index 0 value was written above.
        log.info("军官专精：完全集成（核心=" + person.getAICoreId() + "，花费 " + cost + " 全局专精点，等级 "
                + preIntegrateLevel + "→" + (preIntegrateLevel + 1) + "，赠送精英技能=" + extras.get(0) + "）");
        return PoCapManager.ActionResult.success("完全集成：花费 " + cost + " 全局专精点，等级 " + preIntegrateLevel + "→" + (preIntegrateLevel + 1)
                + " 并赠送一项精英技能，核心已永久绑定舰船");
    }

    /**
     * 白名单（标准）AI 核心（gamma/beta/alpha/omega/saya/uaf/mimikko_mint）。仅此类可解除集成；
     * 可经 {@link PoConstants#AI_DEINT_WHITELIST_EXTRA}（逗号分隔的核心 ID）扩充。
     */
    public static boolean isStandardCore(String coreId) {
        // Null core ids, which built-in AIs have, are never whitelisted.
        if (coreId == null) {
            return false;
        }
        if ("gamma_core".equals(coreId) || "beta_core".equals(coreId) || "alpha_core".equals(coreId)
                || "omega_core".equals(coreId) || "saya_core".equals(coreId)
                || "uaf_crown_princess_core".equals(coreId)
                || "uaf_princess_core".equals(coreId)
                || "uaf_courtesan_core".equals(coreId)
                || "mimikko_mint_core".equals(coreId)) {
            return true;
        }
        String extra = PoConstants.AI_DEINT_WHITELIST_EXTRA;
        // Extra ids come from one comma-separated setting, and tokens are trimmed. Example:
        // "a_core, b_core" matches "b_core".
        if (extra != null && extra.length() > 0) {
            for (String tok : extra.split(",")) {
                if (coreId.equals(tok.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 解除集成：清空核心技能、核心返还货舱、换上白板舰长、CR 惩罚，并退还累积花费的专精点与故事点。
     * 仅白名单标准核心可解除。
     */
    public static PoCapManager.ActionResult deintegrate(PersonAPI person) {
        // Same classification order as integrate, so each rejection names the most specific
        // reason.
        if (isBuiltinShipOfficer(person)) {
            return PoCapManager.ActionResult.fail("舰船内置 AI 不可解除集成");
        }
        if (!isPureAICore(person)) {
            return PoCapManager.ActionResult.fail("该目标不是独立 AI 核心");
        }
        FleetMemberAPI m = memberOf(person);
        if (m == null) {
            return PoCapManager.ActionResult.fail("该 AI 核心未安装在舰队舰船上");
        }
        if (!Misc.isAutomated(m)) {
            return PoCapManager.ActionResult.fail("非无人舰内置 AI 不可解除集成");
        }
        if (!Misc.isUnremovable(person)) {
            return PoCapManager.ActionResult.fail("该 AI 核心尚未完全集成，无需解除");
        }
        // Read before the person is changed, because this id is also the commodity returned to
        // cargo.
        String coreId = person.getAICoreId();
        if (!isStandardCore(coreId)) {
            return PoCapManager.ActionResult.fail("该核心不在解除集成白名单内（支持原版四核、沙耶、UAF、兽耳薄荷核心；其他 Mod 核心可在 LunaLib 设置 po_ai_deintegrate_whitelist 追加）");
        }
        // The fee is spent before the refund is added, so the net change is refund minus this
        // cost.
        int cost = PoConstants.AI_DEINTEGRATE_COST;
        if (!PoPersist.trySpendGlobalOnly(cost)) {
            return PoCapManager.ActionResult.fail("全局专精点不足（需要 " + cost + "）");
        }
        // 退款 = 该人格累积花费的专精点 + 重置价格花掉的故事点（非负 clamp）。
        PoAICoreData d = PoPersist.getAICoreDataMap().get(person.getId());
        // NaN, infinite or non-positive totals refund nothing, so a damaged record never adds a
        // bad value to the pool.
        double refundPts = d != null && Double.isFinite(d.spentTotal) && d.spentTotal > 0 ? d.spentTotal : 0.0;
        // Negative story-point totals are clamped to 0.
        int refundSP = d != null ? Math.max(0, d.resetSpSpent) : 0;
        // 沙耶核心先同步精英进度，使解除后进度得以保留
        boolean sayaTrained = isSayaTrainedCore(person);
        // Must run before the skills are wiped below; afterwards the stats would have no elites
        // left to record.
        if (sayaTrained) {
            syncSayaCoreTraining(person);
        }

        // Clearing the flag first marks the core as no longer integrated even if a later step
        // fails.
        Misc.setUnremovable(person, false);

        // 清空旧核心技能并把等级重置为 1
        try {
            person.getStats().setSkipRefresh(true);
            try {
                // Every learned skill drops to 0 and the level to 1, so the returned core keeps no
                // purchased progress.
                for (MutableCharacterStatsAPI.SkillLevelAPI sl : person.getStats().getSkillsCopy()) {
                    if (sl.getLevel() > 0) {
                        person.getStats().setSkillLevel(sl.getSkill().getId(), 0f);
                    }
                }
                person.getStats().setLevel(1);
            } finally {
                person.getStats().setSkipRefresh(false);
            }
        } catch (Throwable t) {
            log.error("军官专精：解除集成清空旧核心失败（白嫖防线受损，需关注）", t);
        }
        // 退回核心并摘除
        try {
            // One unit of the core's own commodity id goes to the player's cargo, which is why
            // only whitelisted ids may de-integrate.
            Global.getSector().getPlayerFleet().getCargo().addCommodity(coreId, 1f);
        } catch (Throwable t) {
            log.error("军官专精：解除集成返还核心失败", t);
        }
        try {
            // A new Person built with the "steady" argument replaces the core as captain, so the
            // ship is never left with this person.
            m.setCaptain(new Person("steady"));
        } catch (Throwable t) {
            log.error("军官专精：解除集成置换白板舰长失败", t);
        }
        try {
            // The CR loss setting is applied as a negative CR event with a label shown in the
            // ship's CR history.
            m.getRepairTracker().applyCREvent(
                    (float) - PoConstants.AI_DEINTEGRATE_CR_LOSS, "解除 AI 核心集成");
        } catch (Throwable t) {
            log.error("军官专精：解除集成 CR 惩罚失败", t);
        }
        if (refundPts > 0) {
            // The refund is added only after the core is detached, and a zero refund adds nothing.
            PoPersist.addGlobalPoints(refundPts);
        }
        if (refundSP > 0) {
            try {
                // Story points go back to the same stats that resetPrice charged.
                MutableCharacterStatsAPI st = playerStats();
                if (st != null) {
                    st.addStoryPoints(refundSP);
                }
            } catch (Throwable t) {
                log.error("军官专精：解除集成退还故事点失败", t);
            }
        }
        if (d != null) {
            // Removing the record stops sweepVanished from refunding the same spending again once
            // this person disappears from the sector.
            PoPersist.getAICoreDataMap().remove(person.getId());
        }
        // CR is shown as a whole percentage. Example: a loss setting of 0.15 prints as 15%.
        log.info("军官专精：解除集成（核心=" + coreId + "，花费 " + cost + " 全局专精点，CR -"
                + (int) Math.round(PoConstants.AI_DEINTEGRATE_CR_LOSS * 100.0) + "%"
                + "，退还已购花费 " + (long) refundPts
                + (refundSP > 0 ? "，退还故事点 " + refundSP : "") + "）");
        return PoCapManager.ActionResult.success("已解除集成：花费 " + cost + " 全局专精点，舰船战备值 -"
                + (int) Math.round(PoConstants.AI_DEINTEGRATE_CR_LOSS * 100.0) + "%"
                + (refundPts > 0 ? "，退还已购花费 " + (long) refundPts + " 全局专精点" : "")
                + (refundSP > 0 ? "，退还 " + refundSP + " 故事点" : "")
                + "，核心已返回货舱"
                + (sayaTrained ? "（已培养的沙耶核心精英技能进度已保留）" : ""));
    }

    /**
     * 收集给定 ID 集合中仍然存活的 AI 人格 ID。
     * <p>扫描：玩家舰队；所有市场子市场货舱中的封存舰船；各星系实体所属市场与舰队；
     * {@code PlayerSpecialForcesIntel} 的 tempFleet / fleet；ImportantPeople；{@code $rat_neuro_core} 记忆。</p>
     * <p>整体读取失败返回 null，使调用方本轮跳过计数，避免把存活误判为已灭。</p>
     */
    private static Set<String> collectAliveAIPersonIds(Set<String> aiCoreIds) {
        // Holds only ids from aiCoreIds; the sources below each add any matches they find.
        Set<String> people = new HashSet<>();
        // 按身份去重，避免对同一市场重复扫描。
        Set<MarketAPI> visitedMarkets = new HashSet<>();
        // Only a failure outside the guarded sub-scans reaches the outer catch and yields null.
        try {
            if (Global.getSector() == null) {
                return null;
            }
            // The player fleet is scanned first, but scanFleet skips officer-pool persons, so only
            // captains not in the officer pool count here.
            scanFleet(Global.getSector().getPlayerFleet(), aiCoreIds, people);

            // 遍历所有市场的子市场货舱。
            if (Global.getSector().getEconomy() != null) {
                // visitedMarkets makes sure each market's storage is scanned at most once, here or
                // in the location pass below.
                for (MarketAPI market : Global.getSector().getEconomy().getMarketsCopy()) {
                    if (market != null && visitedMarkets.add(market)) {
                        scanMarketStorage(market, aiCoreIds, people);
                    }
                }
            }

            // 各星系：实体所属市场与舰队。
            for (LocationAPI loc : Global.getSector().getAllLocations()) {
                if (loc == null) {
                    continue;
                }
                // Entities are checked for a market not seen in the economy list; each entity has
                // its own guard so one bad entity does not end the pass.
                for (SectorEntityToken ent : loc.getAllEntities()) {
                    try {
                        if (ent == null) {
                            continue;
                        }
                        MarketAPI market = ent.getMarket();
                        if (market != null && visitedMarkets.add(market)) {
                            scanMarketStorage(market, aiCoreIds, people);
                        }
                    } catch (Throwable ignored) {
                        // 单个实体读取异常不影响其余实体。
                    }
                }
                // Every fleet in every location is scanned; a fleet found twice is harmless
                // because the result is a set.
                for (CampaignFleetAPI f : loc.getFleets()) {
                    scanFleet(f, aiCoreIds, people);
                }
            }

            // PlayerSpecialForcesIntel 的专属舰队：按类名匹配，经反射读取 tempFleet / fleet 字段。
            try {
                if (Global.getSector().getIntelManager() != null) {
                    for (com.fs.starfarer.api.campaign.comm.IntelInfoPlugin intel :
                            Global.getSector().getIntelManager().getIntel()) {
                        if (intel == null) {
                            continue;
                        }
                        // Matched by class-name suffix, so the class does not need to be on this
                        // mod's compile path.
                        if (!intel.getClass().getName().endsWith("PlayerSpecialForcesIntel")) {
                            continue;
                        }
                        // Both fields are read by name through PoReflect; anything that is not a
                        // fleet is ignored.
                        Object tempF = PoReflect.getField(intel, "tempFleet");
                        if (tempF instanceof CampaignFleetAPI) {
                            scanFleet((CampaignFleetAPI) tempF, aiCoreIds, people);
                        }
                        Object fleetF = PoReflect.getField(intel, "fleet");
                        if (fleetF instanceof CampaignFleetAPI) {
                            scanFleet((CampaignFleetAPI) fleetF, aiCoreIds, people);
                        }
                    }
                }
            } catch (Throwable ignored) {
                // 反射异常不影响整体扫描。
            }

            // ImportantPeople 中登记的人格按 id 逐个查询，命中即计存活。
            try {
                if (Global.getSector().getImportantPeople() != null) {
                    // Each tracked id is looked up directly; a registered person counts as alive
                    // even if no ship carries them.
                    for (String id : aiCoreIds) {
                        if (Global.getSector().getImportantPeople().getPerson(id) != null) {
                            people.add(id);
                        }
                    }
                }
            } catch (Throwable ignored) {
                // ImportantPeople 读取异常不影响整体扫描。
            }

            // 扇区记忆中的 $rat_neuro_core 引用：其人格也计为存活。
            try {
                // A person stored under this memory key counts as alive only if their id is
                // tracked.
                Object neuro = Global.getSector().getMemoryWithoutUpdate().get("$rat_neuro_core");
                if (neuro instanceof PersonAPI) {
                    String id = ((PersonAPI) neuro).getId();
                    if (id != null && aiCoreIds.contains(id)) {
                        people.add(id);
                    }
                }
            } catch (Throwable ignored) {
            }
        } catch (Throwable t) {
            // 整体读取失败 → 返回 null 让本轮跳过计数。
            log.warn("军官专精：AI 核心存活扫描异常，本轮跳过退款计数以防误判", t);
            // Null is different from an empty set: sweepVanished skips the round instead of
            // counting every record as missing.
            return null;
        }
        return people;
    }

    /** 把某舰队中、ID 在目标集合内的舰长 ID 计入存活集。 */
    private static void scanFleet(CampaignFleetAPI fleet, Set<String> aiCoreIds, Set<String> into) {
        // Exceptions are swallowed so one unreadable fleet does not stop the sector scan.
        try {
            if (fleet == null || fleet.getFleetData() == null) {
                return;
            }
            for (FleetMemberAPI fm : fleet.getFleetData().getMembersListCopy()) {
                PersonAPI p = fm == null ? null : fm.getCaptain();
                // The player and default placeholders are never tracked AI persons.
                if (p == null || p.isPlayer() || p.isDefault()) {
                    continue;
                }
                // 军官列表中的人格不计入。
                if (isInFleetOfficersPool(p)) {
                    continue;
                }
                String id = p.getId();
                // Only ids already tracked are added, keeping the alive set a subset of aiCoreIds.
                if (aiCoreIds.contains(id)) {
                    into.add(id);
                }
            }
        } catch (Throwable ignored) {
            // 读取异常不影响其余扫描。
        }
    }

    /** 把某市场各子市场货舱封存舰船中、ID 在目标集合内的舰长 ID 计入存活集。 */
    private static void scanMarketStorage(MarketAPI market, Set<String> aiCoreIds, Set<String> into) {
        // Only mothballed ships in submarket cargo are read; loose cargo items are not examined.
        if (market == null) {
            return;
        }
        List<SubmarketAPI> subs = market.getSubmarketsCopy();
        if (subs == null) {
            return;
        }
        for (SubmarketAPI sub : subs) {
            try {
                if (sub == null) {
                    continue;
                }
                // The null-tolerant getter lets submarkets without cargo be skipped instead of
                // failing.
                CargoAPI cargo = sub.getCargoNullOk();
                if (cargo == null) {
                    continue;
                }
                // Ships stored in a submarket live in its mothballed fleet data, and their
                // captains are checked like fleet captains.
                FleetDataAPI mothballed = cargo.getMothballedShips();
                if (mothballed == null) {
                    continue;
                }
                for (FleetMemberAPI fm : mothballed.getMembersListCopy()) {
                    PersonAPI p = fm == null ? null : fm.getCaptain();
                    if (p == null || p.isPlayer() || p.isDefault()) {
                        continue;
                    }
                    // 同样排除军官列表中的人格。
                    if (isInFleetOfficersPool(p)) {
                        continue;
                    }
                    String id = p.getId();
                    if (aiCoreIds.contains(id)) {
                        into.add(id);
                    }
                }
            } catch (Throwable ignored) {
                // 单个子市场读取异常不影响其余扫描。
            }
        }
    }

    /**
     * 清理真正消失的 AI 核心：某人格连续缺席达到阈值才判定销毁 → 退还累计花费的专精点到全局池、
     * 退还重置价格花掉的故事点，并移除对应记录。
     */
    public static void sweepVanished() {
        // Disabling refunds in settings also stops missed-scan counting, so records simply stay in
        // place.
        if (!PoConstants.AI_REFUND_ENABLED) {
            return;
        }
        Map<String, PoAICoreData> all = PoPersist.getAICoreDataMap();
        // An empty map skips the sector scan entirely.
        if (all.isEmpty()) {
            return;
        }
        // The map's own key set is passed, so ids are person ids exactly as buyLevel stored them.
        Set<String> alive = collectAliveAIPersonIds(all.keySet());
        if (alive == null) {
            // 扫描失败：本轮跳过计数（不递增 missedScans）。
            return;
        }
        Iterator<Map.Entry<String, PoAICoreData>> it = all.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, PoAICoreData> e = it.next();
            PoAICoreData d = e.getValue();
            // Null records are dropped without a refund.
            if (d == null) {
                it.remove();
                continue;
            }
            // Being seen again resets the counter, so only consecutive misses lead to a refund.
            if (alive.contains(e.getKey())) {
                if (d.missedScans != 0) {
                    d.missedScans = 0; // 重现存活：清零缺席计数
                }
                continue;
            }
            // Example with a limit of 2: the first miss raises the count from 0 to 1 and waits,
            // and a second consecutive miss reaches 2 and triggers the refund.
            d.missedScans++;
            if (d.missedScans < MISSED_SCANS_LIMIT) {
                // 尚未达阈值：继续等待下一轮
                continue;
            }
            // 连续缺席达阈值：视为核心已销毁。
            double refund = Double.isFinite(d.spentTotal) && d.spentTotal > 0 ? d.spentTotal : 0.0;
            // Same clamping as in deintegrate: a non-finite or non-positive spentTotal refunds
            // nothing and a negative story-point total is treated as 0.
            int refundSP = Math.max(0, d.resetSpSpent); // 退还重置价格花掉的故事点
            if (refund > 0) {
                PoPersist.addGlobalPoints(refund);
            }
            if (refundSP > 0) {
                try {
                    MutableCharacterStatsAPI st = playerStats();
                    if (st != null) {
                        st.addStoryPoints(refundSP);
                    }
                } catch (Throwable t) {
                    log.error("军官专精：AI 核心移除退还故事点失败", t);
                }
            }
            // The log and the on-screen message appear only when something is actually returned.
            if (refund > 0 || refundSP > 0) {
                log.info("军官专精：检测到 AI 核心销毁（core=" + d.aiCoreId + "，已购 "
                        + d.levelsPurchased + " 次），退还"
                        + (refund > 0 ? "已购花费 " + (long) refund + " 到全局池" : "")
                        + (refund > 0 && refundSP > 0 ? "，" : "")
                        + (refundSP > 0 ? "故事点 " + refundSP : ""));
                try {
                    StringBuilder msg = new StringBuilder("已移除的 AI 核心退还 ");
                    if (refund > 0) {
                        msg.append((long) refund).append(" 全局专精点");
                    }
                    if (refundSP > 0) {
                        if (refund > 0) {
                            msg.append("与 ");
                        }
                        msg.append(refundSP).append(" 故事点");
                    }
                    // UI failures are ignored because the refund has already been applied.
                    Global.getSector().getCampaignUI().addMessage(msg.toString());
                } catch (Throwable ignored) {
                }
            }
            // The record is removed even when nothing was refunded, so a vanished person is never
            // processed twice.
            it.remove();
        }
    }

    /**
     * AI 核心移除检测脚本：每累计 5 秒（非暂停）调用一次 {@link #sweepVanished()}。
     */
    public static class SweepScript implements EveryFrameScript {

        /** 距上次扫描累计秒数。 */
        private float timer = 0f;

        @Override
        public boolean isDone() {
            // Never finishes; once added, it keeps running for the rest of the session.
            return false;
        }

        @Override
        public boolean runWhilePaused() {
            // Paused time is not counted, so sweeps only happen while the campaign is running.
            return false;
        }

        @Override
        public void advance(float amount) {
            // amount is the frame time added to the running total; sweeps happen once about 5
            // seconds have accumulated.
            timer += amount;
            if (timer < 5f) {
                return;
            }
            // Reset to 0 rather than reduced by 5, so any time past the threshold is dropped and
            // intervals are slightly longer than 5 seconds.
            timer = 0f;
            try {
                // Errors are swallowed so a failing sweep does not break the per-frame script
                // loop; the next interval tries again.
                PoAICoreManager.sweepVanished();
            } catch (Throwable ignored) {
            }
        }
    }
}
