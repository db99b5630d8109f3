// Stand-in for the game's combat engine: two fleets' ships on the field, the every-frame combat plugins,
// each ship firing at the first live enemy, hits worn down shield/armour/hull and heard by the target's
// damage listeners, and the engagement result at the end. No rendering, no movement.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.EngagementResultForFleetImpl;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.mission.FleetSide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CombatEngineImpl implements CombatEngineAPI {
    /** Frames of one second an autoresolved battle lasts at most. */
    public static final int AUTORESOLVE_SECONDS = 600;

    /** One side's ships: those on the field now and every one ever deployed. */
    public static class Side implements CombatFleetManagerAPI {
        private final List<ShipImpl> onField = new ArrayList<ShipImpl>();
        private final List<ShipImpl> ever = new ArrayList<ShipImpl>();

        public List<DeployedFleetMemberAPI> getDeployedCopyDFM() { return new ArrayList<DeployedFleetMemberAPI>(onField); }
        public List<ShipImpl> getShipsOnField() { return new ArrayList<ShipImpl>(onField); }
    }

    private final CampaignFleetAPI[] fleets;
    private final Side[] sides = {new Side(), new Side()};
    private final List<BaseEveryFrameCombatPlugin> plugins = new ArrayList<BaseEveryFrameCombatPlugin>();
    private boolean paused, simulation;

    /** Deploys every ship (not fighter wing) of both fleets that has hull left: the player's as owner 0, the enemy's as owner 1. */
    public CombatEngineImpl(CampaignFleetAPI player, CampaignFleetAPI enemy) {
        fleets = new CampaignFleetAPI[]{player, enemy};
        for (int owner = 0; owner < 2; owner++) {
            for (FleetMemberAPI m : fleets[owner].getFleetData().getMembersListCopy()) {
                if (!m.isFighterWing() && m.getStatus().getHullFraction() > 0f) deploy(m, owner);
            }
        }
    }

    /** A battle the host runs: the engine goes into Global and the named plugins are created and initialised. */
    public static CombatEngineImpl start(CampaignFleetAPI player, CampaignFleetAPI enemy, List<String> pluginClasses)
            throws ReflectiveOperationException {
        CombatEngineImpl engine = new CombatEngineImpl(player, enemy);
        Global.setCombatEngine(engine);
        for (String name : pluginClasses) {
            engine.addPlugin((BaseEveryFrameCombatPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
        }
        return engine;
    }

    /** A battle fought out of sight with no plugins; its result has no deployment lists. */
    public static EngagementResultImpl autoresolve(CampaignFleetAPI player, CampaignFleetAPI enemy) {
        CombatEngineImpl engine = new CombatEngineImpl(player, enemy);
        for (int i = 0; i < AUTORESOLVE_SECONDS && !engine.isOver(); i++) engine.advance(1f);
        return engine.finish(false);
    }

    public void addPlugin(BaseEveryFrameCombatPlugin plugin) {
        plugins.add(plugin);
        plugin.init(this);
    }

    public ShipImpl deploy(FleetMemberAPI member, int owner) {
        ShipImpl ship = new ShipImpl(member, owner, member.getHullSpec(),
                Math.max(1f, member.getDeploymentPointsCost()), member.getStatus().getHullFraction());
        return place(ship);
    }

    public ShipImpl launchFighter(final ShipAPI carrier, String hullId) {
        ShipImpl f = new ShipImpl(null, carrier.getOwner(), new ShipHullSpecImpl(hullId, hullId), 0.2f, 1f);
        f.setWing(new FighterWingAPI() {
            public ShipAPI getSourceShip() { return carrier; }
        });
        return place(f);
    }

    public ShipImpl launchDrone(ShipAPI mothership, String hullId) {
        ShipImpl d = new ShipImpl(null, mothership.getOwner(), new ShipHullSpecImpl(hullId, hullId), 0.1f, 1f);
        d.getAIFlags().setFlag(ShipwideAIFlags.AIFlags.DRONE_MOTHERSHIP, mothership);
        return place(d);
    }

    private ShipImpl place(ShipImpl ship) {
        sides[ship.getOwner()].onField.add(ship);
        sides[ship.getOwner()].ever.add(ship);
        return ship;
    }

    /** One hit: worn down shield, armour, hull; the target's damage listeners hear it; a ship with no hull left leaves the field. */
    public DamageResult applyDamage(ShipAPI source, ShipAPI target, float damage) {
        ShipImpl t = (ShipImpl) target;
        if (!t.isAlive()) return new DamageResult(0f, 0f, 0f);
        DamageResult r = t.takeDamage(damage);
        t.reportDamage(source, r);
        if (!t.isAlive()) sides[t.getOwner()].onField.remove(t);
        return r;
    }

    /** One frame: the plugins advance, then (unpaused) each ship on the field fires at the first live enemy. */
    public void advance(float amount) {
        float dt = paused ? 0f : amount;
        List<InputEventAPI> events = Collections.emptyList();
        for (BaseEveryFrameCombatPlugin p : new ArrayList<BaseEveryFrameCombatPlugin>(plugins)) p.advance(dt, events);
        if (dt <= 0f) return;
        for (Side side : sides) for (ShipImpl s : side.onField) s.addTimeDeployed(dt);
        for (int owner = 0; owner < 2; owner++) {
            for (ShipImpl s : sides[owner].getShipsOnField()) {
                if (!s.isAlive() || sides[1 - owner].onField.isEmpty()) continue;
                applyDamage(s, sides[1 - owner].onField.get(0), s.getFirepower() * dt);
            }
        }
    }

    /** Over when a side has no fleet member's ship left on the field. */
    public boolean isOver() {
        return hullOnField(0) <= 0f || hullOnField(1) <= 0f;
    }

    private float hullOnField(int owner) {
        float sum = 0f;
        for (ShipImpl s : sides[owner].onField) if (s.getFleetMember() != null) sum += s.getHitpoints();
        return sum;
    }

    /**
     * Ends the battle: the side with more hull left on the field wins; each member's hull is written to its
     * status; ships lost by the winner are disabled (recoverable), the loser's destroyed. The engine leaves Global.
     */
    public EngagementResultImpl finish(boolean withDeployments) {
        boolean playerWon = hullOnField(0) > hullOnField(1);
        EngagementResultForFleetImpl[] results = new EngagementResultForFleetImpl[2];
        for (int owner = 0; owner < 2; owner++) {
            Side side = sides[owner];
            results[owner] = new EngagementResultForFleetImpl(fleets[owner],
                    withDeployments ? new ArrayList<DeployedFleetMemberAPI>(side.ever) : null);
            boolean won = playerWon == (owner == 0);
            for (ShipImpl s : side.ever) {
                FleetMemberAPI m = s.getFleetMember();
                if (m == null) continue;
                float before = m.getStatus().getHullFraction();
                float after = s.getHitpoints() / s.getMaxHitpoints();
                m.getStatus().setHullFraction(after);
                m.getStatus().setHullDamageTaken(Math.max(0f, before - after));
                if (!s.isAlive()) (won ? results[owner].getDisabled() : results[owner].getDestroyed()).add(m);
                else results[owner].getDeployed().add(m);
            }
        }
        if (Global.getCombatEngine() == this) Global.setCombatEngine(null);
        return new EngagementResultImpl(playerWon, results[0], results[1]);
    }

    public boolean isPaused() { return paused; }
    public boolean isSimulation() { return simulation; }
    public Side getFleetManager(FleetSide side) { return sides[side.getOwner()]; }
    public Side getSide(int owner) { return sides[owner]; }
}
