// Stand-in for the game's com.fs.starfarer.campaign.fleet.CampaignFleet: only the members the mod uses.
package com.fs.starfarer.campaign.fleet;

public class CampaignFleet {
}
