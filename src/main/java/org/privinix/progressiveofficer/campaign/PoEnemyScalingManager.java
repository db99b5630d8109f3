/*
 * Raises the combat skills of officers in non-player fleets, and can put new officers on ships
 * with no captain, in step with how developed the player's own officers are. Two listeners drive
 * it. A fleet-inflation hook scales each fleet on its own against that fleet's deployment points.
 * An interaction-dialog hook rescales every fleet in a battle the player joins, pooling the DP of
 * all hostile fleets, then resyncs the combined fleets and redraws the pre-battle preview.
 * scaleFleet filters out excluded fleets, reads a player profile cached for one second, orders the
 * combat ships and asks PoEnemyScalingMath for per-slot targets before applying skills. Each
 * captain's original level and elite count are kept in the person's memory under "$po_es_" keys,
 * so repeated passes plan from the same baseline.
 */
package org.privinix.progressiveofficer.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BaseCampaignEventListener;
import com.fs.starfarer.api.campaign.BattleAPI;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.FleetEncounterContextPlugin;
import com.fs.starfarer.api.campaign.FleetInflater;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.listeners.FleetInflationListener;
import com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.ImportantPeopleAPI;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.characters.SkillSpecAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.FleetInteractionDialogPluginImpl;
import com.fs.starfarer.api.impl.campaign.events.OfficerManagerEvent;
import com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3;
import com.fs.starfarer.api.util.Misc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;
import org.privinix.progressiveofficer.PoAICoreManager;
import org.privinix.progressiveofficer.PoCapManager;
import org.privinix.progressiveofficer.PoConstants;
import org.privinix.progressiveofficer.ui.PoReflect;

/**
 * Holds only static state and methods; the private constructor keeps it from being instantiated.
 */
public final class PoEnemyScalingManager {

    private static final Logger log = Global.getLogger(PoEnemyScalingManager.class);

    /**
     * Person-memory key for the captain's level as first seen, so a later pass plans from the
     * original level and not from one this class already raised.
     */
    private static final String MEM_BASE_LEVEL = "$po_es_baseLevel";
    /**
     * Person-memory key for the elite combat skill count as first seen. AI cores store their own
     * baseline here, and it may include their level (see scaleAICoreCaptain).
     */
    private static final String MEM_BASE_ELITE = "$po_es_baseElite";
    /**
     * Marks officers made by createAndAssignHumanOfficer, so later passes do not treat them as
     * pre-existing ("vanilla") captains when planning.
     */
    private static final String MEM_GENERATED = "$po_es_generated";

    /**
     * The profile and player DP are reused for this long, so a dialog that scales several fleets
     * at once samples the player fleet only once.
     */
    private static final long PROFILE_CACHE_MS = 1000L;
    /**
     * Zero means the cache has expired, which is how invalidateCache forces a recompute.
     */
    private static volatile long lastProfileTimeMs = 0L;
    private static volatile PoEnemyScalingMath.PlayerProfile cachedProfile = null;
    /**
     * Written only by getPlayerProfile, so any reader must call that method first to get a value
     * that matches the profile.
     */
    private static volatile double cachedPlayerDP = 0.0;

    private PoEnemyScalingManager() {}

    /**
     * Installs both hooks. It first removes any earlier instance of each, so calling it again
     * still leaves exactly one of each. Clearing the cache first means no profile computed before
     * this call is reused.
     */
    public static void register() {
        invalidateCache();
        try {
            ListenerManagerAPI lm = Global.getSector().getListenerManager();
            if (lm != null) {

                // Removing by class before adding prevents duplicate inflation hooks, which would
                // scale a fleet twice per inflation.
                lm.removeListenerOfClass(InflationHook.class);
                // The true flag registers the hook as transient, so it is not saved with the
                // sector and must be added again through register.
                lm.addListener(new InflationHook(), true);
            }
        } catch (Throwable t) {
            log.error("军官专精：注册 FleetInflationListener 失败", t);
        }
        try {

            // The list is copied before iterating because removeListener changes the sector's
            // listener collection inside the loop.
            for (CampaignEventListener l : new ArrayList<CampaignEventListener>(
                    Global.getSector().getAllListeners())) {
                if (l instanceof DialogHook) {
                    Global.getSector().removeListener(l);
                }
            }
            // Added as transient, matching the inflation hook, so only register decides whether it
            // is present.
            Global.getSector().addTransientListener(new DialogHook());
        } catch (Throwable t) {
            log.error("军官专精：注册接敌兜底监听器失败", t);
        }
    }

    /**
     * Besides resetting the time, it drops the stored profile and DP so nothing stale survives
     * until the next getPlayerProfile call.
     */
    public static void invalidateCache() {
        lastProfileTimeMs = 0L;
        cachedProfile = null;
        cachedPlayerDP = 0.0;
    }

    /**
     * Scales a fleet right after the game fills it with ships and officers. There is no battle
     * context, so hostility is judged from faction, AI, memory and bounty checks only. Every
     * exception is logged and swallowed so an error never breaks fleet inflation.
     */
    public static final class InflationHook implements FleetInflationListener {
        @Override
        public void reportFleetInflated(CampaignFleetAPI fleet, FleetInflater inflater) {
            try {
                if (!PoConstants.ENEMY_SCALING_ENABLED) {
                    return;
                }
                scaleSingleFleetFromInflation(fleet);
            } catch (Throwable t) {
                log.warn("军官专精：舰队军官平衡处理异常（inflate）", t);
            }
        }
    }

    public static final class DialogHook extends BaseCampaignEventListener {

        /**
         * Built without arguments so register can create a fresh instance each time.
         */
        public DialogHook() {

            // False tells the base class not to register the listener itself; register adds it as
            // a transient listener instead.
            super(false);
        }

