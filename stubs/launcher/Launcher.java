// Stand-in for the game's start-up and campaign loop: does the host's part for the mod (see DESIGN.md) and no more.
package launcher;

import com.fs.starfarer.api.BaseModPlugin;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BattleImpl;
import com.fs.starfarer.api.campaign.CampaignEventListener;
import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.CampaignUIImpl;
import com.fs.starfarer.api.campaign.FleetEncounterContextPlugin;
import com.fs.starfarer.api.campaign.InteractionDialogImpl;
import com.fs.starfarer.api.campaign.listeners.ListenerManagerImpl;
import com.fs.starfarer.api.characters.FullName;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.characters.SkillSpecAPI;
import com.fs.starfarer.api.combat.CombatEngineImpl;
import com.fs.starfarer.api.combat.EngagementResultImpl;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.impl.campaign.FleetEncounterContext;
import com.fs.starfarer.api.impl.campaign.FleetInteractionDialogPluginImpl;
import com.fs.starfarer.api.impl.campaign.OfficerLevelupPluginImpl;
import com.fs.starfarer.api.impl.campaign.events.OfficerManagerEvent;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.campaign.fleet.Cargo;
import com.fs.starfarer.campaign.fleet.CampaignFleet;
import com.fs.starfarer.campaign.fleet.FleetMember;
import com.fs.starfarer.rpg.Person;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import lunalib.lunaSettings.LunaSettings;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.json.JSONObject;
import org.lazywizard.console.Console;

