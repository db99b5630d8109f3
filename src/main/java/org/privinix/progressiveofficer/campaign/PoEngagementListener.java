/*
 * Turns each player engagement into specialization points for officers, adds the player flagship's
 * share to a global pool, and reports the result. reportShownInteractionDialog stores the latest
 * dialog, and later steps use it for the report text panel and the encounter difficulty.
 * reportPlayerEngagement calls settle. When a deployment list exists, settle uses the per-ship
 * damage recorded by PoContributionTracker. Without one, settleAutoresolve estimates shares from
 * enemy losses. Both paths build per-person share maps and pass them to finishSettle, which
 * credits through PoPersist, adds a floor pool and an idle-officer share, logs, and then prints.
 */
package org.privinix.progressiveofficer.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BaseCampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.EngagementResultForFleetAPI;
import com.fs.starfarer.api.campaign.FleetEncounterContextPlugin;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.DeployedFleetMemberAPI;
import com.fs.starfarer.api.combat.EngagementResultAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.FleetEncounterContext;
import com.fs.starfarer.api.util.Misc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.privinix.progressiveofficer.PoConstants;
import org.privinix.progressiveofficer.PoEconomy;
import org.privinix.progressiveofficer.PoPersist;
import org.privinix.progressiveofficer.PoXpBonusWatcher;
import org.privinix.progressiveofficer.combat.PoCombatMath;
import org.privinix.progressiveofficer.combat.PoContributionTracker;

/** 监听战后结果，结算参战军官的专精点，并报告给玩家。 */
public class PoEngagementListener extends BaseCampaignEventListener {

    private static final Logger log = Global.getLogger(PoEngagementListener.class);

    /**
     * Both settle and settleAutoresolve use this same weight, so the tracked and estimated paths
     * value a lost enemy hull the same way.
     */
    private static final float CR_COST_DP_WEIGHT = 0.6f; // CR-cost weight is max(supplies, 0.6 * DP)

    /**
     * This is the fraction of the battle total that each player ship receives as its post-battle
     * share. For example, a total of 1000 gives 25 per ship, or 50 for a civilian hull.
     */
    private static final float POST_BATTLE_XP_FRACTION = 0.025f;
    /**
     * A hull counts as civilian in both paths when isCivilian is true, or when it has the civgrade
     * hull mod without militarized_subsystems.
     */
    private static final float POST_BATTLE_CIVILIAN_MULTIPLIER = 2.0f;
    // 自动战斗时非民用舰的战后份额倍率
    private static final float POST_BATTLE_AUTO_PURSUIT_MULTIPLIER = 4.0f;

    /**
     * It is transient, so it is not saved. It holds the most recently shown dialog and is never
     * cleared here. finishSettle and encounterDifficultyAndContrib both read it.
     */
    private transient InteractionDialogAPI lastDialog;

    /**
     * Passes false to the base constructor; the instance is added later through
     * addTransientListener in register.
     */
    public PoEngagementListener() { super(false); }

    /**
     * Removes every PoEngagementListener the listener manager returns, ignoring any error, and
     * then adds a new transient instance.
     */
    public static void register() {
        try {
            ListenerManagerAPI lm = Global.getSector().getListenerManager();
            for (BaseCampaignEventListener l : lm.getListeners(BaseCampaignEventListener.class)) {
                if (l instanceof PoEngagementListener) lm.removeListener(l);
            }
        } catch (Throwable ignored) {}
        Global.getSector().addTransientListener(new PoEngagementListener());
    }

    @Override
    public void reportShownInteractionDialog(InteractionDialogAPI dialog) {
        // Remembered so a later settlement can write its report into this dialog and read its
        // encounter context.
        this.lastDialog = dialog;
    }

    @Override
    public void reportPlayerEngagement(EngagementResultAPI result) {
        // 结算前先记录本场交战
        try { PoXpBonusWatcher.captureEngagement(); } catch (Throwable ignored) {}
        // captureEngagement errors are swallowed so they never block settle, and settle errors are
        // logged instead of thrown out of the engagement report.
        try { settle(result); } catch (Throwable t) { log.error("军官专精：战后结算失败", t); }
    }