        @Override
        public void reportShownInteractionDialog(InteractionDialogAPI dialog) {
            try {
                if (!PoConstants.ENEMY_SCALING_ENABLED) {
                    return;
                }
                if (dialog == null) {
                    return;
                }
                if (!(dialog.getPlugin() instanceof FleetInteractionDialogPluginImpl)) {
                    return;
                }
                FleetInteractionDialogPluginImpl plugin =
                        (FleetInteractionDialogPluginImpl) dialog.getPlugin();
                Object ctx = plugin.getContext();
                if (!(ctx instanceof FleetEncounterContextPlugin)) {
                    return;
                }
                FleetEncounterContextPlugin fecp = (FleetEncounterContextPlugin) ctx;

                BattleAPI b = fecp.getBattle();
                if (b == null || !b.isPlayerInvolved()) {
                    return;
                }
                CampaignFleetAPI player = Global.getSector() != null
                        ? Global.getSector().getPlayerFleet() : null;

                boolean scaledAny = false;

                // Non-player side members are split into hostile and non-hostile. Only hostile
                // ones are measured against the pooled DP.
                List<CampaignFleetAPI> enemies = b.getNonPlayerSide();
                if (enemies != null && !enemies.isEmpty()) {
                    // Hostile fleets are scaled against the combined DP of all hostile fleets.
                    boolean[] hostile = new boolean[enemies.size()];
                    // Pass one decides hostility and sums DP over all hostile fleets. Pass two
                    // scales each fleet, so every hostile fleet sees the same group total.
                    // Example: hostile fleets of 100 and 60 DP and a neutral one of 40 give
                    // groupDP 160, 160 and 40.
                    double enemyDP = 0.0;
                    for (int i = 0; i < enemies.size(); i++) {
                        CampaignFleetAPI cf = enemies.get(i);
                        boolean h = isHostileToPlayer(cf, player, fecp, b);
                        hostile[i] = h;
                        if (h) {
                            enemyDP += computeCombatDP(cf);
                        }
                    }
                    for (int i = 0; i < enemies.size(); i++) {
                        CampaignFleetAPI cf = enemies.get(i);
                        boolean h = hostile[i];
                        // A non-hostile fleet on the enemy side is measured only against its own
                        // DP.
                        double groupDP = h ? enemyDP : computeCombatDP(cf);
                        if (scaleFleet(cf, h, groupDP)) {
                            scaledAny = true;
                        }
                    }
                }

                // Player-side fleets other than the player's own are scaled as non-hostile, each
                // against its own DP, and only when ally scaling is on.
                if (PoConstants.ENEMY_SCALE_ALLIES) {
                    List<CampaignFleetAPI> ally = b.getPlayerSide();
                    if (ally != null) {
                        for (CampaignFleetAPI cf : ally) {
                            if (cf == null || cf == player || cf.isPlayerFleet()) {
                                continue;
                            }
                            if (scaleFleet(cf, false, computeCombatDP(cf))) {
                                scaledAny = true;
                            }
                        }
                    }
                }

                // The combined fleets are resynced only when a captain actually changed, so
                // untouched encounters stay as they were.
                if (scaledAny) {
                    syncCombinedFleet(b.getNonPlayerCombined());
                    syncCombinedFleet(b.getPlayerCombined());

                    refreshPreBattlePreview(plugin);
                }
            } catch (Throwable t) {
                log.warn("军官专精：舰队军官平衡处理异常（dialog）", t);
            }
        }
    }

    /**
     * Marks the combined fleet's data dirty and syncs it at once, so its derived data reflects the
     * captains changed on the fleets within it. Any failure is ignored because the scaling itself
     * has already been applied.
     */
    private static void syncCombinedFleet(CampaignFleetAPI combined) {
        try {
            if (combined != null && combined.getFleetData() != null) {
                combined.getFleetData().setSyncNeeded();
                combined.getFleetData().syncIfNeeded();
            }
        } catch (Throwable ignored) {

        }
    }

    /**
     * Reads private fields of the dialog plugin by reflection. It does nothing when a battle is
     * already running or the config jumps straight to engagement; otherwise it calls showFleetInfo
     * so the preview shows the new officers. Reflection failures are swallowed.
     */
    private static void refreshPreBattlePreview(FleetInteractionDialogPluginImpl plugin) {
        try {

            if (Boolean.TRUE.equals(PoReflect.getField(plugin, "ongoingBattle"))) {
                return;
            }

            Object cfg = PoReflect.getField(plugin, "config");
            if (cfg != null) {
                Object straight = PoReflect.getField(cfg, "straightToEngage");
                if (Boolean.TRUE.equals(straight)) {
                    return;
                }
            }
            PoReflect.invokeMethod(plugin, "showFleetInfo");
        } catch (Throwable ignored) {

        }
    }

    /**
     * Returns true on the first test that matches, in this order: faction, fleet AI, memory flag,
     * bounty/boss status, battle context. Inflation passes null for fecp and b, so the last test
     * never applies there.
     */
    private static boolean isHostileToPlayer(CampaignFleetAPI cf, CampaignFleetAPI player,
                                             FleetEncounterContextPlugin fecp,
                                             BattleAPI b) {
        if (cf == null) {
            return false;
        }

        // "player" is the faction id checked for hostility here.
        if (cf.getFaction() != null && cf.getFaction().isHostileTo("player")) {
            return true;
        }

        // A fleet whose AI targets the player counts as hostile even when its faction is not at
        // war.
        if (player != null && cf.getAI() != null && cf.getAI().isHostileTo(player)) {
            return true;
        }

        MemoryAPI mem = cf.getMemoryWithoutUpdate();
        if (mem != null && mem.getBoolean("$cfai_makeHostile")) {
            return true;
        }

        // Bounty and boss fleets always count as hostile, whatever their faction relations.
        if (isBountyOrBossFleet(cf)) {
            return true;
        }

        // Once hostilities have started, any fleet not on the player's side of this battle counts
        // as hostile.
        if (fecp != null && fecp.isEngagedInHostilities() && b != null && !b.isOnPlayerSide(cf)) {
            return true;
        }
        return false;
    }

