/*
 * Tests each rule the battle jobs depend on, one at a time. scaleFleet is called directly on
 * hand-built two-Hound fleets, once per setting that gates it. Settlement shares, XP banking and
 * AI-core refund scans are driven through launcher commands. The contribution tracker runs inside
 * a CombatEngineImpl started here, with damage applied by hand. The helpers ship, sum, dealt and
 * taken read the player fleet and the tracker's tables.
 */
package org.privinix.progressiveofficer.campaign;

import static org.privinix.progressiveofficer.PoSession.data;
import static org.privinix.progressiveofficer.PoSession.officer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.privinix.progressiveofficer.campaign.PoBattleJobsTest.number;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CombatEngineImpl;
import com.fs.starfarer.api.combat.ShipImpl;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.campaign.fleet.CampaignFleet;
import com.fs.starfarer.campaign.fleet.FleetMember;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.privinix.progressiveofficer.PoAICoreData;
import org.privinix.progressiveofficer.PoPersist;
import org.privinix.progressiveofficer.PoSession;
import org.privinix.progressiveofficer.combat.PoContributionTracker;

/** The rules the battle jobs rest on: which fleets scale, who shares a settlement, who banks XP, when a core is refunded. */
class PoBattleRulesTest {
    /**
     * Level 15 only sticks after po_addmaxlevel has raised Alice's cap, so this line always
     * follows that command.
     */
    private static final String STRONG = "po_setlevel Alice 15";

    private static CampaignFleet fleet(String faction) {
        CampaignFleet f = new CampaignFleet("Test", faction, false);
        f.getFleetData().addFleetMember(new FleetMember("T1", "hound", "Hound", 8f));
        f.getFleetData().addFleetMember(new FleetMember("T2", "hound", "Hound", 8f));
        return f;
    }

    /** True when scaleFleet put an officer in the first empty chair. */
    private static boolean scales(CampaignFleet f, boolean hostile) {
        // Returns false whenever any gate refuses the fleet, so each assertFalse below isolates a
        // single gate.
        return PoEnemyScalingManager.scaleFleet(f, hostile, 16);
    }

    @Test
    void excludedFleetsAlliesAndStoryFleetsScaleOnlyAsTheSettingsSay() {
        PoSession s = PoSession.start("officer Alice 3");
        assertFalse(scales(fleet("pirates"), true), "the player's officers are not above baseline");
        s.run("po_addmaxlevel Alice 10", STRONG, "reload");
        assertTrue(scales(fleet("pirates"), true));
        // The third constructor argument marks the fleet as the player's own.
        assertFalse(scales(new CampaignFleet("Own", "pirates", true), true), "the player's fleet");
        assertFalse(scales(fleet("player"), true), "the player faction");
        assertFalse(scales(fleet("neutral"), true), "a neutral fleet");
        CampaignFleet leaving = fleet("pirates");
        leaving.despawn();
        assertFalse(scales(leaving, true), "a despawning fleet");

        // Passing hostile=false asks about an allied fleet, gated by po_enemy_scale_allies.
        assertTrue(scales(fleet("independent"), false), "allies scale by default");
        s.run("set po_enemy_scale_allies false");
        assertFalse(scales(fleet("independent"), false));

        CampaignFleet story = fleet("pirates");
        // The memory flags mark a fleet as a story fleet or a bounty fleet.
        story.getMemoryWithoutUpdate().set("$missionImportant", true);
        assertFalse(scales(story, true), "story fleets are off by default");
        CampaignFleet bounty = fleet("pirates");
        bounty.getMemoryWithoutUpdate().set("$fleetType", "personBounty");
        assertFalse(scales(bounty, true), "bounty fleets are off by default");
        s.run("set po_enemy_scale_story_fleets true", "set po_enemy_scale_bounty_fleets true");
        // The same fleet objects are reused; scaling refused them before, so their empty chairs
        // are still free.
        assertTrue(scales(story, true));
        assertTrue(scales(bounty, true));

        // The master switch overrides everything above, including an ordinary pirate fleet that
        // scaled earlier.
        s.run("set po_enemy_scaling_enabled false");
        assertFalse(scales(fleet("pirates"), true));
    }

