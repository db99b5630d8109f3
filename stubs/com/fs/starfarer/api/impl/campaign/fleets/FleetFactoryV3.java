// Stand-in for the game's com.fs.starfarer.api.impl.campaign.fleets.FleetFactoryV3: only the members the mod uses.
package com.fs.starfarer.api.impl.campaign.fleets;

public class FleetFactoryV3 {
}