    /**
     * Scales one fleet using only its own DP as groupDP, because inflation happens outside any
     * battle grouping.
     */
    private static void scaleSingleFleetFromInflation(CampaignFleetAPI fleet) {
        if (fleet == null) {
            return;
        }
        CampaignFleetAPI player = Global.getSector() != null
                ? Global.getSector().getPlayerFleet() : null;
        boolean hostile = isHostileToPlayer(fleet, player, null, null);
        scaleFleet(fleet, hostile, computeCombatDP(fleet));
    }

    /**
     * Returns true only when at least one captain was created or changed. Every excluded fleet, a
     * near-zero player progress, or a fleet with no combat ships returns false before any member
     * is touched.
     */
    public static boolean scaleFleet(CampaignFleetAPI fleet, boolean hostile, double groupDP) {
        if (!PoConstants.ENEMY_SCALING_ENABLED) {
            return false;
        }
        if (fleet == null || fleet.isPlayerFleet() || fleet.isDespawning()) {
            return false;
        }
        if (fleet.getFaction() == null
                || fleet.getFaction().isPlayerFaction()) {
            return false;
        }
        String fid = fleet.getFaction().getId();

        // Fleets whose faction id is "threat", or contains "dweller" in any case, are never
        // scaled.
        if ("threat".equals(fid) || (fid != null && fid.toLowerCase().contains("dweller"))) {
            return false;
        }

        // Bounty fleets follow the bounty switch and are blocked only by the explicit
        // story-critical check. Other fleets are also skipped when neutral, when non-hostile with
        // ally scaling off, or when story or special.
        boolean bounty = isBountyOrBossFleet(fleet);
        if (bounty) {
            if (!PoConstants.ENEMY_SCALE_BOUNTY_FLEETS) {
                return false;
            }
            if (isExplicitStoryCritical(fleet) && !PoConstants.ENEMY_SCALE_STORY_FLEETS) {
                return false;
            }
        } else {
            if (fleet.getFaction().isNeutralFaction()) {
                return false;
            }
            if (!hostile && !PoConstants.ENEMY_SCALE_ALLIES) {
                return false;
            }
            if (isStoryOrSpecialFleet(fleet) && !PoConstants.ENEMY_SCALE_STORY_FLEETS) {
                return false;
            }
        }

        PoEnemyScalingMath.PlayerProfile prof = getPlayerProfile();
        // No profile, or progress at or below 0.0001, means the player's officers give nothing to
        // scale toward, so no work is done.
        if (prof == null || prof.progress <= 0.0001) {
            return false;
        }

        // cachedPlayerDP was refreshed by getPlayerProfile just above, so this call must stay
        // after it.
        final double dpComp = PoEnemyScalingMath.dpCompensation(groupDP, cachedPlayerDP, hostile);
        // Floored at 0.05 so a zero or negative setting still scales a little and cannot wipe out
        // the targets.
        final double mult = Math.max(0.05, PoConstants.ENEMY_SCALE_MULT);

        List<FleetMemberAPI> members = fleet.getFleetData() != null
                ? fleet.getFleetData().getMembersListCopy() : null;
        if (members == null || members.isEmpty()) {
            return false;
        }
        List<FleetMemberAPI> combatants = new ArrayList<FleetMemberAPI>();
        for (FleetMemberAPI m : members) {
            // Civilian ships, fighter wings and stations never get officers here, although
            // stations still count toward computeCombatDP.
            if (m == null || m.isCivilian() || m.isFighterWing() || m.isStation()) {
                continue;
            }
            combatants.add(m);
        }
        if (combatants.isEmpty()) {
            return false;
        }

        // Flagship first, then by descending deployment cost.
        Collections.sort(combatants, new Comparator<FleetMemberAPI>() {
            // The sort position i is passed to planHumanSlot as the slot index. Example: flagship
            // 10 DP, others 25 and 40 DP gives the order flagship, 40, 25.
            public int compare(FleetMemberAPI a, FleetMemberAPI b) {
                if (a.isFlagship() != b.isFlagship()) {
                    return a.isFlagship() ? -1 : 1;
                }
                return Float.compare(b.getDeploymentPointsCost(), a.getDeploymentPointsCost());
            }
        });

        // Gives AI-core targets a ceiling of at least 10 skills, however few skills
        // aiLearnableSkillCount reports.
        int maxLearnable = Math.max(10, PoAICoreManager.aiLearnableSkillCount());
        // Important people may be upgraded only when story scaling is on, or when this is a bounty
        // fleet and bounty scaling is on.
        boolean allowStory = PoConstants.ENEMY_SCALE_STORY_FLEETS || (bounty && PoConstants.ENEMY_SCALE_BOUNTY_FLEETS);
        int n = combatants.size();
        int upgraded = 0, spawned = 0, upgradedAI = 0;

        for (int i = 0; i < n; i++) {
            FleetMemberAPI member = combatants.get(i);
            PersonAPI p = member.getCaptain();
            boolean hasReal = (p != null && !p.isDefault());

            // The seed depends on fleet and member ids, so inflation and a later dialog pass pick
            // the same targets and skills for the same ship.
            long slotSeed = computeMemberSeed(fleet, member, i);

            // AI-core captains take a separate elite-based path and never reach the human planner.
            if (hasReal && p.isAICore()) {
                if (!allowStory && isImportantPerson(p)) {
                    continue;
                }
                if (scaleAICoreCaptain(p, member, prof, mult, dpComp, maxLearnable, slotSeed)) {
                    upgradedAI++;
                }
                continue;
            }

            // An automated ship with no captain is left empty, because a human officer would be
            // placed on it otherwise.
            if (!hasReal && Misc.isAutomated(member)) {
                continue;
            }

            if (hasReal) {
                if (!allowStory && isImportantPerson(p)) {
                    continue;
                }

                // Officers carrying a skill that PoCapManager flags as foreign are left as they
                // are.
                if (PoCapManager.hasForeignSkill(p)) {
                    continue;
                }
            }

            MemoryAPI pm = hasReal ? p.getMemoryWithoutUpdate() : null;
            boolean ourOfficer = (pm != null && pm.getBoolean(MEM_GENERATED));
            // "vanilla" means a real captain that this class did not create; the planner gets it
            // as a separate flag.
            boolean vanilla = hasReal && !ourOfficer;

            int baseLevel = 0, baseElite = 0;
            // A stored baseline wins. Otherwise the current level (at least 1) and elite count are
            // recorded on first sight. Empty slots plan from 0/0, and officers this class created
            // store 0/0 when made.
            if (pm != null && pm.contains(MEM_BASE_LEVEL)) {
                baseLevel = pm.getInt(MEM_BASE_LEVEL);
                baseElite = pm.getInt(MEM_BASE_ELITE);
            } else if (hasReal && p.getStats() != null) {
                baseLevel = Math.max(1, p.getStats().getLevel());
                baseElite = countEliteCombatSkills(p.getStats());
                if (pm != null) {
                    pm.set(MEM_BASE_LEVEL, baseLevel);
                    pm.set(MEM_BASE_ELITE, baseElite);
                }
            }

            // The planner turns slot position, flagship status, baseline, profile, multiplier, DP
            // compensation and the configured caps into a target level and elite count, and
            // decides whether to apply or fill.
            PoEnemyScalingMath.HumanSlotPlan plan = PoEnemyScalingMath.planHumanSlot(
                    i, n, member.isFlagship(), vanilla, baseLevel, baseElite,
                    prof, mult, dpComp,
                    PoConstants.ENEMY_HUMAN_CAP_MIN, PoConstants.ENEMY_HUMAN_CAP_MAX,
                    PoConstants.ENEMY_HUMAN_ELITE_CAP,
                    PoConstants.ENEMY_FILL_EMPTY_OFFICERS, slotSeed);
            if (!plan.shouldApply) {
                continue;
            }

            // A fixed constant XORed into the slot seed gives the skill picks their own random
            // stream. AI cores use a different constant, so the two branches never share a
            // sequence.
            Random rng = new Random(slotSeed ^ 0x6A09E667F3BCC909L);
            if (!hasReal) {
                // Empty slots get an officer only when the plan also asks for a fill.
                if (plan.shouldFill && createAndAssignHumanOfficer(fleet, member, plan.targetLevel, plan.targetElite, rng)) {
                    spawned++;
                }
            } else {
                if (upgradeHumanOfficer(p, member, plan.targetLevel, plan.targetElite, rng)) {
                    upgraded++;
                }
            }
        }

        // Nothing changed, so the fleet is not resynced and nothing is logged.
        if (upgraded <= 0 && spawned <= 0 && upgradedAI <= 0) {
            return false;
        }
        try {
            // Resyncs the fleet data so the new and changed captains take effect in it; failures
            // are ignored.
            fleet.getFleetData().setSyncNeeded();
            fleet.getFleetData().syncIfNeeded();
        } catch (Throwable ignored) {

        }
        log.info(String.format(
                "军官专精：平衡强化 %s（%s，DP=%.0f，补偿=%.2fx，进度=%.2f）→ 补官 %d / 强化人类 %d / 强化AI核心 %d",
                fleet.getNameWithFaction(), hostile ? "敌方" : "友方/中立",
                groupDP, dpComp, prof.progress, spawned, upgraded, upgradedAI));
        return true;
    }