public class Launcher {
    private final Random random = new Random(7);
    private BaseModPlugin modPlugin;
    private Sector sector;
    /** A fleet spawned by the spawn verb, met by the next fight or autoresolve. */
    private CampaignFleet waiting;

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, "UTF-8"));
        Launcher host = new Launcher();
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) host.exec(line);
    }

    /** Application load of the mod named in mod_info.json, then a new campaign and its game load. */
    public void start() throws Exception {
        Logger root = Logger.getRootLogger();
        root.removeAllAppenders();
        root.addAppender(new ConsoleAppender(new PatternLayout("%-5p %c{1} - %m%n"), ConsoleAppender.SYSTEM_ERR));
        root.setLevel(Level.INFO);
        LunaSettings.reset();
        JSONObject info = new JSONObject(new String(Files.readAllBytes(new File("mod_info.json").toPath()), StandardCharsets.UTF_8));
        modPlugin = (BaseModPlugin) Class.forName(info.getString("modPlugin")).getDeclaredConstructor().newInstance();
        modPlugin.onApplicationLoad();
        sector = Sector.newCampaign("Player", "Captain", 5);
        // A new campaign in the game also runs the BaseModPlugin hooks onNewGame,
        // onNewGameAfterProcGen, onNewGameAfterEconomyLoad and onNewGameAfterTimePass before
        // onGameLoad(true); this stub calls none of them, so any work a mod does in those hooks
        // never happens here.
        modPlugin.onGameLoad(true);
        System.out.println("campaign started: " + info.getString("id") + " on " + Global.getSettings().getGameVersion());
    }

    /** One line typed by the user: a console command, or a host verb. */
    public void exec(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty() || w[0].startsWith("#")) return;
        try {
            if (Console.runCommand(line) != null) return;
            switch (w[0]) {
                case "officer": hireOfficer(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1); break;
                case "core": addCore(w[1], w.length > 2 && w[2].equals("pool")); break;
                case "builtin": addBuiltin(w[1]); break;
                case "fleet": printFleet(); break;
                case "set": { String v = rest(rest(line)); setting(w[1]); LunaSettings.set("progressiveOfficer", w[1], v); System.out.println("setting " + w[1] + " = " + v); break; }
                case "reload": sector.reload(); modPlugin.onGameLoad(false); System.out.println("campaign reloaded"); break;
                case "advance": advance(w.length > 1 ? Float.parseFloat(w[1]) : 1f); break;
                case "scuttle": scuttle(rest(line)); break;
                case "flagship": flagship(); break;
                case "bonusxp": bonusXp(officer(w[1]), Long.parseLong(w[2])); break;
                case "spawn": spawnOnce(w.length > 1 ? Integer.parseInt(w[1]) : 2); break;
                case "fight": battle(w.length > 1 ? Integer.parseInt(w[1]) : 2, true); break;
                case "autoresolve": battle(w.length > 1 ? Integer.parseInt(w[1]) : 2, false); break;
                case "captains": UiHost.captains(w.length > 1 ? member(rest(line)) : firstShip()); frames(3); break;
                case "levelup": levelUp(officer(rest(line))); break;
                case "ui": UiHost.print(); break;
                case "click": UiHost.click(rest(line)); frames(1); break;
                default: System.out.println("unknown verb: " + w[0]);
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
            System.out.println("bad argument: " + line.trim() + (e.getMessage() == null ? "" : " (" + e.getMessage() + ")"));
        } catch (Throwable t) {
            System.out.println("error: " + t);
        }
    }

    private static void setting(String key) {
        if (LunaSettings.getString("progressiveOfficer", key) == null) throw new IllegalArgumentException("no setting " + key);
    }

    private static String rest(String line) {
        String t = line.trim();
        int sp = t.indexOf(' ');
        if (sp < 0) throw new IllegalArgumentException("missing argument");
        return t.substring(sp + 1).trim();
    }

    private FleetMember newShip(String captainName, boolean automated) {
        FleetMember ship = automated
                ? new FleetMember("ISS " + captainName, "rampart", "Rampart", 15f, "automated")
                : new FleetMember("ISS " + captainName, "eagle", "Eagle", 15f);
        sector.getPlayerFleet().getFleetData().addFleetMember(ship);
        return ship;
    }

    private void hireOfficer(String name, int level) {
        if (level < 1) throw new IllegalArgumentException("level must be at least 1");
        PersonAPI p = OfficerManagerEvent.createOfficer(sector.getPlayerFaction(), level, OfficerManagerEvent.SkillPickPreference.ANY,
                false, sector.getPlayerFleet(), true, true, 0, random);
        p.setName(new FullName(name, ""));
        p.getStats().setXP(levelPlugin().getXPForLevel(level));
        newShip(name, false).setCaptain(p);
        sector.getPlayerFleet().getFleetData().addOfficer(p);
        System.out.println("hired " + name + " (level " + level + ")");
    }

    private void flagship() {
        PersonAPI player = sector.getPlayerPerson();
        FleetMemberAPI old = sector.getPlayerFleet().getFleetData().getFlagship();
        if (old != null) throw new IllegalArgumentException("the player already commands " + old.getShipName());
        FleetMember ship = newShip(player.getNameString(), false);
        ship.setCaptain(player);
        System.out.println("the player takes command of " + ship.getShipName() + ", the flagship");
    }

    /** Bonus XP given by the game itself, in its ways outside the mod. */
    private static void bonusXp(PersonAPI p, long amount) {
        if (amount < 1) throw new IllegalArgumentException("amount must be positive");
        p.getStats().setBonusXp(p.getStats().getBonusXp() + amount);
        System.out.println(p.getNameString() + " gets " + amount + " bonus XP (now " + p.getStats().getBonusXp() + ")");
    }

    private void addCore(String coreId, boolean pool) {
        int level = coreId.startsWith("gamma") ? 5 : coreId.startsWith("beta") ? 6 : 7;
        Person p = new Person("steady");
        p.setAICoreId(coreId);
        p.setName(new FullName(coreName(coreId), ""));
        p.getStats().setLevel(level);
        for (String id : Global.getSettings().getSortedSkillIds()) {
            SkillSpecAPI s = Global.getSettings().getSkillSpec(id);
            if (p.getStats().getSkillsCopy().size() >= level) break;
            if (s.isCombatOfficerSkill() && !s.isAptitudeEffect() && !s.hasTag("deprecated") && !s.hasTag("player_only")) {
                p.getStats().setSkillLevel(id, coreId.equals("saya_core") ? 1f : 2f); // the saya core trains its elites itself
            }
        }
        newShip(p.getNameString(), true).setCaptain(p);
        if (pool) sector.getPlayerFleet().getFleetData().addOfficer(p);
        System.out.println("installed " + p.getNameString() + (pool ? " (in the officer list)" : ""));
    }

    private static String coreName(String coreId) {
        String base = coreId.endsWith("_core") ? coreId.substring(0, coreId.length() - 5) : coreId;
        return Character.toUpperCase(base.charAt(0)) + base.substring(1) + " Core";
    }

    private void addBuiltin(String name) {
        Person p = new Person("steady");
        p.setName(new FullName(name, ""));
        p.getStats().setLevel(1);
        newShip(name, true).setCaptain(p);
        System.out.println("built-in captain " + name + " aboard");
    }

    private static OfficerLevelupPluginImpl levelPlugin() {
        return (OfficerLevelupPluginImpl) Global.getSettings().getPlugin("officerLevelUp");
    }

    /** Officers of the officer list, then captains who are not in it. */
    private List<PersonAPI> captainsAndOfficers() {
        List<PersonAPI> out = new ArrayList<PersonAPI>();
        for (OfficerDataAPI od : sector.getPlayerFleet().getFleetData().getOfficersCopy()) out.add(od.getPerson());
        for (FleetMemberAPI m : sector.getPlayerFleet().getFleetData().getMembersListCopy()) {
            PersonAPI c = m.getCaptain();
            if (c != null && !c.isPlayer() && !c.isDefault() && !out.contains(c)) out.add(c);
        }
        return out;
    }

    private PersonAPI officer(String name) {
        for (PersonAPI p : captainsAndOfficers()) {
            if (p.getNameString().toLowerCase().contains(name.toLowerCase())) return p;
        }
        throw new IllegalArgumentException("no officer " + name);
    }

    private FleetMemberAPI member(String name) {
        for (FleetMemberAPI m : sector.getPlayerFleet().getFleetData().getMembersListCopy()) {
            String captain = m.getCaptain() == null ? "" : m.getCaptain().getNameString();
            if (m.getShipName().toLowerCase().contains(name.toLowerCase()) || captain.toLowerCase().contains(name.toLowerCase())) return m;
        }
        throw new IllegalArgumentException("no ship " + name);
    }

    /** The ship a picker opens for when none is named: the fleet's first. */
    private FleetMemberAPI firstShip() {
        List<FleetMemberAPI> ships = sector.getPlayerFleet().getFleetData().getMembersListCopy();
        return ships.isEmpty() ? null : ships.get(0);
    }

    private void printFleet() {
        for (PersonAPI p : captainsAndOfficers()) System.out.println(describe(p));
        for (Map.Entry<String, Float> c : ((Cargo) sector.getPlayerFleet().getCargo()).getCommodities().entrySet()) {
            if (c.getValue() > 0f) System.out.println("cargo: " + c.getKey() + " x" + c.getValue().intValue());
        }
        System.out.println("story points: " + sector.getPlayerStats().getStoryPoints());
    }

    static String describe(PersonAPI p) {
        MutableCharacterStatsAPI st = p.getStats();
        StringBuilder sb = new StringBuilder();
        for (MutableCharacterStatsAPI.SkillLevelAPI s : st.getSkillsCopy()) {
            if (s.getLevel() <= 0f) continue;
            sb.append(sb.length() == 0 ? "" : ", ").append(s.getSkill().getId()).append(s.getLevel() >= 2f ? "*" : "");
        }
        return p.getNameString() + (p.isAICore() ? " [" + p.getAICoreId() + "]" : "") + ": level " + st.getLevel()
                + ", skills " + sb + ", personality " + p.getPersonalityAPI().getId() + ", bonus XP " + st.getBonusXp();
    }

    /** Frames of 0.1 s with the game paused, as while a screen is open. */
    private void frames(int n) {
        // The game advances the campaign once per rendered frame, usually close to a sixtieth of a
        // second; this stub always steps by a fixed 0.1 s, here as in advance and battle.
        sector.setPaused(true);
        for (int i = 0; i < n; i++) sector.advance(0.1f);
        sector.setPaused(false);
    }

    private void advance(float seconds) {
        if (!(seconds > 0f && seconds < 1e6f)) throw new IllegalArgumentException("seconds must be positive");
        for (float t = 0f; t < seconds - 1e-4f; t += 0.1f) sector.advance(0.1f);
        System.out.println("advanced " + seconds + " s");
    }

    private void scuttle(String name) {
        FleetMemberAPI m = member(name);
        sector.getPlayerFleet().getFleetData().removeFleetMember(m);
        System.out.println(m.getShipName() + " left the fleet");
    }

    private void levelUp(PersonAPI p) {
        OfficerDataAPI od = sector.getPlayerFleet().getFleetData().getOfficerData(p);
        if (od == null) throw new IllegalArgumentException("not an officer: " + p.getNameString());
        long need = levelPlugin().getXPForLevel(p.getStats().getLevel() + 1) - p.getStats().getXP();
        od.addXP(Math.max(0L, need));
        System.out.println(p.getNameString() + " has the XP for level " + (p.getStats().getLevel() + 1));
        if (!od.canLevelUp()) { System.out.println("no level-up popup: " + p.getNameString() + " is at the level cap"); return; }
        UiHost.levelUpPopup(od);
        frames(3);
    }

    private void spawnOnce(int enemyShips) {
        if (waiting != null) throw new IllegalArgumentException("a spawned fleet is already waiting");
        waiting = spawn(enemyShips);
    }

    /** A pirate fleet spawns in hyperspace and is inflated. */
    private CampaignFleet spawn(int enemyShips) {
        if (enemyShips < 1) throw new IllegalArgumentException("at least one enemy ship");
        CampaignFleet enemy = new CampaignFleet("Raiders", "pirates", false);
        for (int i = 0; i < enemyShips; i++) {
            FleetMember m = new FleetMember("Raider " + (i + 1), "hound", "Hound", 8f);
            enemy.getFleetData().addFleetMember(m);
            if (i == 0) {
                PersonAPI boss = OfficerManagerEvent.createOfficer(sector.getFaction("pirates"), 3,
                        OfficerManagerEvent.SkillPickPreference.ANY, false, enemy, true, true, 1, random);
                m.setCaptain(boss);
                enemy.setCommander(boss);
            }
        }
        sector.getHyperspace().addEntity(enemy);
        printEnemy("enemy fleet", enemy);
        ((ListenerManagerImpl) sector.getListenerManager()).reportFleetInflated(enemy, null);
        printEnemy("after inflation", enemy);
        return enemy;
    }

    /** An enemy fleet (the waiting one, else a new one) is met: flown to, shown in the encounter dialog, fought (or autoresolved), settled, closed. */
    private void battle(int enemyShips, boolean fight) throws Exception {
        CampaignFleet enemy = waiting != null ? waiting : spawn(enemyShips);
        waiting = null;
        for (int i = 0; i < 10; i++) sector.advance(0.1f);

        BattleImpl b = new BattleImpl(sector.getPlayerFleet(), enemy);
        FleetEncounterContext ctx = new FleetEncounterContext(b);
        FleetInteractionDialogPluginImpl plugin = new FleetInteractionDialogPluginImpl(ctx, null);
        InteractionDialogImpl dialog = new InteractionDialogImpl(plugin);
        CampaignUIImpl ui = (CampaignUIImpl) sector.getCampaignUI();
        ui.setCurrentInteractionDialog(dialog);
        plugin.init(dialog);
        for (CampaignEventListener l : sector.getAllListeners()) l.reportShownInteractionDialog(dialog);
        printEnemy("in the encounter dialog", enemy);

        plugin.setOngoingBattle(true);
        EngagementResultImpl result;
        if (fight) {
            CombatEngineImpl engine = CombatEngineImpl.start(sector.getPlayerFleet(), enemy, combatPlugins());
            // Combat here stops after at most 6000 frames of 0.1 s, 600 s of battle time, even if
            // the engine is not yet over; the game sets no such time limit on a battle.
            for (int i = 0; i < 6000 && !engine.isOver(); i++) engine.advance(0.1f);
            result = engine.finish(true);
        } else {
            result = CombatEngineImpl.autoresolve(sector.getPlayerFleet(), enemy);
        }
        ctx.processEngagementResults(result);
        System.out.println(result.didPlayerWin() ? "the battle is won" : "the battle is lost");
        for (FleetMemberAPI m : result.getPlayerResult().getDestroyed()) System.out.println("  lost: " + m.getShipName());
        for (FleetMemberAPI m : result.getPlayerResult().getDisabled()) System.out.println("  disabled: " + m.getShipName());
        for (CampaignEventListener l : sector.getAllListeners()) l.reportPlayerEngagement(result);
        float xp = ctx.computeXpGained();
        giveXp(ctx, xp);
        plugin.setOngoingBattle(false);
        for (int i = 0; i < 10; i++) sector.advance(0.1f);
        dialog.dismiss();
        for (int i = 0; i < 10; i++) sector.advance(0.1f);
        sector.getHyperspace().removeEntity(enemy);
    }

    /** The combat plugins the mod lists in data/config/settings.json. */
    private static List<String> combatPlugins() throws Exception {
        List<String> out = new ArrayList<String>();
        File f = new File("data/config/settings.json");
        if (!f.exists()) return out;
        JSONObject plugins = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).optJSONObject("plugins");
        if (plugins == null) return out;
        for (Iterator<String> it = plugins.keys(); it.hasNext(); ) out.add(plugins.getString(it.next()));
        return out;
    }

    /** The encounter's XP shared by the player-side officers by their time on the field. */
    private void giveXp(FleetEncounterContext ctx, float xp) {
        System.out.println("experience gained: " + (long) xp);
        FleetEncounterContextPlugin.DataForEncounterSide side = ctx.getDataFor(sector.getPlayerFleet());
        if (xp <= 0f || side == null || side.getOfficerData().isEmpty()) return;
        float max = Math.max(1f, side.getMaxTimeDeployed());
        for (Map.Entry<PersonAPI, FleetEncounterContextPlugin.DataForEncounterSide.OfficerEngagementData> e : side.getOfficerData().entrySet()) {
            OfficerDataAPI od = sector.getPlayerFleet().getFleetData().getOfficerData(e.getKey());
            if (od != null) od.addXP((long) (xp * Math.min(1f, e.getValue().timeDeployed / max) / side.getOfficerData().size()));
        }
    }

    private static void printEnemy(String when, CampaignFleetAPI fleet) {
        System.out.println(when + ":");
        for (FleetMemberAPI m : fleet.getFleetData().getMembersListCopy()) {
            PersonAPI c = m.getCaptain();
            System.out.println("  " + m.getShipName() + ": " + (c == null || c.isDefault() ? "no officer" : describe(c)));
        }
    }
}
