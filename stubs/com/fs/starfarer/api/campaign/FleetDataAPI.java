// Stand-in for the game's com.fs.starfarer.api.campaign.FleetDataAPI: only the members the mod uses.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

import java.util.List;

public interface FleetDataAPI {
    List<FleetMemberAPI> getMembersListCopy();
    FleetMemberAPI getFlagship();
    void addFleetMember(FleetMemberAPI member);
    void removeFleetMember(FleetMemberAPI member);
    List<OfficerDataAPI> getOfficersCopy();
    OfficerDataAPI getOfficerData(PersonAPI person);
    void addOfficer(PersonAPI person);
    void setSyncNeeded();
    void syncIfNeeded();
}
