// Stand-in for the game's com.fs.starfarer.api.impl.campaign.OfficerLevelupPluginImpl: only the members the mod uses.
package com.fs.starfarer.api.impl.campaign;

public class OfficerLevelupPluginImpl {
}
