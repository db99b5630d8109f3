// Stand-in for the game's com.fs.starfarer.api.campaign.EngagementResultForFleetAPI: only the members the mod uses.
package com.fs.starfarer.api.campaign;

public interface EngagementResultForFleetAPI {
}
