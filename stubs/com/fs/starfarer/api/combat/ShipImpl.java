// Stand-in for the game's combat ship: a fleet member (or a fighter, drone or station module) on the field,
// with shield, armour and hull that hits wear down in that order. It is also its own deployment record.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.combat.listeners.DamageListener;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.ArrayList;
import java.util.List;

public class ShipImpl implements ShipAPI, DeployedFleetMemberAPI {
    /** Figures per unit of size; a fleet member's size is its deployment points (at least 1). */
    public static final float HULL_PER_SIZE = 500f, ARMOR_PER_SIZE = 200f, SHIELD_PER_SIZE = 300f, DPS_PER_SIZE = 25f;
    private static int nextId = 1;

    private final String id = "ship_" + (nextId++);
    private final FleetMemberAPI member;
    private final int owner;
    private final ShipHullSpecAPI hullSpec;
    private final ShipwideAIFlags aiFlags = new ShipwideAIFlags();
    private final List<Object> listeners = new ArrayList<Object>();
    private FighterWingAPI wing;
    private ShipAPI parentStation;
    private final float maxHull, maxArmor, maxShield, firepower;
    private float hull, armor, shield, timeDeployed;

    /** hullFraction: the share of its hull the ship starts with (a damaged member starts lower). */
    public ShipImpl(FleetMemberAPI member, int owner, ShipHullSpecAPI hullSpec, float size, float hullFraction) {
        this.member = member;
        this.owner = owner;
        this.hullSpec = hullSpec;
        maxHull = HULL_PER_SIZE * size;
        maxArmor = ARMOR_PER_SIZE * size;
        maxShield = SHIELD_PER_SIZE * size;
        firepower = DPS_PER_SIZE * size;
        hull = maxHull * Math.max(0f, Math.min(1f, hullFraction));
        armor = maxArmor;
        shield = maxShield;
    }

    /** Spends damage on shield, then armour, then hull, and says how much each took. */
    public DamageResult takeDamage(float damage) {
        float d = Math.max(0f, damage);
        float s = Math.min(shield, d); shield -= s; d -= s;
        float a = Math.min(armor, d); armor -= a; d -= a;
        float h = Math.min(hull, d); hull -= h;
        return new DamageResult(s, a, h);
    }

    /** Tells every DamageListener on this ship about a hit it took. */
    public void reportDamage(Object source, DamageResult result) {
        for (Object l : new ArrayList<Object>(listeners)) {
            if (l instanceof DamageListener) ((DamageListener) l).reportDamageApplied(source, this, result);
        }
    }

    public String getId() { return id; }
    public FleetMemberAPI getFleetMember() { return member; }
    public String getFleetMemberId() { return member == null ? null : member.getId(); }
    public ShipHullSpecAPI getHullSpec() { return hullSpec; }
    public int getOwner() { return owner; }
    public ShipwideAIFlags getAIFlags() { return aiFlags; }
    public boolean isFighter() { return wing != null; }
    public FighterWingAPI getWing() { return wing; }
    public void setWing(FighterWingAPI wing) { this.wing = wing; }
    public boolean isStationModule() { return parentStation != null; }
    public ShipAPI getParentStation() { return parentStation; }
    public void addListener(Object listener) { listeners.add(listener); }
    public float getHitpoints() { return hull; }
    public float getMaxHitpoints() { return maxHull; }
    public float getFirepower() { return firepower; }
    public boolean isAlive() { return hull > 0f; }
    public float getFullTimeDeployed() { return timeDeployed; }
    public void addTimeDeployed(float seconds) { timeDeployed += seconds; }

    public FleetMemberAPI getMember() { return member; }
    public ShipAPI getShip() { return this; }
    public boolean isFighterWing() { return isFighter(); }
}
