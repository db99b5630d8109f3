// Stand-in for the game's com.fs.starfarer.api.campaign.FleetInflater: only the members the mod uses (none; it is passed along).
package com.fs.starfarer.api.campaign;

public interface FleetInflater {
}
