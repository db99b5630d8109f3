// Stand-in for the game's com.fs.starfarer.api.campaign.ResourceCostPanelAPI: only the members the mod uses (a return type in TextPanelAPI).
package com.fs.starfarer.api.campaign;

public interface ResourceCostPanelAPI {
}
