/*
 * Records during a combat how much hull, armor and shield damage each ship dealt to and took from
 * the opposing side, along with lookups from combat ship id to fleet member id and from fleet
 * member id to captain id. Once a second, advance adds newly deployed ships to those lookups and
 * attaches a PoDamageListener that calls recordDamage. Hits collect in pending maps until harvest
 * merges them into the totals. All tables are static, so they outlive the plugin instance, are
 * wiped only by init when enabled, and the getters hand them out live.
 */
package org.privinix.progressiveofficer.combat;

import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatEntityAPI;
import com.fs.starfarer.api.combat.DeployedFleetMemberAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipwideAIFlags;
import com.fs.starfarer.api.combat.listeners.ApplyDamageResultAPI;
import com.fs.starfarer.api.combat.listeners.DamageListener;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.mission.FleetSide;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.privinix.progressiveofficer.PoModPlugin;

public class PoContributionTracker extends BaseEveryFrameCombatPlugin {

    private static final Logger log = Logger.getLogger(PoContributionTracker.class);

    private static final Map<String, String> shipToFleetMemberMap = new HashMap<String, String>();

    private static final Map<String, String> fleetMemberToPerson = new HashMap<String, String>();

    /**
     * Outer key is the ship id on the side that is not owner 0, inner key the owner-0 ship id,
     * value a hull, armor, shield triple; damageToEnemy holds damage dealt by owner 0,
     * damageFromEnemy damage it took.
     */
    private static final Map<String, Map<String, float[]>> damageToEnemy = new HashMap<String, Map<String, float[]>>();
    private static final Map<String, Map<String, float[]>> damageFromEnemy = new HashMap<String, Map<String, float[]>>();

    /**
     * Hits collect here between ticks; harvest or flushPending moves them into the totals.
     */
    private static final Map<String, Map<String, float[]>> pendingToEnemy = new HashMap<String, Map<String, float[]>>();
    private static final Map<String, Map<String, float[]>> pendingFromEnemy = new HashMap<String, Map<String, float[]>>();

    public static Map<String, String> getShipToFleetMemberMap() {
        return shipToFleetMemberMap;
    }

    public static Map<String, String> getFleetMemberToPerson() {
        return fleetMemberToPerson;
    }

    public static Map<String, Map<String, float[]>> getDamageToEnemy() {
        return damageToEnemy;
    }

    public static Map<String, Map<String, float[]>> getDamageFromEnemy() {
        return damageFromEnemy;
    }

    public static boolean hasAnyDamage() {
        return !damageToEnemy.isEmpty() || !damageFromEnemy.isEmpty();
    }

    private CombatEngineAPI engine;
    /**
     * Starting at 999 makes the first unpaused frame run a tick at once instead of waiting a
     * second.
     */
    private float sinceTick = 999f;
    private static final float TICK_SECONDS = 1f;
    private boolean active = true;

    /**
     * Per-instance cache for baseShipOf, keyed by combat ship id; a null result looks like a miss
     * and is resolved again.
     */
    private final Map<String, ShipAPI> baseShipTable = new HashMap<String, ShipAPI>();

    /**
     * Combat ship ids that already carry a PoDamageListener; a ship that a hit mapped through
     * ensureMapped still gets its listener on the next roster pass.
     */
    private final Set<String> listenedShips = new HashSet<String>();

    @Override
    public void init(CombatEngineAPI engine) {
        // When disabled, the static tables keep whatever they held and advance returns at once.
        active = PoModPlugin.isEnabled();
        if (!active) {
            log.warn("[ProgressiveOfficer] 版本闸门关闭，战斗贡献统计本场停用");
            return;
        }
        log.info("[ProgressiveOfficer] 战斗贡献统计已挂载（战斗开始）");

        shipToFleetMemberMap.clear();
        fleetMemberToPerson.clear();
        damageToEnemy.clear();
        damageFromEnemy.clear();
        pendingToEnemy.clear();
        pendingFromEnemy.clear();
        baseShipTable.clear();
        listenedShips.clear();
        sinceTick = 999f;

        this.engine = engine;
    }

    @Override
    public void advance(float amount, List<InputEventAPI> events) {
        // Paused frames add no time, and simulator battles are never tracked.
        if (!active || engine == null || engine.isPaused() || engine.isSimulation()) return;

        sinceTick += amount;
        if (sinceTick >= TICK_SECONDS) {
            updateRoster(FleetSide.PLAYER);
            updateRoster(FleetSide.ENEMY);
            harvest();
            sinceTick = 0f;
        }
    }

