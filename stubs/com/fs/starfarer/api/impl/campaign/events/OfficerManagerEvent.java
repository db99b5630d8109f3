// Stand-in for the game's com.fs.starfarer.api.impl.campaign.events.OfficerManagerEvent: only the members the mod uses.
package com.fs.starfarer.api.impl.campaign.events;

public class OfficerManagerEvent {
}