    /**
     * Uses the fleet's faction unless it is neutral, then the commander's faction unless that is
     * neutral, then the "pirates" faction. If that also fails it returns the neutral fleet
     * faction, or null.
     */
    private static FactionAPI resolveOfficerFaction(CampaignFleetAPI fleet) {
        FactionAPI ff = fleet != null ? fleet.getFaction() : null;
        if (ff != null && !ff.isNeutralFaction()) {
            return ff;
        }
        PersonAPI commander = fleet != null ? fleet.getCommander() : null;
        if (commander != null && commander.getFaction() != null
                && !commander.getFaction().isNeutralFaction()) {
            return commander.getFaction();
        }
        FactionAPI pirates = Global.getSector() != null
                ? Global.getSector().getFaction("pirates") : null;
        return pirates != null ? pirates : ff;
    }

    /**
     * Builds an officer at the planned level and elite count with the ship's skill preference and
     * the seeded rng. It puts the officer on the ship, and makes it commander when it sits on a
     * flagship with no real commander. Any failure is logged and reported as false.
     */
    private static boolean createAndAssignHumanOfficer(CampaignFleetAPI fleet, FleetMemberAPI member,
                                                       int level, int elite, Random rng) {
        try {
            OfficerManagerEvent.SkillPickPreference pref = FleetFactoryV3.getSkillPrefForShip(member);
            PersonAPI officer = OfficerManagerEvent.createOfficer(
                    resolveOfficerFaction(fleet),
                    level, pref, false, fleet, true, true, elite, rng);
            if (officer == null) {
                return false;
            }
            // A "timid" personality is replaced with "cautious".
            if (officer.getPersonalityAPI() != null
                    && "timid".equals(officer.getPersonalityAPI().getId())) {
                officer.setPersonality("cautious");
            }
            MemoryAPI pm = officer.getMemoryWithoutUpdate();
            // Marking the officer and storing a 0/0 baseline lets later passes treat it as this
            // class's own officer and plan from zero.
            pm.set(MEM_GENERATED, true);

            pm.set(MEM_BASE_LEVEL, 0);
            pm.set(MEM_BASE_ELITE, 0);
            member.setCaptain(officer);
            if (member.isFlagship()
                    && (fleet.getCommander() == null || fleet.getCommander().isDefault())) {
                fleet.setCommander(officer);
            }
            try {
                // Makes the ship's stats reflect the new captain; a failure is ignored because the
                // captain is already set.
                member.updateStats();
            } catch (Throwable ignored) {

            }
            return true;
        } catch (Throwable t) {
            log.warn("军官专精：为白板舰补充军官失败", t);
            return false;
        }
    }