    /**
     * Fighter wings are skipped here, though their hits still reach the carrier through
     * resolveBase. Each ship is mapped to its base ship's fleet member, and the first captain
     * stored for a fleet member is kept.
     */
    private void updateRoster(FleetSide side) {
        for (DeployedFleetMemberAPI deployed : engine.getFleetManager(side).getDeployedCopyDFM()) {
            if (deployed.isFighterWing() || deployed.getShip() == null) continue;

            ShipAPI ship = deployed.getShip();
            // A ship that already has a listener is skipped, so this method attaches at most one
            // listener per ship id.
            if (listenedShips.contains(ship.getId())) continue;

            ShipAPI base = baseShipOf(ship);
            if (base == null || base.getFleetMember() == null) continue;

            String fleetMemberId = base.getFleetMemberId();
            shipToFleetMemberMap.put(ship.getId(), fleetMemberId);

            if (!fleetMemberToPerson.containsKey(fleetMemberId) && base.getFleetMember().getCaptain() != null) {
                fleetMemberToPerson.put(fleetMemberId, base.getFleetMember().getCaptain().getId());
            }

            ship.addListener(new PoDamageListener(this));
            listenedShips.add(ship.getId());
        }
    }

    /**
     * Maps a ship seen in a hit but not yet added by updateRoster, using its own fleet member
     * rather than a base ship's.
     */
    private static void ensureMapped(ShipAPI ship) {
        if (ship == null || ship.getFleetMember() == null) return;

        String shipId = ship.getId();
        if (shipId == null || shipToFleetMemberMap.containsKey(shipId)) return;

        String fleetMemberId = ship.getFleetMemberId();
        if (fleetMemberId == null) return;
        
        shipToFleetMemberMap.put(shipId, fleetMemberId);

        if (!fleetMemberToPerson.containsKey(fleetMemberId) && ship.getFleetMember().getCaptain() != null) {
            fleetMemberToPerson.put(fleetMemberId, ship.getFleetMember().getCaptain().getId());
        }
    }

    private ShipAPI baseShipOf(ShipAPI ship) {
        if (ship == null) return null;

        ShipAPI cached = baseShipTable.get(ship.getId());
        if (cached != null) return cached;

        ShipAPI result = resolveBase(ship, new HashSet<ShipAPI>());
        baseShipTable.put(ship.getId(), result);
        return result;
    }

    // Follows drones, fighters and station modules back to the ship that owns them.
    private ShipAPI resolveBase(ShipAPI ship, Set<ShipAPI> visited) {
        // The visited set stops a loop of mothership, wing or station links; on a repeat the ship
        // reached is returned as is.
        if (ship == null || visited.contains(ship)) return ship;
        visited.add(ship);

        if (ship.getAIFlags().hasFlag(ShipwideAIFlags.AIFlags.DRONE_MOTHERSHIP)) {
            return resolveBase((ShipAPI) ship.getAIFlags().getCustom(ShipwideAIFlags.AIFlags.DRONE_MOTHERSHIP), visited);
        }
        if (ship.isFighter()) {
            if (ship.getWing() != null && ship.getWing().getSourceShip() != null) {
                return resolveBase(ship.getWing().getSourceShip(), visited);
            }
            // A fighter with no known source ship counts only if it has its own fleet member; a
            // null here makes recordDamage drop the hit.
            return ship.getFleetMember() != null ? ship : null;
        }
        if (ship.isStationModule()) {
            if (ship.getParentStation() == null) return ship.getFleetMember() != null ? ship : null;
            return resolveBase(ship.getParentStation(), visited);
        }
        return ship;
    }

