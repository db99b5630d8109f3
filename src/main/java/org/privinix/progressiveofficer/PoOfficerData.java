/*
 * Holds one officer's progression record: points earned, points spent from the personal and shared
 * pools, purchase counts, and floor and last-written values for level and elite slots. It also
 * keeps the guidance-XP pool and banked totals and flags for one-time grants and refunds. All
 * fields are public and mutable. Every numeric field starts at zero and every flag at false,
 * except version, which starts at 1.
 */
package org.privinix.progressiveofficer;

/** 单个军官的养成数据。 */
public class PoOfficerData {
    /** 累计获得的养成点数 */
    public double points = 0d;

    /** 从个人余额中累计花出的点数 */
    public double spentFromPersonal = 0d;

    /** 从公共池累计花出的点数 */
    public double spentFromGlobal = 0d;

    /** 等级购买次数 */
    public int levelsPurchased = 0;

    /** 精英槽购买次数 */
    public int elitePurchases = 0;

    /** 导师购买次数 */
    public int mentorPurchases = 0;

    /** 数据版本号 */
    public int version = 1;

    /** 等级下限 */
    public int floorLevel = 0;
    /** 精英槽下限 */
    public int floorElite = 0;
    /** 最近一次写入的等级 */
    public int lastWrittenLevel = 0;
    /** 最近一次写入的精英槽 */
    public int lastWrittenElite = 0;
    /** 初始精英槽上限 */
    public int initialEliteCap = 0;

    /** 洗点锁定状态 */
    public boolean respecLocked = false;

    public int levelPriceReset = 0;
    public int eliteCapPriceReset = 0;
    public int elitePriceBase = 0;

    public boolean floorTrimmedV176 = false;
    /** 指导经验：未消化池 */
    public double xpBonusPool = 0d;
    /** 指导经验：已入账的累计量 */
    public double xpBanked = 0d;

    /** 固定系统官标记 */
    public boolean fixedSystemOfficer = false;

    /** 固定系统官返还已完成 */
    public boolean fixedRefundDone = false;

    public boolean sayaEliteGrantDone = false;

    public double sayaRestrictedPoints = 0d;
    public double sayaRestrictedSpent = 0d;
}
