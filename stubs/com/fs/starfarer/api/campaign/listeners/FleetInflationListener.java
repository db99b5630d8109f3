// Stand-in for the game's com.fs.starfarer.api.campaign.listeners.FleetInflationListener: only the members the mod uses.
package com.fs.starfarer.api.campaign.listeners;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.FleetInflater;

public interface FleetInflationListener {
    /** The fleet has just been filled out with ships and officers. */
    void reportFleetInflated(CampaignFleetAPI fleet, FleetInflater inflater);
}