    private void settle(EngagementResultAPI result) {
        if (result == null) return;

        CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();
        if (playerFleet == null) return;

        // The two id maps are read before flushPending, while the damage maps and hasAnyDamage are
        // read after it, so those reads see the post-flush state.
        Map<?, String> shipToId = PoContributionTracker.getShipToFleetMemberMap();
        Map<?, String> idToPerson = PoContributionTracker.getFleetMemberToPerson();
        PoContributionTracker.flushPending();
        Map<?, ?> damageToEnemy = PoContributionTracker.getDamageToEnemy();
        Map<?, ?> damageFromEnemy = PoContributionTracker.getDamageFromEnemy();
        boolean tracked = PoContributionTracker.hasAnyDamage();

        // The player side and enemy side are picked from whoever won.
        EngagementResultForFleetAPI player = result.didPlayerWin() ? result.getWinnerResult() : result.getLoserResult();
        EngagementResultForFleetAPI enemy  = result.didPlayerWin() ? result.getLoserResult()  : result.getWinnerResult();

        // 自动战斗时没有部署记录，改走估算路径
        List<DeployedFleetMemberAPI> pEver = player.getAllEverDeployedCopy();

        // Stays null if the lookup fails; then no captain ever matches the player, and no flagship
        // share or player floor share is recorded.
        String playerPersonId = null;
        try { playerPersonId = Global.getSector().getPlayerPerson().getId(); } catch (Throwable ignored) {}

        // Ids of the officers currently in the player fleet; only these persons can receive
        // officer shares.
        Set<String> playerOfficerPersons = new HashSet<>();
        List<OfficerDataAPI> playerOfficersList = playerFleet.getFleetData().getOfficersCopy();
        if (playerOfficersList != null) {
            for (OfficerDataAPI od : playerOfficersList) {
                if (od != null && od.getPerson() != null) playerOfficerPersons.add(od.getPerson().getId());
            }
        }

        // The estimate path returns here, so none of the tracked-damage logic below runs for it.
        if (pEver == null) {
            settleAutoresolve(player, enemy, playerOfficerPersons, playerPersonId);
            return;
        }

        // With no tracked damage and no deployed ship there is nothing to pay.
        if (!tracked && pEver.isEmpty()) return;

        // Player ships that were destroyed or disabled; their earnings are scaled by
        // SHIP_LOSS_EARNINGS_FRACTION.
        Set<String> playerLostIds = new HashSet<>();
        for (FleetMemberAPI m : player.getDestroyed()) playerLostIds.add(m.getId());
        for (FleetMemberAPI m : player.getDisabled()) playerLostIds.add(m.getId());

        // An enemy member in the destroyed, disabled, retreated or deployed list counts here. Only
        // damage to these members is paid, and only their DP feeds the floor pool.
        Set<String> enemyLostIds = new HashSet<>();
        for (FleetMemberAPI m : enemy.getDestroyed()) enemyLostIds.add(m.getId());
        for (FleetMemberAPI m : enemy.getDisabled()) enemyLostIds.add(m.getId());
        for (FleetMemberAPI m : enemy.getRetreated()) enemyLostIds.add(m.getId());
        for (FleetMemberAPI m : enemy.getDeployed()) enemyLostIds.add(m.getId());

        // Maps member id to enemy member, built from the ever-deployed list; damage to an enemy
        // absent from this list is skipped.
        Map<String, FleetMemberAPI> enemyMemMap = new HashMap<>();
        List<DeployedFleetMemberAPI> eEver = enemy.getAllEverDeployedCopy();
        if (eEver != null) {
            for (DeployedFleetMemberAPI d : eEver) {
                if (d.getMember() != null) enemyMemMap.put(d.getMember().getId(), d.getMember());
            }
        }

        Map<String, Float> contrib = new HashMap<>();          // officer -> combat share
        Map<String, Float> playerShares = new HashMap<>();     // player flagship -> combat share
        Map<String, Float> playerHullShares = new HashMap<>(); // player flagship -> post-battle share
        // Sums every positive combat allocation, including allocations to ships with neither an
        // officer nor the player as captain; post-battle shares are derived from it.
        float total = 0f;
        if (tracked && eEver != null) {
            for (Map.Entry<?, ?> shipEntry : damageToEnemy.entrySet()) {
                String memberId = shipToId.get(shipEntry.getKey());
                // Each key of damageToEnemy is an enemy ship; it is paid only if it maps to a
                // member id in the lost set.
                if (memberId == null || !enemyLostIds.contains(memberId)) continue;
                FleetMemberAPI fm = enemyMemMap.get(memberId);
                if (fm == null) continue;
                // Worked example: hull damage taken 0.5, supplies 10 and DP 20 give crCost max(10,
                // 12) = 12, so the value is 0.45 * GAIN_MULT * 6 = 2.7 * GAIN_MULT.
                float hullDamageTaken = fm.getStatus().getHullDamageTaken();
                float crCost = Math.max(fm.getDeploymentCostSupplies(), CR_COST_DP_WEIGHT * fm.getDeploymentPointsCost());
                double shipProxy = PoConstants.BASE_POINTS_PER_ENEMY * PoConstants.GAIN_MULT * hullDamageTaken * crCost;
                if (shipProxy <= 0) continue;
                // allocateEnemyPool splits this enemy's value among player ships, using the damage
                // this ship took and dealt; the maps are cast raw, and the results are read as
                // Double.
                Map<?, ?> alloc = PoCombatMath.allocateEnemyPool((Map) shipEntry.getValue(),
                        (Map) damageFromEnemy.get(shipEntry.getKey()), shipProxy);
                for (Map.Entry<?, ?> a : alloc.entrySet()) {
                    String aid = shipToId.get(a.getKey());
                    if (aid == null) continue;
                    float v = ((Double) a.getValue()).floatValue();
                    // The loss reduction is applied before adding to total, so post-battle shares
                    // are based on the reduced sum.
                    if (v > 0f && playerLostIds.contains(aid)) v *= (float) PoConstants.SHIP_LOSS_EARNINGS_FRACTION;
                    if (v <= 0f) continue;
                    total += v;
                    String personId = idToPerson.get(aid);
                    // Officer persons are checked first. A share for any other captain still
                    // counts in total but is stored nowhere.
                    if (personId != null && playerOfficerPersons.contains(personId)) {
                        Float prev = contrib.get(personId);
                        contrib.put(personId, (prev == null ? 0f : prev.floatValue()) + v);
                    } else if (personId != null && personId.equals(playerPersonId)) {
                        Float prev = playerShares.get(personId);
                        playerShares.put(personId, (prev == null ? 0f : prev.floatValue()) + v);
                    }
                }
            }
        }

        // 战后份额：每艘参战舰按本场总贡献的固定比例获得
        Map<String, Float> hullContrib = new HashMap<>();
        // Every deployed ship gets total * share whatever it did in combat. For example, a total
        // of 400 gives 10, or 20 if civilian, before the loss reduction.
        if (total > 0f && pEver != null) {
            for (DeployedFleetMemberAPI d : pEver) {
                FleetMemberAPI fm = d.getMember();
                if (fm == null) continue;
                float share = POST_BATTLE_XP_FRACTION;
                if (fm.isCivilian() || (fm.getVariant() != null && fm.getVariant().hasHullMod("civgrade") && !fm.getVariant().hasHullMod("militarized_subsystems"))) {
                    share *= POST_BATTLE_CIVILIAN_MULTIPLIER;
                }
                float v = total * share;
                if (playerLostIds.contains(fm.getId())) v *= (float) PoConstants.SHIP_LOSS_EARNINGS_FRACTION;
                // The person is looked up by fleet member id directly, while combat shares first
                // go through shipToId.
                String personId = idToPerson.get(fm.getId());
                if (personId != null && playerOfficerPersons.contains(personId)) {
                    Float prev = hullContrib.get(personId);
                    hullContrib.put(personId, (prev == null ? 0f : prev.floatValue()) + v);
                } else if (personId != null && personId.equals(playerPersonId)) {
                    Float prev = playerHullShares.get(personId);
                    playerHullShares.put(personId, (prev == null ? 0f : prev.floatValue()) + v);
                }
            }
        }

        // Insertion-ordered and deduplicated, so each officer captain of a deployed ship is
        // counted once. The player flagship is tracked by a flag because its floor share goes to
        // the global pool.
        Set<String> captains = new LinkedHashSet<>();
        boolean playerHasCaptain = false;
        for (DeployedFleetMemberAPI d : pEver) {
            FleetMemberAPI fm = d.getMember();
            if (fm == null) continue;
            PersonAPI captain = fm.getCaptain();
            if (captain == null) continue;
            String captainId = captain.getId();
            if (playerPersonId != null && captainId.equals(playerPersonId)) {
                playerHasCaptain = true;
                continue;
            }
            if (playerOfficerPersons.contains(captainId)) captains.add(captainId);
        }

        // Sums DP only for lost enemies that are also in enemyMemMap.
        float dp = 0f;
        for (FleetMemberAPI m : enemyMemMap.values()) {
            if (enemyLostIds.contains(m.getId())) {
                dp += m.getDeploymentPointsCost();
            }
        }

        finishSettle(contrib, hullContrib, playerShares, playerHullShares, captains, playerHasCaptain, dp);
    }

