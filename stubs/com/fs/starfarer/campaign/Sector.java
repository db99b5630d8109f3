// Stand-in for the game's sector (the running campaign): persistent data, memory, the player and their fleet,
// factions, locations, scripts and listeners. newCampaign starts one; reload is what loading its save does.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.campaign.CampaignUIImpl;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.LocationAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;
import com.fs.starfarer.api.campaign.comm.IntelInfoPlugin;
import com.fs.starfarer.api.campaign.comm.IntelManagerAPI;
import com.fs.starfarer.api.campaign.econ.EconomyAPI;
import com.fs.starfarer.api.campaign.econ.MarketAPI;
import com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI;
import com.fs.starfarer.api.campaign.listeners.ListenerManagerImpl;
import com.fs.starfarer.api.campaign.rules.Memory;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.ImportantPeopleAPI;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.campaign.fleet.CampaignFleet;
import com.fs.starfarer.rpg.Person;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Sector implements SectorAPI {
    /** A star system or hyperspace: the entities and fleets in it. */
    public static class Location implements LocationAPI {
        private final List<SectorEntityToken> entities = new ArrayList<SectorEntityToken>();

        public List<SectorEntityToken> getAllEntities() { return new ArrayList<SectorEntityToken>(entities); }

        public List<CampaignFleetAPI> getFleets() {
            List<CampaignFleetAPI> out = new ArrayList<CampaignFleetAPI>();
            for (SectorEntityToken e : entities) if (e instanceof CampaignFleetAPI) out.add((CampaignFleetAPI) e);
            return out;
        }

        public void addEntity(SectorEntityToken entity) { if (!entities.contains(entity)) entities.add(entity); }
        public void removeEntity(SectorEntityToken entity) { entities.remove(entity); }
    }

    /**
     * Nothing here adds to these lists or this map, so intel and markets are always empty,
     * getPerson always gives null and containsPerson always gives false. The game's sector holds
     * its running intel, markets and important people.
     */
    private static class Registry implements IntelManagerAPI, EconomyAPI, ImportantPeopleAPI {
        private final List<IntelInfoPlugin> intel = new ArrayList<IntelInfoPlugin>();
        private final List<MarketAPI> markets = new ArrayList<MarketAPI>();
        private final Map<String, PersonAPI> people = new LinkedHashMap<String, PersonAPI>();

        public List<IntelInfoPlugin> getIntel() { return new ArrayList<IntelInfoPlugin>(intel); }
        public List<MarketAPI> getMarketsCopy() { return new ArrayList<MarketAPI>(markets); }
        public PersonAPI getPerson(String id) { return people.get(id); }
        public boolean containsPerson(PersonAPI person) { return person != null && people.get(person.getId()) == person; }
    }

    private final Map<String, Object> persistentData = new HashMap<String, Object>();
    private final Memory memory = new Memory();
    private final Map<String, FactionAPI> factions = new LinkedHashMap<String, FactionAPI>();
    /**
     * Only the hyperspace location made in the constructor is ever added, so getAllLocations and
     * getHyperspace see that single location. The game's sector also lists every star system.
     */
    private final List<LocationAPI> locations = new ArrayList<LocationAPI>();
    private final Registry registry = new Registry();
    private final List<EveryFrameScript> scripts = new ArrayList<EveryFrameScript>();
    private final List<CampaignEventListener> listeners = new ArrayList<CampaignEventListener>();
    private final Set<Object> transients = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private final Person playerPerson = new Person("steady");
    private final CampaignFleet playerFleet;
    private ListenerManagerImpl listenerManager = new ListenerManagerImpl();
    private CampaignUIAPI campaignUI = new CampaignUIImpl();
    private boolean paused;

    /** A new campaign: the named player with the story points, an empty player fleet in hyperspace. */
    public Sector(String first, String last, int storyPoints) {
        addFaction(new Faction("player", "Player", new Color(70, 200, 255)));
        addFaction(new Faction("neutral", "Neutral", new Color(128, 128, 128)));
        addFaction(new Faction("independent", "Independent", new Color(220, 220, 220)));
        addFaction(new Faction("pirates", "Pirate", new Color(200, 90, 60)));
        addFaction(new Faction("remnant", "Remnant", new Color(90, 200, 170)));
        setHostile("player", "pirates");
        setHostile("player", "remnant");
        playerPerson.setPlayer(true);
        playerPerson.setName(new FullName(first, last));
        playerPerson.setRankId("Captain");
        playerPerson.getStats().addStoryPoints(storyPoints);
        playerFleet = new CampaignFleet("Fleet", "player", true);
        playerFleet.setCommander(playerPerson);
        Location hyperspace = new Location();
        hyperspace.addEntity(playerFleet);
        locations.add(hyperspace);
    }

    /** Starts a new campaign and makes it the running one (Global.getSector()). */
    public static Sector newCampaign(String first, String last, int storyPoints) {
        Sector s = new Sector(first, last, storyPoints);
        Global.setSector(s);
        return s;
    }

    /** As loading the save just made: the data, fleets and persons stay; transient scripts and listeners and the UI go. */
    public void reload() {
        // The same objects stay in place across this reload. Loading a real save rebuilds the
        // sector and everything it holds as new instances, so identity checks that hold across
        // reload here need not hold in the game.
        for (Object o : new ArrayList<Object>(transients)) {
            scripts.remove(o);
            listeners.remove(o);
        }
        transients.clear();
        listenerManager.dropTransientListeners();
        campaignUI = new CampaignUIImpl();
        paused = false;
        Global.setSector(this);
    }

    /** One frame: every script runs (while paused only those that run while paused); finished ones are removed. */
    public void advance(float amount) {
        for (EveryFrameScript s : new ArrayList<EveryFrameScript>(scripts)) {
            if (s.isDone()) { removeScript(s); continue; }
            if (paused && !s.runWhilePaused()) continue;
            s.advance(amount);
            if (s.isDone()) removeScript(s);
        }
    }

    public void setPaused(boolean paused) { this.paused = paused; }

    public void addFaction(FactionAPI f) { factions.put(f.getId(), f); }

    public void setHostile(String a, String b) {
        factions.get(a).setHostile(b, true);
        factions.get(b).setHostile(a, true);
    }

    public Location getHyperspace() { return (Location) locations.get(0); }

    public Map<String, Object> getPersistentData() { return persistentData; }
    public MemoryAPI getMemoryWithoutUpdate() { return memory; }
    public CampaignFleetAPI getPlayerFleet() { return playerFleet; }
    public PersonAPI getPlayerPerson() { return playerPerson; }
    public MutableCharacterStatsAPI getPlayerStats() { return playerPerson.getStats(); }
    public FactionAPI getPlayerFaction() { return factions.get("player"); }
    public FactionAPI getFaction(String id) { return factions.get(id); }
    public CampaignUIAPI getCampaignUI() { return campaignUI; }
    public ListenerManagerAPI getListenerManager() { return listenerManager; }
    public ImportantPeopleAPI getImportantPeople() { return registry; }
    public IntelManagerAPI getIntelManager() { return registry; }
    public EconomyAPI getEconomy() { return registry; }
    public List<LocationAPI> getAllLocations() { return new ArrayList<LocationAPI>(locations); }

    public void addTransientScript(EveryFrameScript script) { scripts.add(script); transients.add(script); }
    public void removeScript(EveryFrameScript script) { scripts.remove(script); transients.remove(script); }

    public void removeScriptsOfClass(Class<?> c) {
        for (EveryFrameScript s : new ArrayList<EveryFrameScript>(scripts)) if (c.isInstance(s)) removeScript(s);
    }

    public List<EveryFrameScript> getScripts() { return new ArrayList<EveryFrameScript>(scripts); }

    public void addListener(CampaignEventListener listener) { if (!listeners.contains(listener)) listeners.add(listener); }
    public void addTransientListener(CampaignEventListener listener) { addListener(listener); transients.add(listener); }
    public void removeListener(CampaignEventListener listener) { listeners.remove(listener); transients.remove(listener); }
    public List<CampaignEventListener> getAllListeners() { return new ArrayList<CampaignEventListener>(listeners); }
}
