/*
 * Keeps each player officer's bonus-XP pool ledger and the game's bonusXp stat in step every
 * frame, and banks experience for officers already at their effective max level once a battle's
 * xpGained appears. advance first settles any pending engagement, then walks the player fleet's
 * officers: a changed mirror is pushed into the ledger through PoCapManager.syncPoolToMirror, and
 * a zero mirror is refilled from the floored pool. captureEngagement has to be called while the
 * encounter dialog is still open so that settleBankedXp has a context to read. lastMirror and the
 * three pending fields are static, so every instance shares them, and resetSessionState clears
 * them at save boundaries.
 */
package org.privinix.progressiveofficer;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.campaign.FleetEncounterContextPlugin;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.FleetEncounterContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.privinix.progressiveofficer.ui.PoReflect;

/**
 * 附赠池账本跟随与满级存留经验共用的每帧观察器。
 *
 *   · 附赠池账本是事实来源；底层 bonusXp 只是展示镜像；
 *   · 镜像发生变化 → 按镜像同步账本；
 *   · bonusXp == 0 且池余额 > 0 → 按 floor(池余额) 回填镜像；
 *   · 交战结束、xpGained 就绪后，按交战时间份额 × xpGained / 军官数
 *     × CAPPED_XP_FRACTION 存入满级军官的 xpBanked；
 *   · 满级军官 = stats.getLevel() >= PoCapManager.effectiveMaxLevel；
 *   · 纯 AI 核不参与。
 */
public class PoXpBonusWatcher implements EveryFrameScript {

    private static final Logger log = Global.getLogger(PoXpBonusWatcher.class);

    /** personId -> 上次核对的底层 bonusXp 镜像。 */
    private static final Map<String, Long> lastMirror = new HashMap<String, Long>();

    /** 刚结束战斗的交战上下文。xpGained 就绪后结算；对话框仍开启时最多等 3600 帧，
     *  对话框关闭后最多等 600 帧，超时仍无经验则丢弃。 */
    private static FleetEncounterContext pendingContext = null;
    /** 交战时锁定的己方侧数据引用。 */
    private static FleetEncounterContextPlugin.DataForEncounterSide pendingSide = null;
    /**
     * Counts settle attempts since the last capture; captureEngagement resets it and the two
     * timeout limits in settleBankedXp are checked against it.
     */
    private static int pendingFrames = 0;

    /** 存档边界重置本会话的镜像缓存与待结算交战。 */
    public static void resetSessionState() {
        // With the cache empty, each officer's next reading is only recorded as a baseline, so a
        // value left over from another save is never diffed into the ledger.
        lastMirror.clear();
        pendingContext = null;
        pendingSide = null;
        pendingFrames = 0;
    }

    @Override
    public boolean isDone() {
        return false;
    }

    @Override
    public boolean runWhilePaused() {
        // Because the script does not run while paused, the frame-based timeouts count unpaused
        // frames only.
        return false;
    }

    @Override
    public void advance(float amount) {
        try {
            // Settlement runs before the mirror pass, so banked XP from a finished battle is
            // recorded before bonusXp is reconciled in the same frame.
            settleBankedXp();   // 先结算刚结束战斗的存留经验
            CampaignFleetAPI pf = Global.getSector() == null ? null
                    : Global.getSector().getPlayerFleet();
            if (pf == null || pf.getFleetData() == null) return;

            for (OfficerDataAPI od : pf.getFleetData().getOfficersCopy()) {
                PersonAPI person = od == null ? null : od.getPerson();
                if (person == null || person.getStats() == null) continue;
                if (PoAICoreManager.isPureAICore(person)) continue;

                PoOfficerData d = PoPersist.getOfficerData(person.getId());
                // Dropping the cache entry here means that when a pool later turns positive, its
                // first mirror reading becomes a fresh baseline instead of a diff against a stale
                // value.
                if (d == null || !Double.isFinite(d.xpBonusPool) || d.xpBonusPool <= 0D) {
                    lastMirror.remove(person.getId());
                    continue;
                }

                long mirror = person.getStats().getBonusXp();
                Long prev = lastMirror.get(person.getId());
                // On first sight no sync happens; only a change between two frames counts as an
                // edit to the ledger.
                if (prev == null) {
                    lastMirror.put(person.getId(), mirror);
                } else if (mirror != prev) {
                    PoCapManager.syncPoolToMirror(d, mirror);
                    // The cache stores the stat as read after the sync rather than `mirror`, so
                    // the cache matches what the stat holds now.
                    lastMirror.put(person.getId(), person.getStats().getBonusXp());
                }

                // Example: pool 1234.7 and bonusXp 0 sets the stat to 1234 and caches 1234, so the
                // next frame sees no change and does not sync back; the fractional part stays only
                // in the ledger.
                if (person.getStats().getBonusXp() == 0L) {
                    long refill = (long) Math.floor(d.xpBonusPool);
                    person.getStats().setBonusXp(refill);
                    lastMirror.put(person.getId(), refill);
                }
            }
        } catch (Throwable t) {
            // Catching Throwable keeps a failure inside this script; the officers not yet visited
            // are skipped for this frame and retried next frame.
            log.log(Level.ERROR, "军官专精：附赠池账本跟随异常", t);
        }
    }

    // ==================== 满级存留经验 ====================

