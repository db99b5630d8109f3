// Stand-in for the game's fleet member: one ship with its hull, hull mods, captain, hull state and CR.
package com.fs.starfarer.campaign.fleet;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.ShipHullSpecAPI;
import com.fs.starfarer.api.combat.ShipHullSpecImpl;
import com.fs.starfarer.api.combat.ShipVariantImpl;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.fleet.FleetMemberStatusAPI;
import com.fs.starfarer.api.fleet.RepairTrackerAPI;
import com.fs.starfarer.rpg.Person;

public class FleetMember implements FleetMemberAPI, FleetMemberStatusAPI, RepairTrackerAPI {
    private static int nextId = 1;

    private final String id = "member_" + (nextId++);
    private final String shipName;
    private final ShipHullSpecAPI hullSpec;
    private final ShipVariantImpl variant = new ShipVariantImpl();
    private final float deploymentPoints;
    private PersonAPI captain = new Person("steady");
    private CampaignFleetAPI fleet;
    private boolean civilian, station, fighterWing;
    private float hullFraction = 1f, hullDamageTaken, cr = 0.7f;

    /** hullMods go on the variant, e.g. "automated" for a ship that takes AI cores. */
    public FleetMember(String shipName, String hullId, String hullName, float deploymentPoints, String... hullMods) {
        this.shipName = shipName;
        this.hullSpec = new ShipHullSpecImpl(hullId, hullName);
        this.deploymentPoints = deploymentPoints;
        for (String m : hullMods) variant.addMod(m);
    }

    public String getId() { return id; }
    public String getShipName() { return shipName; }
    public ShipHullSpecAPI getHullSpec() { return hullSpec; }
    public ShipVariantImpl getVariant() { return variant; }
    public PersonAPI getCaptain() { return captain; }

    /** A null captain leaves an empty chair (a default person). */
    public void setCaptain(PersonAPI captain) {
        this.captain = captain == null ? new Person("steady") : captain;
        if (this.captain instanceof Person && fleet != null) ((Person) this.captain).setFleet(fleet);
    }

    public void setFleet(CampaignFleetAPI fleet) { this.fleet = fleet; }
    public boolean isFlagship() { return fleet != null && fleet.getFleetData().getFlagship() == this; }
    public boolean isCivilian() { return civilian; }
    public void setCivilian(boolean civilian) { this.civilian = civilian; }
    public boolean isFighterWing() { return fighterWing; }
    public boolean isStation() { return station; }
    public float getDeploymentPointsCost() { return deploymentPoints; }
    /**
     * Supplies to deploy equal the DP cost in this stub, unlike the game, which takes them from
     * the hull spec, so there the two values can differ.
     */
    public float getDeploymentCostSupplies() { return deploymentPoints; }
    public FleetMemberStatusAPI getStatus() { return this; }
    public RepairTrackerAPI getRepairTracker() { return this; }

    /** Nothing is derived from the captain here, so there is nothing to recompute. */
    public void updateStats() {}

    public float getHullFraction() { return hullFraction; }
    public void setHullFraction(float fraction) { hullFraction = fraction; }
    public float getHullDamageTaken() { return hullDamageTaken; }
    public void setHullDamageTaken(float fraction) { hullDamageTaken = fraction; }
    public float getCR() { return cr; }
    public void setCR(float cr) { this.cr = Math.max(0f, Math.min(1f, cr)); }

    /**
     * The description is ignored in this stub, unlike the game, which records it in the ship's
     * list of CR changes.
     */
    public void applyCREvent(float delta, String description) {
        setCR(cr + delta);
    }
}