    /**
     * Brings a human officer up to targetLevel learned combat skills and targetElite elite skills.
     * Level is never lowered. needLevel also compares the target with learned skills, because
     * level can exceed them: level 5 with 3 learned and target 5 still adds 2 skills.
     */
    private static boolean upgradeHumanOfficer(PersonAPI p, FleetMemberAPI member,
                                               int targetLevel, int targetElite, Random rng) {
        MutableCharacterStatsAPI st = p.getStats();
        if (st == null) {
            return false;
        }
        int level = st.getLevel();
        int learned = countLearnedCombatSkills(st);
        int elite = countEliteCombatSkills(st);
        boolean needLevel = targetLevel > level || targetLevel > learned;
        boolean needElite = targetElite > elite;
        if (!needLevel && !needElite) {
            return false;
        }

        OfficerManagerEvent.SkillPickPreference pref = FleetFactoryV3.getSkillPrefForShip(member);
        boolean changed = false;
        // Refresh is suppressed during the batch of skill changes. The finally block restores the
        // old flag and refreshes once, even if a pick throws.
        boolean wasSkipRefresh = st.isSkipRefresh();
        st.setSkipRefresh(true);
        try {
            // The running count of "spec"-tagged skills goes to pickSkill and grows whenever such
            // a skill is added.
            int specSkills = countSpecSkills(st);

            // The number to add is based on learned skills, not level. The loop stops early when
            // no candidate is left or pickSkill returns null.
            int toAdd = Math.max(0, targetLevel - learned);
            for (int i = 0; i < toAdd; i++) {
                List<String> candidates = collectAddableHumanCombatSkills(st);
                if (candidates.isEmpty()) {
                    break;
                }
                String pick = OfficerManagerEvent.pickSkill(p, candidates, pref, specSkills, rng);
                if (pick == null) {
                    break;
                }
                st.setSkillLevel(pick, 1f);
                SkillSpecAPI sp = Global.getSettings().getSkillSpec(pick);
                if (sp != null && sp.hasTag("spec")) {
                    specSkills++;
                }
                changed = true;
            }

            // The level rises only to the smaller of the target and the skills actually learned.
            // Example: level 3, target 6, only 5 learned after adding, so the level becomes 5.
            int statLevelFloor = Math.max(level, Math.min(targetLevel, countLearnedCombatSkills(st)));
            if (statLevelFloor > level) {
                st.setLevel(statLevelFloor);
                changed = true;
            }

            // Each promotion moves a skill to level 2, which drops it from the next pool, so the
            // loop cannot promote the same skill twice.
            int neededElites = Math.max(0, targetElite - countEliteCombatSkills(st));
            for (int i = 0; i < neededElites; i++) {
                List<String> pool = collectPromotableHumanSkills(st);
                if (pool.isEmpty()) {
                    break;
                }
                String pick = OfficerManagerEvent.pickSkill(p, pool, pref, specSkills, rng);
                if (pick == null) {
                    // When pickSkill declines, the first promotable skill in the stats' skill
                    // order is promoted instead.
                    pick = pool.get(0);
                }
                st.setSkillLevel(pick, 2f);
                changed = true;
            }
        } finally {
            st.setSkipRefresh(wasSkipRefresh);
            st.refreshCharacterStatsEffects();
        }
        if (changed) {
            try {
                // Only changed officers have their ship stats updated, and a failure there is
                // ignored.
                member.updateStats();
            } catch (Throwable ignored) {

            }
        }
        return changed;
    }

    // Elite combat skills, plus one for an elite omega_ecm.
    private static int countAICoreEffectiveElites(MutableCharacterStatsAPI st) {
        int n = countEliteCombatSkills(st);
        if (st.getSkillLevel("omega_ecm") >= 2f) {
            n++;
        }
        return n;
    }

    /**
     * Works in effective elites, not level. The baseline is stored on first sight as max(effective
     * elites, level), so a level-7 core with 5 elites stores 7. hardMax is at least maxLearnable
     * and at least what this core could reach right now.
     */
    private static boolean scaleAICoreCaptain(PersonAPI p, FleetMemberAPI member,
                                              PoEnemyScalingMath.PlayerProfile prof,
                                              double mult, double dpComp,
                                              int maxLearnable, long slotSeed) {
        MutableCharacterStatsAPI st = p.getStats();
        if (st == null) {
            return false;
        }
        MemoryAPI pm = p.getMemoryWithoutUpdate();

        int effectiveElites = countAICoreEffectiveElites(st);
        int baseElites;
        if (pm.contains(MEM_BASE_ELITE)) {
            baseElites = pm.getInt(MEM_BASE_ELITE);
        } else {
            baseElites = Math.max(effectiveElites, st.getLevel());
            pm.set(MEM_BASE_ELITE, baseElites);
        }

        int availableNow = effectiveElites + collectAddableAICoreSkills(st).size();
        int hardMax = Math.max(maxLearnable, availableNow);

        int target = PoEnemyScalingMath.targetAICoreElites(
                p.getAICoreId(), baseElites, prof, mult, dpComp,
                PoConstants.ENEMY_AI_CORE_CAP, PoConstants.ENEMY_OMEGA_CAP,
                hardMax, slotSeed);
        // It stops unless the target exceeds both the elite count and the level. Example: level 7
        // with 5 elites and target 6 changes nothing.
        if (target <= effectiveElites || target <= st.getLevel()) {
            return false;
        }

        OfficerManagerEvent.SkillPickPreference pref = FleetFactoryV3.getSkillPrefForShip(member);
        // A different fixed constant from the human branch, so AI-core picks use a separate stream
        // from the same slot seed.
        Random rng = new Random(slotSeed ^ 0xBB67AE8584CAA73BL);
        boolean changed = false;
        boolean wasSkipRefresh = st.isSkipRefresh();
        st.setSkipRefresh(true);
        try {
            int specSkills = countSpecSkills(st);

            // First promote skills the core already has, then add new elite skills.
            for (MutableCharacterStatsAPI.SkillLevelAPI node : st.getSkillsCopy()) {
                // The check runs before each skill, so promotion stops as soon as the target is
                // met and new skills are added only for the remainder.
                if (countAICoreEffectiveElites(st) >= target) {
                    break;
                }
                if (node == null || node.getSkill() == null) {
                    continue;
                }
                SkillSpecAPI sp = node.getSkill();
                // Only learned but not yet elite combat skills that allow elite and are not tagged
                // "elite_player_only" are promoted.
                if (node.getLevel() >= 1f && node.getLevel() < 2f
                        && sp.isCombatOfficerSkill() && sp.isElite()
                        && !sp.hasTag("elite_player_only")) {
                    st.setSkillLevel(sp.getId(), 2f);
                    changed = true;
                }
            }

            // New skills go straight in at level 2. The loop ends when the target is met, nothing
            // is addable, or pickSkill returns null.
            while (countAICoreEffectiveElites(st) < target) {
                List<String> candidates = collectAddableAICoreSkills(st);
                if (candidates.isEmpty()) {
                    break;
                }
                String pick = OfficerManagerEvent.pickSkill(p, candidates, pref, specSkills, rng);
                if (pick == null) {
                    break;
                }
                st.setSkillLevel(pick, 2f);
                SkillSpecAPI sp = Global.getSettings().getSkillSpec(pick);
                if (sp != null && sp.hasTag("spec")) {
                    specSkills++;
                }
                changed = true;
            }

            // The level rises to match the effective elite count and is never lowered.
            int needLevel = countAICoreEffectiveElites(st);
            if (needLevel > st.getLevel()) {
                st.setLevel(needLevel);
                changed = true;
            }
        } finally {
            st.setSkipRefresh(wasSkipRefresh);
            st.refreshCharacterStatsEffects();
        }
        if (changed) {
            try {
                member.updateStats();
            } catch (Throwable ignored) {

            }
        }
        return changed;
    }