    /** 从当前交互对话框登记交战上下文与己方侧数据。 */
    public static void captureEngagement() {
        try {
            CampaignUIAPI ui = Global.getSector() == null ? null : Global.getSector().getCampaignUI();
            InteractionDialogAPI dialog = ui == null ? null : ui.getCurrentInteractionDialog();
            // Returning here leaves any earlier pending engagement untouched.
            if (dialog == null || dialog.getPlugin() == null) return;
            Object ctx = dialog.getPlugin().getContext();
            if (!(ctx instanceof FleetEncounterContext)) return;
            FleetEncounterContext fec = (FleetEncounterContext) ctx;
            CampaignFleetAPI pf = Global.getSector().getPlayerFleet();
            pendingContext = fec;
            // 己方侧引用当场锁定。
            pendingSide = pf == null ? null : fec.getDataFor(pf);
            // A new capture replaces any earlier pending engagement and restarts its timeout.
            pendingFrames = 0;
        } catch (Throwable t) {
            log.log(Level.WARN, "军官专精：抓取交战上下文失败（满级存留经验本战跳过）", t);
        }
    }

    /** 每帧：xpGained 就绪则结算，否则继续等待；超时仍无经验则丢弃。 */
    private static void settleBankedXp() {
        if (pendingContext == null) return;
        pendingFrames++;
        try {
            // The field is read reflectively; a null or non-Number value becomes 0 and is treated
            // as not ready yet.
            Object xpObj = PoReflect.getField(pendingContext, "xpGained");
            float xpGained = xpObj instanceof Number ? ((Number) xpObj).floatValue() : 0f;
            if (!Float.isFinite(xpGained) || xpGained <= 0f) {
                // 对话框开启时最多等 3600 帧，关闭后最多等 600 帧。
                CampaignUIAPI ui = Global.getSector() == null ? null
                        : Global.getSector().getCampaignUI();
                boolean dialogClosed = ui == null || ui.getCurrentInteractionDialog() == null;
                // Example: if the dialog stays open for 700 frames and then closes, the count is
                // already above 600, so the engagement is dropped on the first closed frame.
                if (pendingFrames > 3600 || (dialogClosed && pendingFrames > 600)) {
                    pendingContext = null;
                    pendingSide = null;
                }
                return;
            }
            FleetEncounterContextPlugin.DataForEncounterSide side = pendingSide;
            if (side == null) {         // 锁定失败时的备用路径
                CampaignFleetAPI pf = Global.getSector().getPlayerFleet();
                side = pf == null ? null : pendingContext.getDataFor(pf);
            }
            // Pending state is cleared before the loop so that an engagement is settled at most
            // once; the catch block clears it as well.
            pendingContext = null;
            pendingSide = null;
            if (side == null) return;

            // The configured fraction is clamped to [0, 1], and a non-finite value becomes 0,
            // which ends settlement.
            float frac = (float) Math.max(0D, Math.min(1D,
                    Double.isFinite(PoConstants.CAPPED_XP_FRACTION)
                            ? PoConstants.CAPPED_XP_FRACTION : 0D));
            if (!Float.isFinite(frac) || frac <= 0f) return;

            float maxTime = side.getMaxTimeDeployed();
            if (!Float.isFinite(maxTime)) maxTime = 1f;
            // A floor of 1 keeps the share division away from zero and non-finite values.
            maxTime = Math.max(1f, maxTime);
            Map<PersonAPI, FleetEncounterContextPlugin.DataForEncounterSide.OfficerEngagementData> officers =
                    side.getOfficerData();
            // The divisor counts every officer entry on the side, including ones skipped below, so
            // each capped officer gets a per-head share of the whole side.
            int deployed = Math.max(1, officers == null ? 1 : officers.size());
            if (officers == null || officers.isEmpty()) return;

            for (Map.Entry<PersonAPI, FleetEncounterContextPlugin.DataForEncounterSide.OfficerEngagementData> e
                    : officers.entrySet()) {
                PersonAPI p = e.getKey();
                FleetEncounterContextPlugin.DataForEncounterSide.OfficerEngagementData ed = e.getValue();
                // Only player-fleet officers that are not pure AI cores, not fixed-system locked,
                // not natively limited and at or above their effective max level are credited.
                if (p == null || ed == null || ed.sourceFleet == null
                        || !ed.sourceFleet.isPlayerFleet()
                        || ed.sourceFleet.getFleetData().getOfficerData(p) == null
                        || p.getStats() == null
                        || PoAICoreManager.isPureAICore(p)
                        || PoCapManager.fixedSystemLocked(p)
                        || PoCapManager.isNativeLimited(p, false)
                        || p.getStats().getLevel() < PoCapManager.effectiveMaxLevel(p)) continue;

                float tf = Float.isFinite(ed.timeDeployed) ? ed.timeDeployed : 0f;
                float share = tf / maxTime;
                if (!Float.isFinite(share) || share < 0f) share = 0f;
                if (share > 1f) share = 1f;
                // Example: timeDeployed 90, maxTime 120, xpGained 4000 and 4 entries gives share
                // 0.75 and teamXp = (long)(0.75 × 4000 / 4) = 750; with a fraction of 0.5, add is
                // 375.
                long teamXp = (long) (share * xpGained / deployed);
                if (teamXp <= 0L) continue;
                double add = teamXp * frac;
                if (!Double.isFinite(add) || add <= 0D) continue;

                PoOfficerData d = PoPersist.getOfficerData(p.getId());
                // A negative or non-finite bank restarts from 0, and the new total is written only
                // if it is finite.
                double current = Double.isFinite(d.xpBanked) && d.xpBanked > 0D ? d.xpBanked : 0D;
                current += add;
                if (Double.isFinite(current)) {
                    d.xpBanked = current;
                }
                log.log(Level.INFO, "军官专精：满级存留经验 +" + (long) add
                        + "（军官=" + p.getNameString()
                        + "，本应获得 " + teamXp + "，存留累计 " + (long) d.xpBanked + "）");
            }
        } catch (Throwable t) {
            pendingContext = null;
            pendingSide = null;
            log.log(Level.ERROR, "军官专精：满级存留经验结算失败", t);
        }
    }
}
