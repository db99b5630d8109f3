// Stand-in for the game's com.fs.starfarer.api.campaign.rules.MemoryAPI: only the members the mod uses.
package com.fs.starfarer.api.campaign.rules;

public interface MemoryAPI {
}