    /**
     * 战后结算分发：为军官入账、为玩家旗舰转入全局池、分发保底池与闲置军官份额，并报告结果。
     *
     * @param contrib 军官的战斗贡献份额
     * @param hullContrib 军官的战后份额
     * @param playerShares 玩家旗舰的战斗贡献份额
     * @param playerHullShares 玩家旗舰的战后份额
     * @param captains 参战的军官舰长
     * @param playerHasCaptain 玩家是否亲自指挥参战舰
     * @param dp 敌方损失的部署点总和
     */
    private void finishSettle(Map<String, Float> contrib,
                              Map<String, Float> hullContrib,
                              Map<String, Float> playerShares,
                              Map<String, Float> playerHullShares,
                              Set<String> captains,
                              boolean playerHasCaptain, float dp) {
        // Holds the amount actually credited per officer; only these entries become per-officer
        // report lines.
        Map<String, Double> gains = new HashMap<>();
        double globalGain = 0;
        double battleGain = 0;

        // Holds officers whose credit returned a positive amount. It blocks a second payment in
        // the post-battle loop and defines the average and the exclusions for the idle share.
        Set<String> credited = new HashSet<>();
        for (Map.Entry<String, Float> e : contrib.entrySet()) {
            // Combat and post-battle shares are paid in one creditOfficer call. The part it does
            // not return as credited is counted into globalGain for the log and report.
            float total = e.getValue() + (hullContrib.containsKey(e.getKey()) ? hullContrib.get(e.getKey()) : 0f);
            double got = PoPersist.creditOfficer(e.getKey(), total);
            if (got > 0) {
                credited.add(e.getKey());
                battleGain += got;
                globalGain += total - got;
                gains.put(e.getKey(), got);
            }
        }
        // Pays officers who were not credited above, such as those with only a post-battle share.
        for (Map.Entry<String, Float> e : hullContrib.entrySet()) {
            if (credited.contains(e.getKey())) continue;
            double got = PoPersist.creditOfficer(e.getKey(), e.getValue().floatValue());
            if (got > 0) {
                credited.add(e.getKey());
                battleGain += got;
                globalGain += e.getValue().floatValue() - got;
                gains.put(e.getKey(), got);
            }
        }

        // 玩家旗舰的份额全额转入全局池
        double playerFleetGain = 0;
        // Uses the union of both key sets, because either map may hold the player id alone.
        Set<String> playerIds = new HashSet<>(playerShares.keySet());
        playerIds.addAll(playerHullShares.keySet());
        for (String pid : playerIds) {
            float total = (playerShares.containsKey(pid) ? playerShares.get(pid).floatValue() : 0f)
                    + (playerHullShares.containsKey(pid) ? playerHullShares.get(pid).floatValue() : 0f);
            if (total <= 0f) continue;
            // The full amount goes to the global pool through addGlobalPoints, with no per-person
            // credit.
            PoPersist.addGlobalPoints(total);
            globalGain += total;
            playerFleetGain += total;
        }

        // 保底池：按敌方损失 DP 计算，由参战舰长均分
        double floorPool = 0;
        // The player flagship counts as one recipient, so it takes an equal slice even though that
        // slice goes to the global pool.
        int captainRecipients = captains.size() + (playerHasCaptain ? 1 : 0);
        if (PoConstants.FLOOR_POOL_PER_DP > 0 && dp > 0 && captainRecipients > 0) {
            double floorBase = PoConstants.FLOOR_POOL_PER_DP * dp;
            float[] difficultyAndContrib = encounterDifficultyAndContrib();
            // Pool = FLOOR_POOL_PER_DP * dp * max(1, difficulty * 2) * contrib fraction. For
            // example, 1 per DP, dp 30, difficulty 0.8 and contrib 0.5 give 30 * 1.6 * 0.5 = 24,
            // or 8 each for 3 recipients; a difficulty of 0.5 or lower leaves the multiplier at 1.
            double floorForDp = floorBase * Math.max(1f, difficultyAndContrib[0] * 2f) * difficultyAndContrib[1];
            if (floorForDp > 0) {
                double floorEach = floorForDp / captainRecipients;
                for (String officerId : captains) {
                    double got = PoPersist.creditOfficer(officerId, floorEach);
                    if (got > 0) {
                        battleGain += got;
                        globalGain += floorEach - got;
                        Double prev = gains.get(officerId);
                        gains.put(officerId, (prev == null ? 0 : prev) + got);
                    }
                }
                if (playerHasCaptain) {
                    PoPersist.addGlobalPoints(floorEach);
                    globalGain += floorEach;
                    playerFleetGain += floorEach;
                }
                // Records the whole pool for the report, even where some officer's credit returned
                // nothing.
                floorPool = floorForDp;
            }
        }

        // 未入账的军官按已入账军官的平均份额获得一定比例
        double idleRate = PoConstants.IDLE_OFFICER_SHARE;
        // Needs at least one credited officer, because the idle amount is an average over credited
        // officers.
        if (idleRate > 0 && !credited.isEmpty()) {
            float shareSum = 0f;
            for (String id : credited) {
                Float s1 = contrib.get(id);
                Float s2 = hullContrib.get(id);
                shareSum += (s1 == null ? 0f : s1.floatValue()) + (s2 == null ? 0f : s2.floatValue());
            }
            // Averages the raw shares, not the credited amounts. For example, shares of 100 and 60
            // with rate 0.2 give 80 * 0.2 = 16 for each idle officer.
            double idleEach = shareSum / credited.size() * idleRate;
            List<OfficerDataAPI> officers = Global.getSector().getPlayerFleet().getFleetData().getOfficersCopy();
            if (officers != null && idleEach > 0) {
                int idleRecipients = 0;
                for (OfficerDataAPI od : officers) {
                    if (od == null || od.getPerson() == null) continue;
                    String pid = od.getPerson().getId();
                    // Only fleet officers that were not credited and that pass isValidTarget
                    // receive the idle amount.
                    if (credited.contains(pid) || !PoEconomy.isValidTarget(od.getPerson())) continue;
                    double got = PoPersist.creditOfficer(pid, idleEach);
                    if (got > 0) {
                        battleGain += got;
                        globalGain += idleEach - got;
                        idleRecipients++;
                        gains.put(pid, got);
                    }
                }
            }
        }

        log.info(String.format("[ProgressiveOfficer] 战后结算：贡献条目军官 %d 名，战后条目军官 %d 名，个人入账 %.0f，全局池 +%.0f（玩家旗舰入池 %.0f），保底池 +%.0f（敌DP %.0f，%d 名均分）",
                contrib.size(), hullContrib.size(), battleGain, globalGain, playerFleetGain, floorPool, dp, captainRecipients));

        // With neither personal nor global gain, nothing is reported to the player.
        if (battleGain <= 0 && globalGain <= 0) return;

        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Double> e : gains.entrySet()) {
            lines.add(dispName(e.getKey()) + "获得了 " + PoEconomy.fmtGain(e.getValue()) + " 点专精点");
        }
        if (playerFleetGain > 0) {
            lines.add("玩家旗舰获得了 " + PoEconomy.fmtGain(playerFleetGain) + " 点专精点（已全额转为全局专精点）");
        }
        if (floorPool > 0) {
            lines.add("保底专精点池 +" + PoEconomy.fmtGain(floorPool) + "（" + captainRecipients + " 名参战者均分）");
        }
        if (lines.isEmpty()) lines.add("本场战斗无军官专精点入账");

