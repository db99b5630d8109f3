// Stand-in for the game's com.fs.starfarer.api.campaign.FleetEncounterContextPlugin: only the members the mod uses.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.characters.PersonAPI;

import java.util.LinkedHashMap;
import java.util.Map;

public interface FleetEncounterContextPlugin {

    /** What one side of the encounter did across its engagements. */
    class DataForEncounterSide {

        /** One captain's part: the fleet the ship came from and how long it stayed on the field. */
        public static class OfficerEngagementData {
            public CampaignFleetAPI sourceFleet;
            public float timeDeployed;

            public OfficerEngagementData(CampaignFleetAPI sourceFleet) {
                this.sourceFleet = sourceFleet;
            }
        }

        private final Map<PersonAPI, OfficerEngagementData> officerData = new LinkedHashMap<PersonAPI, OfficerEngagementData>();
        private float maxTimeDeployed;

        public Map<PersonAPI, OfficerEngagementData> getOfficerData() { return officerData; }
        public float getMaxTimeDeployed() { return maxTimeDeployed; }

        /** Adds time on the field to a captain's record, keeping the longest time seen. */
        public void addTimeDeployed(PersonAPI captain, CampaignFleetAPI sourceFleet, float seconds) {
            OfficerEngagementData d = officerData.get(captain);
            if (d == null) officerData.put(captain, d = new OfficerEngagementData(sourceFleet));
            d.timeDeployed += seconds;
            maxTimeDeployed = Math.max(maxTimeDeployed, d.timeDeployed);
        }
    }

    BattleAPI getBattle();
    boolean isEngagedInHostilities();
    /** The player fleet's share of its side's strength. */
    float computePlayerContribFraction();
}
