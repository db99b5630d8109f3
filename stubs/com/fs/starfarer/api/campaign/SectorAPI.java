// Stand-in for the game's com.fs.starfarer.api.campaign.SectorAPI: only the members the mod uses.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.campaign.comm.IntelManagerAPI;
import com.fs.starfarer.api.campaign.econ.EconomyAPI;
import com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI;
import com.fs.starfarer.api.campaign.rules.MemoryAPI;
import com.fs.starfarer.api.characters.ImportantPeopleAPI;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;

import java.util.List;
import java.util.Map;

public interface SectorAPI {
    Map<String, Object> getPersistentData();
    MemoryAPI getMemoryWithoutUpdate();
    CampaignFleetAPI getPlayerFleet();
    PersonAPI getPlayerPerson();
    MutableCharacterStatsAPI getPlayerStats();
    FactionAPI getPlayerFaction();
    FactionAPI getFaction(String id);
    CampaignUIAPI getCampaignUI();
    ListenerManagerAPI getListenerManager();
    ImportantPeopleAPI getImportantPeople();
    IntelManagerAPI getIntelManager();
    EconomyAPI getEconomy();
    List<LocationAPI> getAllLocations();

    void addTransientScript(EveryFrameScript script);
    void removeScriptsOfClass(Class<?> c);
    List<EveryFrameScript> getScripts();

    void addListener(CampaignEventListener listener);
    void addTransientListener(CampaignEventListener listener);
    void removeListener(CampaignEventListener listener);
    List<CampaignEventListener> getAllListeners();
}
