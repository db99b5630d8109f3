/*
 * Keeps the mod's ledgers in the sector's persistent-data map: a per-officer map of PoOfficerData,
 * one shared PoGlobalPool, and a map of PoAICoreData. loadData must run first on each load. It
 * creates any missing keys, runs the one-time divide-by-100 rescale guarded by a stored flag, and
 * then resets non-finite stored numbers to zero. After that, credits split gross points between an
 * officer and the pool, and trySpend charges the officer and, when the pool's subsidy flag is on,
 * also the pool. compensate undoes a trySpend result, and respecRefund returns part of what was
 * spent. Every write computes the new value first and stores it only when it is finite, so a
 * refused input leaves the balances unchanged.
 */
package org.privinix.progressiveofficer;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.OfficerDataAPI;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 仓库：读写军官账本、全局点池与 AI 核心账本这几个持久域。
 *
 * <p>点数以浮点精确值存储。旧档存储的是 {@code 点数 ×100}，需一次性
 * {@code /100} 折算 —— 由 {@link #migrateScaleV2()} 用持久标记保证只跑一次（幂等）。</p>
 */
public final class PoPersist {

    /** 一笔花费的拆分结果。 */
    public static class SpendResult {
        /** 从个人余额中扣了多少（含受限点部分）。 */
        public double fromPersonal;
        /** 从全局点池中扣了多少。HumanSubsidy=false 时恒为 0。 */
        public double fromGlobal;
        /** 其中从 sayaRestrictedPoints 中扣了多少。 */
        public double fromRestricted;
    }

    /**
     * Every refusal and repair is logged as a warning here, so a refusal shows only in the log and
     * in the return value.
     */
    private static final Logger log = Logger.getLogger(PoPersist.class);

    /**
     * Holds only static members and is never instantiated.
     */
    private PoPersist() {}

    /** 模块初始化：确保所有域键存在，并把旧档位折算到新本位。 */
    public static void loadData() {
        // Only an absent key triggers creation, so ledgers loaded from an earlier save are kept as
        // they are.
        Map personData = (Map) Global.getSector().getPersistentData()
                .get(PoConstants.PERSIST_PERSON_DATA);
        if (personData == null) {
            Global.getSector().getPersistentData()
                    .put(PoConstants.PERSIST_PERSON_DATA, new LinkedHashMap<String, PoOfficerData>());
        }
        Object pool = Global.getSector().getPersistentData()
                .get(PoConstants.PERSIST_GLOBAL_POOL);
        // A stored pool is never replaced, so its balance and subsidy setting survive the load.
        if (pool == null) {
            Global.getSector().getPersistentData()
                    .put(PoConstants.PERSIST_GLOBAL_POOL, new PoGlobalPool());
        }
        Object coreData = Global.getSector().getPersistentData()
                .get(PoConstants.PERSIST_AI_CORE_DATA);
        if (coreData == null) {
            Global.getSector().getPersistentData()
                    .put(PoConstants.PERSIST_AI_CORE_DATA, new LinkedHashMap<String, PoAICoreData>());
        }
        // 旧档存的是「点数 ×100」，一次性折算到十进制本位。
        migrateScaleV2();
        // 自愈放在迁移之后：非有限值 /100 仍是非有限值，在此一并清除。
        sanitizeLoadedData();
    }

    /**
     * 读档自愈：把持久化账本里任何非有限值（NaN/Infinity）重置为 0。
     * <p>只重置非有限字段为 0，不改动任何仍有限的值。</p>
     *
     * @return 本次修复的字段总数（0 = 档位干净）
     */
    public static int sanitizeLoadedData() {
        // Counts every field reset across the pool, officers and cores, so a caller can tell a
        // clean save (0) from a repaired one.
        int fixed = 0;
        // 1) 全局共有池。
        PoGlobalPool pool = getGlobalPool();
        if (pool != null && !Double.isFinite(pool.points)) {
            log.warn("[ProgressiveOfficer] 读档自愈：全局专精点池检测到非有限值 " + pool.points + "，已重置为 0");
            pool.points = 0.0;
            fixed++;
        }
        // 2) 每名军官的浮点账本字段。
        Map<String, PoOfficerData> personMap = getPersonDataMap();
        // Each field is checked on its own, so a bad field is zeroed without changing the
        // officer's other finite values; entries are changed in place and never removed.
        for (Map.Entry<String, PoOfficerData> entry : personMap.entrySet()) {
            PoOfficerData data = entry.getValue();
            // Null entries are skipped and left in the map.
            if (data == null) continue;
            String who = describeOfficerId(entry.getKey());
            if (!Double.isFinite(data.points)) {
                log.warn("[ProgressiveOfficer] 读档自愈：军官 " + who + " 字段 points 非有限值 " + data.points + "，已重置为 0");
                data.points = 0.0; fixed++;
            }
            if (!Double.isFinite(data.spentFromPersonal)) {
                log.warn("[ProgressiveOfficer] 读档自愈：军官 " + who + " 字段 spentFromPersonal 非有限值 " + data.spentFromPersonal + "，已重置为 0");
                data.spentFromPersonal = 0.0; fixed++;
            }
            if (!Double.isFinite(data.spentFromGlobal)) {
                log.warn("[ProgressiveOfficer] 读档自愈：军官 " + who + " 字段 spentFromGlobal 非有限值 " + data.spentFromGlobal + "，已重置为 0");
                data.spentFromGlobal = 0.0; fixed++;
            }
            if (!Double.isFinite(data.sayaRestrictedPoints)) {
                log.warn("[ProgressiveOfficer] 读档自愈：军官 " + who + " 字段 sayaRestrictedPoints 非有限值 " + data.sayaRestrictedPoints + "，已重置为 0");
                data.sayaRestrictedPoints = 0.0; fixed++;
            }
            if (!Double.isFinite(data.sayaRestrictedSpent)) {
                log.warn("[ProgressiveOfficer] 读档自愈：军官 " + who + " 字段 sayaRestrictedSpent 非有限值 " + data.sayaRestrictedSpent + "，已重置为 0");
                data.sayaRestrictedSpent = 0.0; fixed++;
            }
            if (!Double.isFinite(data.xpBonusPool)) {
                log.warn("[ProgressiveOfficer] 读档自愈：军官 " + who + " 字段 xpBonusPool 非有限值 " + data.xpBonusPool + "，已重置为 0");
                data.xpBonusPool = 0.0; fixed++;
            }
            if (!Double.isFinite(data.xpBanked)) {
                log.warn("[ProgressiveOfficer] 读档自愈：军官 " + who + " 字段 xpBanked 非有限值 " + data.xpBanked + "，已重置为 0");
                data.xpBanked = 0.0; fixed++;
            }
        }
        // 3) AI 核心账本的 spentTotal。
        Map<String, PoAICoreData> coreMap = getAICoreDataMap();
        // Only spentTotal is checked on cores; the log line carries both the map key and the
        // core's aiCoreId.
        for (Map.Entry<String, PoAICoreData> entry : coreMap.entrySet()) {
            PoAICoreData cd = entry.getValue();
            if (cd == null) continue;
            if (!Double.isFinite(cd.spentTotal)) {
                String coreId = entry.getKey();
                log.warn("[ProgressiveOfficer] 读档自愈：AI 核心（id=" + coreId
                        + ", core=" + cd.aiCoreId + "）字段 spentTotal 非有限值 " + cd.spentTotal + "，已重置为 0");
                cd.spentTotal = 0.0; fixed++;
            }
        }
        if (fixed > 0) {
            log.warn("[ProgressiveOfficer] 读档自愈完成：共修复 " + fixed + " 个非有限账本字段");
        }
        return fixed;
    }

    /**
     * 给一个军官 id 配一个人类可读名字以便诊断日志。
     * <p>在玩家舰队的军官中按 id 匹配，取 name + "(id=xxx)"；拿不到时降级到纯 id，
     * 任何异常都被捕获，绝不抛出。</p>
     */
    private static String describeOfficerId(String id) {
        // A null id gets fixed text instead of reaching id.equals below.
        if (id == null) return "null";
        try {
            // Every link from the sector to the officer list is checked because this may run
            // before the fleet exists; if any link is missing, the plain id form is used.
            if (Global.getSector() != null
                    && Global.getSector().getPlayerFleet() != null
                    && Global.getSector().getPlayerFleet().getFleetData() != null
                    && Global.getSector().getPlayerFleet().getFleetData().getOfficersCopy() != null) {
                for (OfficerDataAPI od : Global.getSector().getPlayerFleet()
                        .getFleetData().getOfficersCopy()) {
                    if (od == null || od.getPerson() == null) continue;
                    // Matches the person's id, the same key used by the officer map; officers
                    // outside the player fleet fall through to the plain id.
                    if (id.equals(od.getPerson().getId())) {
                        return od.getPerson().getNameString() + " (id=" + id + ")";
                    }
                }
            }
        } catch (Throwable ignored) {
            // 诊断 helper 绝不抛出
        }
        return "id=" + id;
    }

    /**
     * 一次性迁移：旧档把点数存成了 {@code 点数 ×100}。
     * 这里把军官的 points / spentFromPersonal / spentFromGlobal 与全局池一次性 {@code /100}，
     * 幂等：用持久标记保证只跑一次。
     */
    private static void migrateScaleV2() {
        // The flag is stored in the same persistent map as the ledgers, so it is saved with them
        // and a reloaded save skips the rescale.
        Map<String, Object> store = Global.getSector().getPersistentData();
        // A missing or non-Boolean value counts as not yet migrated.
        if (Boolean.TRUE.equals(store.get(PoConstants.PERSIST_SCALE_MARKER))) return;

        Map<String, PoOfficerData> personData = getPersonDataMap();
        // Only points, spentFromPersonal and spentFromGlobal are rescaled; the other officer
        // fields keep their stored values. Example: a stored points value of 1250 becomes 12.5.
        for (PoOfficerData data : personData.values()) {
            if (data == null) continue;
            data.points /= 100.0;
            data.spentFromPersonal /= 100.0;
            data.spentFromGlobal /= 100.0;
        }
        PoGlobalPool pool = getGlobalPool();
        // getGlobalPool creates a pool when none is stored, so this never dereferences null; a
        // stored 300 becomes 3.0.
        pool.points /= 100.0;

        // The flag is set last, so the rescale is recorded as done only after every division has
        // run.
        store.put(PoConstants.PERSIST_SCALE_MARKER, Boolean.TRUE);
        log.info("[ProgressiveOfficer] V1.3.2 数值 /100 旧档迁移完成：军官 "
                + personData.size() + " 名，池 " + pool.points);
    }

    // ========== 军官账本与全局点池访问器 ==========

    @SuppressWarnings("unchecked")
    public static Map<String, PoOfficerData> getPersonDataMap() {
        // Returns the stored map itself, so changes made through it are saved with no separate
        // write-back; a missing key is replaced by a new empty map.
        Map map = (Map) Global.getSector().getPersistentData()
                .get(PoConstants.PERSIST_PERSON_DATA);
        if (map == null) {
            map = new LinkedHashMap<String, PoOfficerData>();
            Global.getSector().getPersistentData()
                    .put(PoConstants.PERSIST_PERSON_DATA, map);
        }
        return map;
    }

    /**
     * The returned object is the stored one, so assigning its points field updates the save
     * directly.
     */
    public static PoGlobalPool getGlobalPool() {
        PoGlobalPool pool = (PoGlobalPool) Global.getSector().getPersistentData()
                .get(PoConstants.PERSIST_GLOBAL_POOL);
        if (pool == null) {
            pool = new PoGlobalPool();
            Global.getSector().getPersistentData()
                    .put(PoConstants.PERSIST_GLOBAL_POOL, pool);
        }
        return pool;
    }

    // ========== AI 核心账本与军官账本访问器 ==========

    /** 返回 AI 核心账本 Map，不存在时创建。 */
    @SuppressWarnings("unchecked")
    public static Map<String, PoAICoreData> getAICoreDataMap() {
        Map map = (Map) Global.getSector().getPersistentData()
                .get(PoConstants.PERSIST_AI_CORE_DATA);
        if (map == null) {
            map = new LinkedHashMap<String, PoAICoreData>();
            Global.getSector().getPersistentData()
                    .put(PoConstants.PERSIST_AI_CORE_DATA, map);
        }
        return map;
    }

    /** 按 id 查出一个 AI 核心账本，没有则返回 null。 */
    public static PoAICoreData findAICoreData(String id) {
        // Unlike getOfficerData, a miss returns null and adds nothing to the map.
        return getAICoreDataMap().get(id);
    }

    /** 按军官 id 取账本，不存在时创建默认项。 */
    public static PoOfficerData getOfficerData(String personId) {
        // A miss inserts a default entry, so even a read-only lookup adds the officer to the saved
        // map; personId is used as given, including null.
        PoOfficerData data = getPersonDataMap().get(personId);
        if (data == null) {
            data = new PoOfficerData();
            getPersonDataMap().put(personId, data);
        }
        return data;
    }

    /**
     * 比率入账：把毛入账按 (1-GLOBAL_POOL_TAX) / GLOBAL_POOL_TAX 拆成个人份与池份分别入账，
     * 税率先钳位到 [0,1]。成功入账后解除该军官的重置锁。
     *
     * @return 实际写入该军官个人账的部分；拒绝入账时为 0。
     */
    public static double creditOfficer(String personId, double gross) {
        // NaN or infinite gross is refused before any ledger is touched or created.
        if (!Double.isFinite(gross)) {
            log.warn("[ProgressiveOfficer] creditOfficer 拒绝非有限入账值：" + gross
                    + "（personId=" + personId + "）");
            return 0.0;
        }
        // Zero and negative gross credit nothing.
        if (!(gross > 0.0)) return 0.0;
        // Because the tax is clamped, a value above 1 sends everything to the pool, and a negative
        // or non-finite value sends everything to the officer.
        double tax = clamp01(PoConstants.GLOBAL_POOL_TAX);
        // Example with a tax of 0.2 and gross 10: personal is 8.0 and the pool share is 2.0, which
        // together give back gross.
        double personal = gross * (1.0 - tax);
        double pool = gross * tax;
        if (!Double.isFinite(personal) || !Double.isFinite(pool)) {
            log.warn("[ProgressiveOfficer] creditOfficer 拒绝非有限拆分值：personal=" + personal + ", poolShare=" + pool);
            return 0.0;
        }
        // The entry is created before the final check, so a refused credit can still leave a new
        // default entry behind.
        PoOfficerData data = getOfficerData(personId);
        // 先算出新值，两者都有限时才整体写入。
        double newPersonal = data.points + personal;
        double newPool = getGlobalPool().points + pool;
        if (!Double.isFinite(newPersonal) || !Double.isFinite(newPool)) {
            log.warn("[ProgressiveOfficer] creditOfficer 拒绝入账（当前或累加后非有限：personPoints="
                    + data.points + ", poolPoints=" + getGlobalPool().points + ", gross=" + gross + "）");
            return 0.0;
        }
        // Both balances are written only after both sums pass the check, so the officer and the
        // pool are never half credited.
        data.points = newPersonal;
        getGlobalPool().points = newPool;
        // 有新入账时解除重置锁。
        data.respecLocked = false;
        // Returns only the personal share, which is 8.0 in the example above.
        return personal;
    }

    /**
     * Adds to the pool with no tax and no officer. Negative amounts are accepted, and nothing here
     * keeps the balance at or above zero.
     */
    public static double addGlobalPoints(double amount) {
        if (!Double.isFinite(amount)) {
            log.warn("[ProgressiveOfficer] addGlobalPoints 拒绝非有限值：" + amount);
            // The unchanged balance is returned, so the return value alone cannot tell a refused
            // add from an add of zero.
            return getGlobalPool().points;
        }
        // 先算新值，有限才入账，否则拒绝。
        double newValue = getGlobalPool().points + amount;
        if (!Double.isFinite(newValue)) {
            log.warn("[ProgressiveOfficer] addGlobalPoints 拒绝入账（当前或累加后非有限：poolPoints="
                    + getGlobalPool().points + ", amount=" + amount + "）");
            return getGlobalPool().points;
        }
        getGlobalPool().points = newValue;
        return newValue;
    }

    /**
     * 直接给军官个人余额加点（不经池税拆分）。
     *
     * @return 该军官加点后的余额；拒绝时为原余额。
     */
    public static double addPointsDirect(String personId, double amount) {
        // The entry is fetched, and created if missing, before the input check, so even a refused
        // add registers the officer.
        PoOfficerData data = getOfficerData(personId);
        if (!Double.isFinite(amount)) {
            log.warn("[ProgressiveOfficer] addPointsDirect 拒绝非有限值：" + amount
                    + "（personId=" + personId + "）");
            return data.points;
        }
        // 先算新值，有限才入账，否则拒绝。
        double newValue = data.points + amount;
        if (!Double.isFinite(newValue)) {
            log.warn("[ProgressiveOfficer] addPointsDirect 拒绝入账（当前或累加后非有限：personPoints="
                    + data.points + ", amount=" + amount + "）");
            return data.points;
        }
        // Unlike creditOfficer, this leaves respecLocked as it was and sends nothing to the pool.
        data.points = newValue;
        return newValue;
    }

    /**
     * 该军官当前可支付的点数：个人余额，HumanSubsidy=true 时再加全局池（与 trySpend 一致）。
     * 非有限部分按 0 计。
     */
    public static double effectiveBalance(String personId) {
        double points = getOfficerData(personId).points;
        double total = getGlobalPool().points;
        double personal = Double.isFinite(points) ? points : 0.0;
        double global = getGlobalPool().isHumanSubsidy() && Double.isFinite(total) ? total : 0.0;
        return personal + global;
    }

    /** 可转化为全局点的个人点数：个人余额扣除沙耶入队赠点（受限点），不低于 0。 */
    public static double shareablePersonalPoints(PoOfficerData data) {
        if (data == null || !Double.isFinite(data.points)) return 0.0;
        double restricted = Double.isFinite(data.sayaRestrictedPoints)
                ? Math.max(0.0, data.sayaRestrictedPoints) : 0.0;
        return Math.max(0.0, data.points - restricted);
    }

    /**
     * 只从全局池扣费（AI 核心用）。
     *
     * @return 成功扣费为 true；余额不足或数值非法时 false，余额不变。
     */
    public static boolean trySpendGlobalOnly(double cost) {
        if (!Double.isFinite(cost) || cost < 0.0) {
            log.warn("[ProgressiveOfficer] trySpendGlobalOnly 拒绝非法花费：" + cost);
            return false;
        }
        double total = getGlobalPool().points;
        // 与 trySpend 相同，允许 1e-6 的舍入误差。
        if (!Double.isFinite(total) || total + 1e-06 < cost) return false;
        double newTotal = total - cost;
        if (!Double.isFinite(newTotal)) return false;
        getGlobalPool().points = newTotal;
        return true;
    }

    // ========== 扣费 ==========

    /**
     * 扣费：
     * <ul>
     *   <li>{@code HumanSubsidy=true}：先扣个人 {@code min(personPoints, cost)}，不足部分从全局池扣</li>
     *   <li>{@code HumanSubsidy=false}：只从个人余额扣 cost</li>
     * </ul>
     * 同时更新 per-person 的 spentFromPersonal / spentFromGlobal 与 S.A.Y.A. 受限点计数
     * （受限点优先从个人扣费部分中抵扣）。
     *
     * @return 扣费拆分结果；余额不足或数值非法时返回 null。
     */
    public static SpendResult trySpend(String personId, double cost) {
        // A bad cost returns null, the same signal as an unaffordable cost; a cost of 0 passes and
        // yields an all-zero result.
        if (!Double.isFinite(cost) || cost < 0.0) {
            log.warn("[ProgressiveOfficer] trySpend 拒绝非法花费：" + cost
                    + "（personId=" + personId + "）");
            return null;
        }
        PoOfficerData data = getOfficerData(personId);
        double points = data.points;
        double total = getGlobalPool().points;
        // The counters are read into cleaned copies, with negative and non-finite values becoming
        // 0; the writes below start from these copies, so a bad stored counter is overwritten
        // rather than added to.
        double restrictedPoints = Double.isFinite(data.sayaRestrictedPoints)
                ? Math.max(0.0, data.sayaRestrictedPoints) : 0.0;
        double restrictedSpent = Double.isFinite(data.sayaRestrictedSpent)
                ? Math.max(0.0, data.sayaRestrictedSpent) : 0.0;
        double spentPersonal = Double.isFinite(data.spentFromPersonal)
                ? Math.max(0.0, data.spentFromPersonal) : 0.0;
        double spentGlobal = Double.isFinite(data.spentFromGlobal)
                ? Math.max(0.0, data.spentFromGlobal) : 0.0;
        // The subsidy flag is read on every call, so changing it changes how the very next spend
        // is split.
        if (!getGlobalPool().isHumanSubsidy()) {
            // HumanSubsidy=false 时只扣个人余额。
            if (!Double.isFinite(points) || points + 1e-06 < cost) return null;
            // The check above allows a shortfall of up to 1e-6, so a balance of 4.9999995 can pay
            // a cost of 5 and ends at about -5e-7.
            double newPoints = points - cost;
            if (!Double.isFinite(newPoints)) return null;
            // Restricted points are drawn first out of the personal charge. With 2 restricted and
            // a cost of 5, those 2 move from sayaRestrictedPoints to sayaRestrictedSpent.
            double fromRestricted = Math.min(restrictedPoints, cost);
            data.points = newPoints;
            data.sayaRestrictedPoints = Math.max(0.0, restrictedPoints - fromRestricted);
            data.sayaRestrictedSpent = restrictedSpent + fromRestricted;
            // Only the part not covered by restricted points counts as personal spending, 3 in the
            // example, so each unit of cost is recorded in exactly one counter.
            data.spentFromPersonal = spentPersonal + (cost - fromRestricted);
            // spentFromGlobal 不动。
            SpendResult r = new SpendResult();
            r.fromPersonal = cost;
            r.fromGlobal = 0.0;
            r.fromRestricted = fromRestricted;
            return r;
        }
        // HumanSubsidy=true：两段式，个人先、池兜底，要求 points + total ≥ cost。
        if (!Double.isFinite(points) || !Double.isFinite(total)) return null;
        // Affordability uses the combined balance, so the officer alone may hold less than the
        // cost.
        double sum = points + total;
        if (!Double.isFinite(sum) || sum + 1e-06 < cost) return null;
        // Example: points 3, pool 10 and cost 5 give fromPersonal 3 and fromPool 2, leaving the
        // officer at 0 and the pool at 8.
        double fromPersonal = Math.min(points, cost);
        double fromPool = cost - fromPersonal;
        if (!Double.isFinite(fromPersonal) || !Double.isFinite(fromPool)) return null;
        double newPersonPoints = points - fromPersonal;
        double newPoolPoints = total - fromPool;
        if (!Double.isFinite(newPersonPoints) || !Double.isFinite(newPoolPoints)) return null;
        // Restricted points offset only the personal portion. With 1 restricted in the example,
        // sayaRestrictedSpent grows by 1, spentFromPersonal by 2 and spentFromGlobal by 2.
        double fromPersonalRestricted = Math.min(restrictedPoints, fromPersonal);
        data.points = newPersonPoints;
        getGlobalPool().points = newPoolPoints;
        data.sayaRestrictedPoints = Math.max(0.0, restrictedPoints - fromPersonalRestricted);
        data.sayaRestrictedSpent = restrictedSpent + fromPersonalRestricted;
        data.spentFromPersonal = spentPersonal + (fromPersonal - fromPersonalRestricted);
        data.spentFromGlobal = spentGlobal + fromPool;
        SpendResult r = new SpendResult();
        r.fromPersonal = fromPersonal;
        r.fromGlobal = fromPool;
        r.fromRestricted = fromPersonalRestricted;
        return r;
    }

    // ========== 回滚 ==========

    /**
     * 回滚一笔花费：把 {@code result} 中的个人部分退回 data.points、受限部分退回 sayaRestrictedPoints、
     * 池部分退回全局池，并相应减少 spentFrom* 与 sayaRestrictedSpent 计数（不低于 0）。
     */
    public static void compensate(String personId, SpendResult result) {
        if (result == null) return;
        // 非有限或非正的金额按 0 处理。
        double personal = Double.isFinite(result.fromPersonal) && result.fromPersonal > 0 ? result.fromPersonal : 0.0;
        double global = Double.isFinite(result.fromGlobal) && result.fromGlobal > 0 ? result.fromGlobal : 0.0;
        double restricted = Double.isFinite(result.fromRestricted) && result.fromRestricted > 0 ? result.fromRestricted : 0.0;
        if (!Double.isFinite(result.fromPersonal) || !Double.isFinite(result.fromGlobal)
                || !Double.isFinite(result.fromRestricted)) {
            log.warn("[ProgressiveOfficer] compensate 检测到非有限回滚金额，已钳位为 0");
        }
        // Expects a result from trySpend for the same officer. fromPersonal already includes the
        // restricted part, so all of it returns to points, while the restricted part is also
        // restored to sayaRestrictedPoints.
        PoOfficerData data = getOfficerData(personId);
        if (data != null) {
            if (personal > 0) {
                double newPp = data.points + personal;
                if (Double.isFinite(newPp)) data.points = newPp;
                else log.warn("[ProgressiveOfficer] compensate 跳过非有限 data.points 回滚");
            }
            // Moves the restricted part from sayaRestrictedSpent back to sayaRestrictedPoints,
            // with the spent counter floored at 0.
            if (restricted > 0) {
                double newRestricted = (Double.isFinite(data.sayaRestrictedPoints)
                        ? Math.max(0.0, data.sayaRestrictedPoints) : 0.0) + restricted;
                if (Double.isFinite(newRestricted)) data.sayaRestrictedPoints = newRestricted;
                data.sayaRestrictedSpent = Math.max(0.0,
                        (Double.isFinite(data.sayaRestrictedSpent) ? Math.max(0.0, data.sayaRestrictedSpent) : 0.0)
                                - restricted);
            }
            // trySpend recorded personal spending without the restricted part, so only the rest is
            // subtracted here; a result of personal 3 with restricted 1 subtracts 2.
            double remainingPersonal = Math.max(0.0, personal - restricted);
            data.spentFromPersonal = Math.max(0.0,
                    (Double.isFinite(data.spentFromPersonal) ? Math.max(0.0, data.spentFromPersonal) : 0.0)
                            - remainingPersonal);
            data.spentFromGlobal = Math.max(0.0,
                    (Double.isFinite(data.spentFromGlobal) ? Math.max(0.0, data.spentFromGlobal) : 0.0)
                            - global);
        }
        // The pool is refunded after the officer, and the refund is skipped when the sum would not
        // be finite; respecLocked is never changed.
        if (global > 0) {
            double newGp = getGlobalPool().points + global;
            if (Double.isFinite(newGp)) getGlobalPool().points = newGp;
            else log.warn("[ProgressiveOfficer] compensate 跳过非有限 globalPool.points 回滚");
        }
    }

    // ========== 重置退款 ==========

    /** 重置退款，不返还等级 / 精英训练成本。 */
    public static double respecRefund(PoOfficerData data) {
        // Zero levels and elites leave both training loops empty, so only spending is refunded.
        return respecRefund(data, 0, 0);
    }

    /**
     * 重置退款：已花费点数 × RESPEC_REFUND_FRACTION，按个人 / 全局的花费比例分别退回个人余额与全局池；
     * 另把第 2..levels 级的 levelCost 与第 1..elites 次的 eliteCost 之和按同一比例退回个人余额。
     * 随后清零 spentFrom* 与 levelsPurchased / elitePurchases。
     *
     * @return 退款总额（花费退款 + 训练成本退款）
     */
    public static double respecRefund(PoOfficerData data, int levels, int elites) {
        if (data == null) return 0.0;
        // Clamped so the refund never exceeds what was spent, and a bad constant refunds nothing.
        double frac = clamp01(PoConstants.RESPEC_REFUND_FRACTION);
        // 非有限或负的花费计数按 0 处理。
        double spentPersonal = Double.isFinite(data.spentFromPersonal) && data.spentFromPersonal > 0.0 ? data.spentFromPersonal : 0.0;
        double spentGlobal = Double.isFinite(data.spentFromGlobal) && data.spentFromGlobal > 0.0 ? data.spentFromGlobal : 0.0;
        // If the two counters overflow when added, both are treated as 0 and no spending is
        // refunded.
        double totalSpent = spentPersonal + spentGlobal;
        if (!Double.isFinite(totalSpent)) { spentPersonal = 0.0; spentGlobal = 0.0; totalSpent = 0.0; }
        double refundSpend = totalSpent * frac;
        // 按花费来源比例拆分退款。
        double refundPersonal = totalSpent > 0.0 ? refundSpend * (spentPersonal / totalSpent) : 0.0;
        double refundGlobal = refundSpend - refundPersonal;
        if (!Double.isFinite(refundPersonal)) refundPersonal = 0.0;
        if (!Double.isFinite(refundGlobal)) refundGlobal = 0.0;

        // 训练成本退款，全部计入个人。
        double trainPoints = 0.0;
        // Level costs start at level 2, so levels of 0 or 1 add nothing; levels 3 sums
        // levelCost(2) and levelCost(3).
        for (int l = 2; l <= levels; l++) {
            trainPoints += PoEconomy.levelCost(l);
        }
        for (int e = 1; e <= elites; e++) {
            trainPoints += PoEconomy.eliteCost(e);
        }
        // The training refund uses the same fraction but goes entirely to the officer's balance.
        double refundTrain = trainPoints * frac;
        if (!Double.isFinite(refundTrain)) refundTrain = 0.0;
        // An addition is skipped when the new balance would not be finite; the resets below happen
        // either way.
        double refundPersonalTotal = refundPersonal + refundTrain;
        if (Double.isFinite(refundPersonalTotal) && refundPersonalTotal > 0.0) {
            double newPp = data.points + refundPersonalTotal;
            if (Double.isFinite(newPp)) data.points = newPp;
            else log.warn("[ProgressiveOfficer] respecRefund 检测到非有限个人余额，跳过返还累加");
        }
        if (Double.isFinite(refundGlobal) && refundGlobal > 0.0) {
            double newPool = getGlobalPool().points + refundGlobal;
            if (Double.isFinite(newPool)) getGlobalPool().points = newPool;
            else log.warn("[ProgressiveOfficer] respecRefund 检测到非有限全局池，跳过返还累加");
        }
        // After these resets, a second call refunds no spending. Training refunds come from the
        // caller's levels and elites arguments, not these fields, and the restricted counters are
        // left alone.
        data.spentFromPersonal = 0.0;
        data.spentFromGlobal = 0.0;
        data.levelsPurchased = 0;
        data.elitePurchases = 0;
        // The total counts both parts, including the pool share; the example above with no
        // training returns 20.
        return refundSpend + refundTrain;
    }

    /** 钳位到 [0, 1]；NaN/Inf 与负数 → 0.0。 */
    private static double clamp01(double v) {
        // Examples: 1.5 becomes 1.0, -0.2 becomes 0.0, and 0.35 is returned unchanged.
        if (!Double.isFinite(v) || v < 0.0) return 0.0;
        if (v > 1.0) return 1.0;
        return v;
    }
}