    @Test
    void anOwnShipLostEarnsTheLossFractionOfItsShare() {
        PoSession s = PoSession.start("officer Alice 3", "officer Bob 3", "officer Cy 3", "set po_ship_loss_earnings_fraction 0");
        String out = s.run("fight 5");
        assertTrue(out.contains("the battle is won") && out.contains("disabled: ISS Alice"), out);
        // Alice's ship is lost: with the fraction at 0 she keeps only her floor share, 40 DP × 2 × difficulty (40/45), split 3 ways, 5% tax
        double floorCredited = 40 * (2 * 40 / 45.0) / 3 * 0.95;
        assertEquals(floorCredited, data("Alice").points, 1e-3);
        assertTrue(data("Bob").points > floorCredited && data("Cy").points > floorCredited);

        // A new session resets the setting, so this run uses the default fraction of 0.5.
        PoSession.start("officer Alice 3", "officer Bob 3", "officer Cy 3").run("fight 5");
        assertTrue(data("Alice").points > floorCredited + 1, "at the default 0.5 she keeps half her share");
    }

    @Test
    void theFlagshipsShareGoesWhollyToThePool() {
        // With the floor pool at 0, the global pool holds only the flagship's share and the tax.
        PoSession s = PoSession.start("flagship", "officer Alice 3", "set po_floor_pool_per_dp 0");
        String out = s.run("fight 2");
        long flagshipGain = number(out, "玩家旗舰获得了 ");
        assertTrue(flagshipGain > 0, out);
        // the pool takes the flagship's whole share plus the 5% tax on Alice's
        double tax = data("Alice").points / 0.95 * 0.05;
        assertEquals(flagshipGain, PoPersist.getGlobalPool().points - tax, 1.0);
    }

    @Test
    void anIdleOfficerGetsTheSetShareOfTheAverage() {
        // Scuttling Bob's ship leaves him an officer with no ship in the fight. With the floor
        // pool off, only damage shares remain.
        String[] crew = {"officer Alice 3", "officer Bob 3", "officer Cy 3", "scuttle Bob", "set po_floor_pool_per_dp 0"};
        PoSession s = PoSession.start(crew);
        String out = s.run("fight 2");
        assertFalse(out.contains("Bob获得了"), out);
        assertEquals(0, data("Bob").points, 1e-9, "no idle share by default");

        s = PoSession.start(crew);
        s.run("set po_idle_officer_share 0.5", "fight 2");
        // For example, Alice at 30 and Cy at 50 give an average of 40, so Bob gets 20 at a share
        // of 0.5.
        double avg = (data("Alice").points + data("Cy").points) / 2;
        assertTrue(avg > 0);
        assertEquals(avg * 0.5, data("Bob").points, 1e-6);
    }

    @Test
    void autoresolveSharesGoByHullAndLoss() {
        PoSession s = PoSession.start("officer Alice 3", "officer Bob 3", "officer Cy 3", "set po_floor_pool_per_dp 0");
        ((FleetMember) ship("Bob")).setCivilian(true);
        String out = s.run("autoresolve 5");
        assertTrue(out.contains("disabled: ISS Alice"), out);
        // Cy's military hull takes 10% of the total; Bob's civilian hull 5%; Alice's military hull 10%, halved as lost
        double cy = data("Cy").points;
        assertTrue(cy > 0);
        // Bob's 5% is half of Cy's 10%, and Alice's lost 10% halves to the same 5%.
        assertEquals(cy / 2, data("Bob").points, 1e-6);
        assertEquals(cy / 2, data("Alice").points, 1e-6);
    }

    private static FleetMemberAPI ship(String captain) {
        for (FleetMemberAPI m : Global.getSector().getPlayerFleet().getFleetData().getMembersListCopy()) {
            if (m.getCaptain().getNameString().startsWith(captain)) return m;
        }
        throw new AssertionError("no ship of " + captain);
    }

    @Test
    void onlyOfficersAtTheirCapBankXp() {
        PoSession s = PoSession.start("officer Alice 5", "core alpha_core");
        String out = s.run("fight 3");
        long xp = number(out, "experience gained: ");
        // two captains (the core counts) on the field all battle long: a half each, half of it kept
        assertEquals((xp / 2) * 0.5, data("Alice").xpBanked, 1e-6);
        // The AI core's captain is at the same field time but never banks.
        assertEquals(0, PoPersist.getOfficerData(ship("Alpha").getCaptain().getId()).xpBanked, 1e-9, "a core captain");

        s = PoSession.start("officer Alice 5", "set po_capped_xp_fraction 0");
        s.run("fight 3");
        assertEquals(0, data("Alice").xpBanked, 1e-9);
    }

