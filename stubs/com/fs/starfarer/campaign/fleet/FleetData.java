// Stand-in for the game's fleet data: the ships and the officers of one fleet.
package com.fs.starfarer.campaign.fleet;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FleetDataAPI;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.rpg.OfficerData;
import com.fs.starfarer.rpg.Person;

import java.util.ArrayList;
import java.util.List;

public class FleetData implements FleetDataAPI {
    private final CampaignFleetAPI fleet;
    private final List<FleetMemberAPI> members = new ArrayList<FleetMemberAPI>();
    private final List<OfficerDataAPI> officers = new ArrayList<OfficerDataAPI>();
    private boolean syncNeeded;

    /** fleet: null for ships in storage. */
    public FleetData(CampaignFleetAPI fleet) { this.fleet = fleet; }

    public List<FleetMemberAPI> getMembersListCopy() { return new ArrayList<FleetMemberAPI>(members); }

    /** The ship the fleet's commander captains. */
    public FleetMemberAPI getFlagship() {
        PersonAPI commander = fleet == null ? null : fleet.getCommander();
        // The flagship in this stub is whichever ship the commander captains, unlike the game,
        // which marks the flagship with a flag on the fleet member.
        for (FleetMemberAPI m : members) if (commander != null && m.getCaptain() == commander) return m;
        return null;
    }

    public void addFleetMember(FleetMemberAPI member) {
        if (members.contains(member)) return;
        members.add(member);
        if (member instanceof FleetMember) ((FleetMember) member).setFleet(fleet);
        if (member.getCaptain() instanceof Person && fleet != null) ((Person) member.getCaptain()).setFleet(fleet);
    }

    public void removeFleetMember(FleetMemberAPI member) {
        if (members.remove(member) && member instanceof FleetMember) ((FleetMember) member).setFleet(null);
    }

    public List<OfficerDataAPI> getOfficersCopy() { return new ArrayList<OfficerDataAPI>(officers); }

    public OfficerDataAPI getOfficerData(PersonAPI person) {
        for (OfficerDataAPI od : officers) if (od.getPerson() == person) return od;
        return null;
    }

    public void addOfficer(PersonAPI person) {
        if (getOfficerData(person) != null) return;
        Person p = (Person) person;
        p.setFleet(fleet);
        officers.add(new OfficerData(p));
    }

    public void setSyncNeeded() { syncNeeded = true; }

    /** Links every captain and officer to this fleet again (their commander's stats come through it). */
    public void syncIfNeeded() {
        if (!syncNeeded || fleet == null) return;
        syncNeeded = false;
        for (FleetMemberAPI m : members) if (m.getCaptain() instanceof Person) ((Person) m.getCaptain()).setFleet(fleet);
        for (OfficerDataAPI od : officers) ((Person) od.getPerson()).setFleet(fleet);
    }
}