        String totalStr = PoEconomy.fmtGain(globalGain);
        String tail = "共获得 " + PoEconomy.fmtGain(battleGain) + " 点专精点，获得 " + totalStr + " 点全局专精点";
        // Prefers the last dialog's text panel; if that is missing or the lookup throws, the lines
        // are joined with newlines into one campaign message.
        TextPanelAPI tp;
        try {
            tp = lastDialog != null ? lastDialog.getTextPanel() : null;
        } catch (Throwable ignored) {
            tp = null;
        }
        if (tp != null) {
            tp.addParagraph("本场战斗专精点结算：", Misc.getHighlightColor());
            for (String s : lines) tp.addParagraph(s);
            tp.addParagraph(tail);
            // Highlights the global total inside the tail paragraph.
            try { tp.highlightInLastPara(Misc.getHighlightColor(), totalStr); } catch (Throwable ignored) {}
        } else {
            StringBuilder sb = new StringBuilder();
            for (String s : lines) sb.append(s).append('\n');
            sb.append(tail);
            Global.getSector().getCampaignUI().addMessage(sb.toString());
        }
    }

    /** 自动战斗（无部署记录）时，按敌方损失估算经验池并分配给玩家舰队的舰长。 */
    private void settleAutoresolve(EngagementResultForFleetAPI player, EngagementResultForFleetAPI enemy,
                                   Set<String> officerPersons, String playerPersonId) {
        CampaignFleetAPI enemyFleet = null;
        try { enemyFleet = enemy.getFleet(); } catch (Throwable ignored) {}
        // Without the enemy fleet's data there is nothing to value, so no points are given.
        if (enemyFleet == null || enemyFleet.getFleetData() == null) return;

        // Uses the same lost-set rule as settle: destroyed, disabled, retreated and deployed
        // enemies.
        Set<String> enemyLostIds = new HashSet<>();
        for (FleetMemberAPI m : enemy.getDestroyed()) enemyLostIds.add(m.getId());
        for (FleetMemberAPI m : enemy.getDisabled()) enemyLostIds.add(m.getId());
        for (FleetMemberAPI m : enemy.getRetreated()) enemyLostIds.add(m.getId());
        for (FleetMemberAPI m : enemy.getDeployed()) enemyLostIds.add(m.getId());

        float totalValue = 0f;
        // Uses the same per-hull value as settle, summed over the lost members found in the enemy
        // fleet's member list, with no per-ship allocation.
        for (FleetMemberAPI m : enemyFleet.getFleetData().getMembersListCopy()) {
            if (!enemyLostIds.contains(m.getId())) continue;
            totalValue += (float) (PoConstants.BASE_POINTS_PER_ENEMY * PoConstants.GAIN_MULT) * m.getStatus().getHullDamageTaken()
                    * Math.max(m.getDeploymentCostSupplies(), CR_COST_DP_WEIGHT * m.getDeploymentPointsCost());
        }
        if (totalValue <= 0f) return;

        CampaignFleetAPI playerFleet = Global.getSector().getPlayerFleet();
        if (playerFleet == null || playerFleet.getFleetData() == null) return;

        Set<String> playerLostIds = new HashSet<>();
        for (FleetMemberAPI m : player.getDestroyed()) playerLostIds.add(m.getId());
        for (FleetMemberAPI m : player.getDisabled()) playerLostIds.add(m.getId());

        Map<String, Float> contrib = new HashMap<>();
        Map<String, Float> playerShares = new HashMap<>();
        // Goes over every member of the player fleet, not only deployed ships, so every officer or
        // player captain gets totalValue * share.
        for (FleetMemberAPI m : playerFleet.getFleetData().getMembersListCopy()) {
            if (m == null) continue;
            PersonAPI captain = m.getCaptain();
            if (captain == null) continue;
            String pid = captain.getId();
            boolean isPlayer = playerPersonId != null && pid.equals(playerPersonId);
            if (!isPlayer && !officerPersons.contains(pid)) continue;
            float share = POST_BATTLE_XP_FRACTION;
            // This is the reverse of settle's civilian test. A military hull gets 0.025 * 4 = 0.1
            // and a civilian one 0.05, so totalValue 500 gives 50 or 25.
            if (!m.isCivilian() && (m.getVariant() == null || !m.getVariant().hasHullMod("civgrade")
                    || m.getVariant().hasHullMod("militarized_subsystems"))) {
                share *= POST_BATTLE_AUTO_PURSUIT_MULTIPLIER;
            } else {
                share *= POST_BATTLE_CIVILIAN_MULTIPLIER;
            }
            float v = totalValue * share;
            if (playerLostIds.contains(m.getId())) v *= (float) PoConstants.SHIP_LOSS_EARNINGS_FRACTION;
            if (v <= 0f) continue;
            // The player's captaincy goes to playerShares, which finishSettle sends entirely to
            // the global pool.
            Map<String, Float> target = isPlayer ? playerShares : contrib;
            Float prev = target.get(pid);
            target.put(pid, (prev == null ? 0f : prev.floatValue()) + v);
        }

        log.info(String.format("[ProgressiveOfficer] 自动战斗结算：估算总经验 %.0f，受益舰长 %d 名（含玩家旗舰 %s）",
                totalValue, contrib.size() + playerShares.size(), playerShares.isEmpty() ? "否" : "是"));

        float dp = 0f;
        for (FleetMemberAPI m : enemyFleet.getFleetData().getMembersListCopy()) {
            if (enemyLostIds.contains(m.getId())) dp += m.getDeploymentPointsCost();
        }

        // Floor-pool recipients come from the whole fleet's captains, matching the share loop
        // above.
        Set<String> captains = new LinkedHashSet<>();
        boolean playerHasCaptain = false;
        for (FleetMemberAPI m : playerFleet.getFleetData().getMembersListCopy()) {
            if (m == null) continue;
            PersonAPI captain = m.getCaptain();
            if (captain == null) continue;
            String pid = captain.getId();
            if (playerPersonId != null && pid.equals(playerPersonId)) {
                playerHasCaptain = true;
                continue;
            }
            if (officerPersons.contains(pid)) captains.add(pid);
        }

        // Empty post-battle maps are passed because every estimated share is already in contrib.
        finishSettle(contrib, new HashMap<String, Float>(), playerShares, new HashMap<String, Float>(),
                captains, playerHasCaptain, dp);
    }

    /** 返回本场遭遇的 {难度, 玩家贡献比例}；取不到或数值无效时对应项为 1。 */
    private float[] encounterDifficultyAndContrib() {
        try {
            // Falls back to the campaign UI's current dialog when none was recorded.
            InteractionDialogAPI dlg = lastDialog != null ? lastDialog
                    : Global.getSector().getCampaignUI().getCurrentInteractionDialog();
            if (dlg == null || dlg.getPlugin() == null) return new float[]{1f, 1f};
            Object ctx = dlg.getPlugin().getContext();
            if (!(ctx instanceof FleetEncounterContextPlugin)) return new float[]{1f, 1f};
            FleetEncounterContextPlugin eplugin = (FleetEncounterContextPlugin) ctx;
            float contrib;
            // A contrib fraction that throws, or that is not positive or not finite, becomes 1, so
            // it never zeroes or breaks the floor pool.
            try { contrib = eplugin.computePlayerContribFraction(); } catch (Throwable t) { contrib = 1f; }
            if (contrib <= 0f || Float.isNaN(contrib) || Float.isInfinite(contrib)) contrib = 1f;
            float difficulty = 1f;
            // Only a FleetEncounterContext supplies a difficulty; any other plugin keeps 1. The
            // difficulty is computed on demand if it has not been computed yet.
            if (ctx instanceof FleetEncounterContext) {
                FleetEncounterContext fec = (FleetEncounterContext) ctx;
                if (!fec.isComputedDifficulty()) fec.computeBattleDifficulty();
                difficulty = fec.getDifficulty();
            }
            if (difficulty <= 0f || Float.isNaN(difficulty) || Float.isInfinite(difficulty)) difficulty = 1f;
            return new float[]{difficulty, contrib};
        } catch (Throwable t) {
            return new float[]{1f, 1f};
        }
    }

    /**
     * Shows rank and name of a current fleet officer, or the name alone when the rank is empty.
     * Ids not in the fleet, or any error, give the fixed fallback label.
     */
    private static String dispName(String personId) {
        try {
            List<OfficerDataAPI> officers = Global.getSector().getPlayerFleet()
                    .getFleetData().getOfficersCopy();
            if (officers != null) {
                for (OfficerDataAPI od : officers) {
                    if (od == null || od.getPerson() == null) continue;
                    if (personId.equals(od.getPerson().getId())) {
                        String rank = od.getPerson().getRank();
                        String name = od.getPerson().getNameString();
                        return (rank != null && rank.length() > 0) ? rank + " " + name : name;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return "未知军官";
    }
}