    @Test
    void aCoreIsRefundedOnlyAfterTwoMissedScansInARowAndWhenRefundsAreOn() throws Exception {
        PoSession s = PoBattleJobsTest.integratedCoreWithABoughtLevel();
        // Resetting the price spends the story points that the refund later returns.
        s.run("click 重置价格", "click 确认重置", "click 关闭", "click 关闭", "click 关闭");
        Map<String, PoAICoreData> records = PoPersist.getAICoreDataMap();
        PoAICoreData rec = records.values().iterator().next();
        // The member is kept before it is scuttled so the same ship can be added back.
        FleetMemberAPI core = ship("Alpha");
        s.run("scuttle Alpha", "advance 6");
        assertEquals(1, rec.missedScans);
        Global.getSector().getPlayerFleet().getFleetData().addFleetMember(core);
        // Two scans with the core present must clear the count that the earlier miss set.
        s.run("advance 12");
        assertEquals(0, rec.missedScans, "seen again: the count starts over");

        // With refunds off, the record outlives two missed scans.
        s.run("set po_ai_refund_enabled false", "scuttle Alpha", "advance 12");
        assertEquals(1, records.size());
        // kept, not lost: back on, the record is refunded, with the story points spent on its price reset
        int sp = Global.getSector().getPlayerStats().getStoryPoints();
        // Turning refunds on refunds the kept record on the next scans, returning the two story
        // points.
        s.run("set po_ai_refund_enabled true", "advance 12");
        assertEquals(sp + 2, Global.getSector().getPlayerStats().getStoryPoints());
    }

    private static float sum(Map<String, Map<String, float[]>> table, ShipImpl enemy, ShipImpl ours) {
        // Pending hits are flushed first so that the tables include every applied hit.
        PoContributionTracker.flushPending();
        Map<String, float[]> row = table.get(enemy.getId());
        float[] v = row == null ? null : row.get(ours.getId());
        // A missing row or cell counts as 0. The three floats of a cell are added together.
        return v == null ? 0f : v[0] + v[1] + v[2];
    }

    private static float dealt(ShipImpl enemy, ShipImpl ours) { return sum(PoContributionTracker.getDamageToEnemy(), enemy, ours); }

    private static float taken(ShipImpl enemy, ShipImpl ours) { return sum(PoContributionTracker.getDamageFromEnemy(), enemy, ours); }

    @Test
    void theTrackerCreditsCarriedCraftToTheirShipAndOnlyCountsHitsAcrossSides() throws Exception {
        PoSession.start("officer Alice 3", "officer Bob 3");
        CampaignFleet enemy = fleet("pirates");
        // The tracker is the only combat plugin, registered by class name.
        CombatEngineImpl e = CombatEngineImpl.start(Global.getSector().getPlayerFleet(), enemy,
                Collections.singletonList(PoContributionTracker.class.getName()));
        e.advance(0.1f); // the tracker maps the ships and listens; the ships exchange one volley
        ShipImpl alice = e.getSide(0).getShipsOnField().get(0), bob = e.getSide(0).getShipsOnField().get(1);
        ShipImpl raider = e.getSide(1).getShipsOnField().get(0);
        // These are baselines, because the opening volley has already put damage in the tables.
        float dealt = dealt(raider, alice), taken = taken(raider, bob);
        e.applyDamage(e.launchFighter(alice, "wasp"), raider, 10f);
        e.applyDamage(e.launchDrone(alice, "drone"), raider, 10f);
        e.applyDamage(alice, bob, 10f);
        e.applyDamage(raider, bob, 10f);
        assertEquals(dealt + 20f, dealt(raider, alice), 1e-3, "fighter and drone hits are Alice's");
        // The raider's row has Alice and Bob only; the fighter and the drone get no row of their
        // own.
        assertEquals(2, PoContributionTracker.getDamageToEnemy().get(raider.getId()).size(), "Alice and Bob, no craft");
        // Alice hitting Bob is same-side, so Bob has no row in either table.
        assertNull(PoContributionTracker.getDamageToEnemy().get(bob.getId()), "friendly fire is not counted");
        assertNull(PoContributionTracker.getDamageFromEnemy().get(bob.getId()));
        assertEquals(taken + 10f, taken(raider, bob), 1e-3);
        assertEquals(alice.getFleetMemberId(), PoContributionTracker.getShipToFleetMemberMap().get(alice.getId()));
        // a ship deployed late is first mapped by its own hit; the next roster pass still listens to it
        ShipImpl carol = e.deploy(new FleetMember("C1", "hound", "Hound", 8f), 0);
        e.applyDamage(carol, raider, 10f);
        e.advance(1f);
        e.applyDamage(raider, carol, 10f);
        // Exactly 10 is expected, because no hit from the raider reached Carol before this one.
        assertEquals(10f, taken(raider, carol), 1e-3);
    }
}