    void recordDamage(Object source, CombatEntityAPI target, ApplyDamageResultAPI result) {
        // Only hits between two ships count; both ends are reduced to base ships, so drone,
        // fighter and module damage is credited to the owning ship.
        if (!(source instanceof ShipAPI) || !(target instanceof ShipAPI)) return;

        ShipAPI sourceBase = baseShipOf((ShipAPI) source);
        ShipAPI targetBase = baseShipOf((ShipAPI) target);
        if (sourceBase == null || targetBase == null) return;

        if ("shuttlepod".equals(sourceBase.getHullSpec().getHullId())) return;
        if (sourceBase.getOwner() + targetBase.getOwner() != 1) return; // only hits between owner 0 and owner 1 count

        ensureMapped(sourceBase);
        ensureMapped(targetBase);

        // Example: owner-1 ship E hitting owner-0 ship P for 50 hull goes into
        // pendingFromEnemy[E][P] as {50, 0, 0}; P hitting E goes into pendingToEnemy[E][P].
        if (targetBase.getOwner() == 0) {
            accumulate(pendingFromEnemy, sourceBase.getId(), targetBase.getId(),
                    nz(result.getDamageToHull()), nz(result.getTotalDamageToArmor()), nz(result.getDamageToShields()));
        } else {
            accumulate(pendingToEnemy, targetBase.getId(), sourceBase.getId(),
                    nz(result.getDamageToHull()), nz(result.getTotalDamageToArmor()), nz(result.getDamageToShields()));
        }
    }

    /**
     * Static so other code can force a merge before reading totals; clearing pending after the
     * merge keeps hits from being counted twice.
     */
    public static void harvest() {
        mergeInto(damageToEnemy, pendingToEnemy);
        mergeInto(damageFromEnemy, pendingFromEnemy);
        pendingToEnemy.clear();
        pendingFromEnemy.clear();
    }

    public static void flushPending() {
        harvest();
    }

    private static void mergeInto(Map<String, Map<String, float[]>> dst,
                                  Map<String, Map<String, float[]>> src) {
        for (final Map.Entry<String, Map<String, float[]>> entry : src.entrySet()) {
            Map<String, float[]> dstInner = dst.get(entry.getKey());
            if (dstInner == null) {
                // A row missing from dst is moved over as the same inner map; the later clear of
                // pending drops only its outer entries, so the row stays in dst.
                dst.put(entry.getKey(), entry.getValue());
                continue;
            }
            for (final Map.Entry<String, float[]> e2 : entry.getValue().entrySet()) {
                float[] acc = dstInner.get(e2.getKey());
                if (acc == null) {
                    float[] stored = e2.getValue();
                    dstInner.put(e2.getKey(), new float[]{
                            nz(stored[0]),
                            nz(stored[1]),
                            nz(stored[2])
                    });
                } else {
                    acc[0] = safeAddFloat(acc[0], e2.getValue()[0]);
                    acc[1] = safeAddFloat(acc[1], e2.getValue()[1]);
                    acc[2] = safeAddFloat(acc[2], e2.getValue()[2]);
                }
            }
        }
    }

    /**
     * Creates the row and cell on first use; first values pass through nz and later ones through
     * safeAddFloat, so cells never hold negatives or NaN.
     */
    private static void accumulate(Map<String, Map<String, float[]>> map,
                                   String rowKey, String colKey, float hull, float armor, float shield) {
        Map<String, float[]> row = map.get(rowKey);
        if (row == null) {
            row = new HashMap<String, float[]>();
            map.put(rowKey, row);
        }

        float[] accumulator = row.get(colKey);
        if (accumulator == null) {
            row.put(colKey, new float[]{nz(hull), nz(armor), nz(shield)});
        } else {
            accumulator[0] = safeAddFloat(accumulator[0], hull);
            accumulator[1] = safeAddFloat(accumulator[1], armor);
            accumulator[2] = safeAddFloat(accumulator[2], shield);
        }
    }

    /**
     * Example: a = NaN with b = 5 gives 5; a negative b leaves a unchanged; a sum that overflows
     * is held at Float.MAX_VALUE.
     */
    private static float safeAddFloat(float a, float b) {
        float left = nz(a);
        float right = nz(b);
        if (right <= 0f) return left;

        float result = left + right;
        if (!Float.isFinite(result)) return Float.MAX_VALUE;
        return result;
    }

    private static float nz(float value) {
        return Float.isFinite(value) && value > 0f ? value : 0f;
    }

    public static class PoDamageListener implements DamageListener {
        /**
         * The tracker instance that attached this listener, so its hits use that instance's
         * base-ship cache.
         */
        private final PoContributionTracker handler;

        public PoDamageListener(PoContributionTracker handler) {
            this.handler = handler;
        }

        @Override
        public void reportDamageApplied(Object source, CombatEntityAPI target, ApplyDamageResultAPI result) {
            handler.recordDamage(source, target, result);
        }
    }
}
