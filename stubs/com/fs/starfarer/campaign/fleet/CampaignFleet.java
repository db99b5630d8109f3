// Stand-in for the game's com.fs.starfarer.campaign.fleet.CampaignFleet: the CampaignFleetAPI implementation.
package com.fs.starfarer.campaign.fleet;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignFleetAIAPI;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.FleetDataAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.rules.Memory;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.rpg.Person;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class CampaignFleet implements CampaignFleetAPI {
    private static int nextId = 1;

    private final String id = "fleet_" + (nextId++);
    private final String name, factionId;
    private final boolean playerFleet;
    private final FleetData fleetData = new FleetData(this);
    private final Cargo cargo = new Cargo();
    private final Memory memory = new Memory();
    private final Set<String> tags = new LinkedHashSet<String>();
    private PersonAPI commander;
    private boolean despawning;

    /** The fleet's AI counts another entity hostile when their factions are. */
    private final CampaignFleetAIAPI ai = new CampaignFleetAIAPI() {
        public boolean isHostileTo(SectorEntityToken other) {
            FactionAPI f = getFaction();
            return other != null && f != null && other.getFaction() != null && f.isHostileTo(other.getFaction().getId());
        }
    };

    public CampaignFleet(String name, String factionId, boolean playerFleet) {
        this.name = name;
        this.factionId = factionId;
        this.playerFleet = playerFleet;
    }

    public String getId() { return id; }
    public FactionAPI getFaction() { return Global.getSector() == null ? null : Global.getSector().getFaction(factionId); }
    public MemoryAPI getMemoryWithoutUpdate() { return memory; }
    public MarketAPI getMarket() { return null; }
    public Collection<String> getTags() { return tags; }
    public boolean hasTag(String tag) { return tags.contains(tag); }
    public FleetDataAPI getFleetData() { return fleetData; }
    public CargoAPI getCargo() { return cargo; }
    public PersonAPI getCommander() { return commander; }

    public void setCommander(PersonAPI commander) {
        this.commander = commander;
        if (commander instanceof Person) ((Person) commander).setFleet(this);
    }

    public CampaignFleetAIAPI getAI() { return playerFleet ? null : ai; }
    public String getNameWithFaction() { FactionAPI f = getFaction(); return (f == null ? "" : f.getDisplayName() + " ") + name; }
    public boolean isPlayerFleet() { return playerFleet; }
    public boolean isDespawning() { return despawning; }
    /**
     * This only sets the flag and leaves the fleet in its location's entity list, unlike the game,
     * which takes a despawned fleet out of its location.
     */
    public void despawn() { despawning = true; }
}