    /**
     * Lists combat officer skills the officer lacks, in the settings' sorted order, leaving out
     * aptitude effects and skills tagged deprecated, player_only, npc_only or ai_core_only. A
     * skill whose lookup throws is skipped.
     */
    private static List<String> collectAddableHumanCombatSkills(MutableCharacterStatsAPI stats) {
        List<String> out = new ArrayList<String>();
        for (String skillId : Global.getSettings().getSortedSkillIds()) {
            try {
                if (stats.getSkillLevel(skillId) > 0f) {
                    continue;
                }
                SkillSpecAPI sp = Global.getSettings().getSkillSpec(skillId);
                if (sp == null || !sp.isCombatOfficerSkill() || sp.isAptitudeEffect()) {
                    continue;
                }
                if (sp.hasTag("deprecated") || sp.hasTag("player_only")
                        || sp.hasTag("npc_only") || sp.hasTag("ai_core_only")) {
                    continue;
                }
                out.add(skillId);
            } catch (Throwable ignored) {

            }
        }
        return out;
    }

    /**
     * Lists skills learned at level 1 (at least 1 and below 2) that are elite-capable combat
     * officer skills without a player-only tag.
     */
    private static List<String> collectPromotableHumanSkills(MutableCharacterStatsAPI stats) {
        List<String> out = new ArrayList<String>();
        for (MutableCharacterStatsAPI.SkillLevelAPI node : stats.getSkillsCopy()) {
            try {
                if (node == null || node.getSkill() == null) {
                    continue;
                }
                if (node.getLevel() < 1f || node.getLevel() >= 2f) {
                    continue;
                }
                SkillSpecAPI sp = node.getSkill();
                if (!sp.isCombatOfficerSkill() || !sp.isElite()) {
                    continue;
                }
                if (sp.hasTag("elite_player_only") || sp.hasTag("player_only")) {
                    continue;
                }
                out.add(sp.getId());
            } catch (Throwable ignored) {

            }
        }
        return out;
    }

    /**
     * Lists elite-capable combat skills below level 2, including ones already learned at level 1,
     * because AI cores receive skills directly at elite level.
     */
    private static List<String> collectAddableAICoreSkills(MutableCharacterStatsAPI stats) {
        List<String> out = new ArrayList<String>();
        for (String skillId : Global.getSettings().getSortedSkillIds()) {
            try {
                if (stats.getSkillLevel(skillId) >= 2f) {
                    continue;
                }
                SkillSpecAPI sp = Global.getSettings().getSkillSpec(skillId);
                if (sp == null || !sp.isCombatOfficerSkill() || sp.isAptitudeEffect()) {
                    continue;
                }
                if (!sp.isElite() || sp.hasTag("elite_player_only")
                        || sp.hasTag("deprecated")
                        || sp.hasTag("no_ai_core")) {
                    continue;
                }
                // npc_only skills stay eligible only when they are also tagged ai_core.
                if (sp.hasTag("npc_only") && !sp.hasTag("ai_core")) {
                    continue;
                }
                out.add(skillId);
            } catch (Throwable ignored) {

            }
        }
        return out;
    }

    /**
     * Counts combat officer skills at level 1 or higher; this is the "learned" count compared with
     * target levels.
     */
    private static int countLearnedCombatSkills(MutableCharacterStatsAPI st) {
        int n = 0;
        for (MutableCharacterStatsAPI.SkillLevelAPI s : st.getSkillsCopy()) {
            if (s != null && s.getSkill() != null && s.getLevel() >= 1f
                    && s.getSkill().isCombatOfficerSkill()) {
                n++;
            }
        }
        return n;
    }

    /**
     * Counts combat officer skills at level 2 or higher.
     */
    private static int countEliteCombatSkills(MutableCharacterStatsAPI st) {
        int n = 0;
        for (MutableCharacterStatsAPI.SkillLevelAPI s : st.getSkillsCopy()) {
            if (s != null && s.getSkill() != null && s.getLevel() >= 2f
                    && s.getSkill().isCombatOfficerSkill()) {
                n++;
            }
        }
        return n;
    }

