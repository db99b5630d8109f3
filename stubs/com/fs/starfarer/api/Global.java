// Stand-in for the game's com.fs.starfarer.api.Global: only the members the mod uses, plus setters for the launcher.
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.rpg.Person;

import org.apache.log4j.Logger;

public class Global {
    private static SettingsAPI settings = new SettingsImpl();
    private static SectorAPI sector;
    private static CombatEngineAPI combatEngine;
    private static final SoundPlayerAPI soundPlayer = new SoundPlayerAPI.Recorder();
    private static final FactoryAPI factory = new FactoryAPI() {
        public PersonAPI createPerson() { return new Person("steady"); }
    };

    public static Logger getLogger(Class<?> c) { return Logger.getLogger(c); }
    public static SettingsAPI getSettings() { return settings; }
    public static SectorAPI getSector() { return sector; }
    public static FactoryAPI getFactory() { return factory; }
    public static SoundPlayerAPI getSoundPlayer() { return soundPlayer; }
    public static CombatEngineAPI getCombatEngine() { return combatEngine; }

    public static void setSector(SectorAPI s) { sector = s; }
    public static void setCombatEngine(CombatEngineAPI e) { combatEngine = e; }
}