    /**
     * Counts learned skills tagged "spec", of any kind; used as pickSkill's running spec count.
     */
    private static int countSpecSkills(MutableCharacterStatsAPI st) {
        int n = 0;
        for (MutableCharacterStatsAPI.SkillLevelAPI s : st.getSkillsCopy()) {
            if (s != null && s.getSkill() != null && s.getLevel() >= 1f
                    && s.getSkill().hasTag("spec")) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns the cached profile within the one-second window. Otherwise it samples every
     * non-player officer in the player's officer list, plus AI-core captains not already seen, and
     * refreshes the player DP alongside. The counted set prevents sampling a person twice by id.
     */
    private static PoEnemyScalingMath.PlayerProfile getPlayerProfile() {
        long now = System.currentTimeMillis();
        PoEnemyScalingMath.PlayerProfile cached = cachedProfile;
        if (cached != null && now - lastProfileTimeMs < PROFILE_CACHE_MS) {
            return cached;
        }
        CampaignFleetAPI player = Global.getSector() != null
                ? Global.getSector().getPlayerFleet() : null;
        if (player == null || player.getFleetData() == null) {
            // This fallback applies when there is no player fleet. It is not cached and leaves
            // cachedPlayerDP unchanged.
            return new PoEnemyScalingMath.PlayerProfile(PoEnemyScalingMath.BASELINE_SKILLS,
                    PoEnemyScalingMath.BASELINE_ELITES, 0.0, 0.0, 0.0, 0);
        }

        List<PoEnemyScalingMath.OfficerSample> samples = new ArrayList<PoEnemyScalingMath.OfficerSample>();
        Set<String> counted = new HashSet<String>();

        List<OfficerDataAPI> officers = player.getFleetData().getOfficersCopy();
        if (officers != null) {
            for (OfficerDataAPI od : officers) {
                PersonAPI p = od != null ? od.getPerson() : null;
                if (p == null || p.isPlayer() || p.getStats() == null) {
                    continue;
                }
                if (p.getId() != null && !counted.add(p.getId())) {
                    continue;
                }
                samples.add(sampleOf(p.getStats()));
            }
        }

        List<FleetMemberAPI> members = player.getFleetData().getMembersListCopy();
        if (members != null) {
            for (FleetMemberAPI m : members) {
                PersonAPI p = m != null ? m.getCaptain() : null;
                if (p == null || p.isDefault() || p.isPlayer() || p.getStats() == null) {
                    continue;
                }
                if (p.getId() != null && !counted.add(p.getId())) {
                    continue;
                }
                // Human captains missing from the officer list are not sampled; only AI-core
                // captains are added from ship members.
                if (!p.isAICore()) {
                    continue;
                }
                samples.add(sampleOf(p.getStats()));
            }
        }

        PoEnemyScalingMath.PlayerProfile prof = PoEnemyScalingMath.computeProfile(samples,
                PoEnemyScalingMath.BASELINE_SKILLS, PoEnemyScalingMath.BASELINE_ELITES);
        // Stored together with the profile so scaleFleet's dpCompensation call uses DP from the
        // same moment.
        cachedPlayerDP = computeCombatDP(player);
        cachedProfile = prof;
        lastProfileTimeMs = now;
        return prof;
    }

    /**
     * Reduces an officer to learned and elite combat skill counts, which is all computeProfile
     * takes in.
     */
    private static PoEnemyScalingMath.OfficerSample sampleOf(MutableCharacterStatsAPI st) {
        return new PoEnemyScalingMath.OfficerSample(countLearnedCombatSkills(st),
                countEliteCombatSkills(st));
    }

    /**
     * Sums deployment cost over members that are neither civilian nor fighter wings, treating
     * negative costs as 0. Stations are included. Example: ships of 10 and 20 DP plus a 5 DP
     * civilian give 30.
     */
    private static double computeCombatDP(CampaignFleetAPI f) {
        if (f == null || f.getFleetData() == null) {
            return 0.0;
        }
        double sum = 0.0;
        for (FleetMemberAPI m : f.getFleetData().getMembersListCopy()) {
            if (m == null || m.isCivilian() || m.isFighterWing()) {
                continue;
            }
            sum += Math.max(0f, m.getDeploymentPointsCost());
        }
        return sum;
    }

    /**
     * Checks fleet memory first, then fleet tags (only through the else branch when memory is
     * null), then the commander's memory and tags. Keyword matching is a case-insensitive
     * substring test for "bounty", "hvb" or "boss".
     */
    public static boolean isBountyOrBossFleet(CampaignFleetAPI fleet) {
        if (fleet == null) {
            return false;
        }
        MemoryAPI mem = fleet.getMemoryWithoutUpdate();
        if (mem != null) {

            // "personBounty" as $fleetType marks a bounty fleet.
            if ("personBounty".equals(mem.getString("$fleetType"))) {
                return true;
            }

            if (mem.contains("$MagicLib_Bounty_target_fleet")) {
                return true;
            }

            // Both flags are needed: fight-to-the-last alone, or mission-important alone, does not
            // make a fleet a boss.
            if (mem.getBoolean("$core_fightToTheLast") && mem.getBoolean("$missionImportant")) {
                return true;
            }
            if (hasKeywordInMemoryOrTags(mem, fleet.getTags(), true)) {
                return true;
            }
        } else if (hasKeywordInTags(fleet.getTags(), true)) {
            return true;
        }

        PersonAPI commander = fleet.getCommander();
        if (commander != null && commander.getMemoryWithoutUpdate() != null) {
            MemoryAPI cm = commander.getMemoryWithoutUpdate();
            if (hasKeywordInMemoryOrTags(cm, commander.getTags(), true)) {
                return true;
            }

        }
        return false;
    }

    /**
     * A narrower test than isStoryOrSpecialFleet. It ignores mission-importance, dialog generators
     * and the commander, so most bounty fleets stay scalable when story scaling is off.
     */
    private static boolean isExplicitStoryCritical(CampaignFleetAPI fleet) {
        if (fleet == null) {
            return false;
        }
        MemoryAPI mem = fleet.getMemoryWithoutUpdate();
        if (mem != null && Misc.isStoryCritical(mem)) {
            return true;
        }

        if (fleet.hasTag("story_critical")) {
            return true;
        }

        return mem != null && hasKeywordInMemoryOrTags(mem, fleet.getTags(), false);
    }

    /**
     * Treats a generator as Remnant-related when its class name contains "Remnant", or when the
     * fleet's faction is "remnant" and the class sits in the game's built-in campaign package.
     */
    private static boolean isRemnantDialogGen(CampaignFleetAPI fleet, Object dialogGen) {
        if (dialogGen == null) {
            return false;
        }
        String dialogGenClass = dialogGen.getClass().getName();
        if (dialogGenClass.contains("Remnant")) {
            return true;
        }
        return fleet != null
                && fleet.getFaction() != null
                && "remnant".equals(fleet.getFaction().getId())
                && dialogGenClass.startsWith("com.fs.starfarer.api.impl.campaign.");
    }

    /**
     * Any one of these marks a fleet as story or special: story-critical memory,
     * $missionImportant, a non-Remnant $fidConifgGen entry, story_critical keywords or tag, or an
     * important-person commander.
     */
    public static boolean isStoryOrSpecialFleet(CampaignFleetAPI fleet) {
        if (fleet == null) {
            return false;
        }
        MemoryAPI mem = fleet.getMemoryWithoutUpdate();
        if (mem != null) {

            if (Misc.isStoryCritical(mem)) {
                return true;
            }

            if (mem.getBoolean("$missionImportant")) {
                return true;
            }

            // The presence of $fidConifgGen counts unless its value is a Remnant generator, so
            // ordinary Remnant fleets still scale.
            if (mem.contains("$fidConifgGen")
                    && !isRemnantDialogGen(fleet, mem.get("$fidConifgGen"))) {
                return true;
            }
            if (hasKeywordInMemoryOrTags(mem, fleet.getTags(), false)) {
                return true;
            }
        }

        if (fleet.hasTag("story_critical")) {
            return true;
        }

        if (isImportantPerson(fleet.getCommander())) {
            return true;
        }

        return false;
    }

    /**
     * True only when the sector's important-people registry contains this person; null input or
     * any failure gives false.
     */
    private static boolean isImportantPerson(PersonAPI person) {
        if (person == null) {
            return false;
        }
        try {
            ImportantPeopleAPI ip = Global.getSector() != null
                    ? Global.getSector().getImportantPeople() : null;
            return ip != null && ip.containsPerson(person);
        } catch (Throwable ignored) {

            return false;
        }
    }

    /**
     * Decides whether a memory value counts as set. Null, false, numeric zero, and strings that
     * are blank, "false" in any case, or "0" count as unset. "no", or any other object, counts as
     * set.
     */
    private static boolean isTruthyMemoryValue(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0.0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            return !s.isEmpty()
                    && !"false".equalsIgnoreCase(s)
                    && !"0".equals(s);
        }
        return true;
    }

    /**
     * Tags are checked first, then every memory key lowercased, and a matching key needs a truthy
     * value. bountyOnly selects the bounty, hvb or boss keywords; otherwise only story_critical
     * counts. Any exception while iterating gives false.
     */
    private static boolean hasKeywordInMemoryOrTags(MemoryAPI memory,
                                                    Collection<String> tags,
                                                    boolean bountyOnly) {
        if (hasKeywordInTags(tags, bountyOnly)) {
            return true;
        }
        if (memory == null) {
            return false;
        }
        try {
            for (String key : memory.getKeys()) {
                if (key == null) {
                    continue;
                }
                String k = key.toLowerCase();
                // Skip this class's own bookkeeping keys.
                if (k.startsWith("$po_es_")) {
                    continue;
                }
                if (bountyOnly) {
                    if ((k.contains("bounty") || k.contains("hvb") || k.contains("boss"))
                            && isTruthyMemoryValue(memory.get(key))) {
                        return true;
                    }
                } else if (k.contains("story_critical")
                        && isTruthyMemoryValue(memory.get(key))) {
                    return true;
                }
            }
        } catch (Throwable ignored) {

            return false;
        }
        return false;
    }

    /**
     * A case-insensitive substring match over tags, using the same keywords as the memory check.
     * Null or empty tags give false.
     */
    private static boolean hasKeywordInTags(Collection<String> tags, boolean bountyOnly) {
        if (tags == null || tags.isEmpty()) {
            return false;
        }
        for (String tag : tags) {
            if (tag == null) {
                continue;
            }
            String t = tag.toLowerCase();
            if (bountyOnly) {
                if (t.contains("bounty") || t.contains("hvb") || t.contains("boss")) {
                    return true;
                }
            } else if (t.contains("story_critical")) {
                return true;
            }
        }
        return false;
    }

    // Stable per-ship seed built from the fleet and member ids, so repeated passes pick the same result.
    private static long computeMemberSeed(CampaignFleetAPI fleet, FleetMemberAPI member, int index) {
        // Hashes the fleet id characters and then the member id characters, multiplying by 31 in
        // 64-bit arithmetic. Overflow simply wraps.
        long result = 1125899906842597L;
        String fleetId = fleet != null ? fleet.getId() : null;
        String memberId = member != null ? member.getId() : null;
        if (fleetId != null) {
            for (int i = 0; i < fleetId.length(); i++) {
                result = result * 31L + fleetId.charAt(i);
            }
        }
        if (memberId != null) {
            for (int i = 0; i < memberId.length(); i++) {
                result = result * 31L + memberId.charAt(i);
            }
        } else {
            // The sort index goes in only when the member id is missing, so otherwise the seed
            // does not depend on where the ship lands in the sort.
            result = result * 31L + index;
        }
        return result;
    }
}
