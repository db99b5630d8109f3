// Stand-in for the game's com.fs.starfarer.api.campaign.comm.IntelInfoPlugin: only the members the mod uses (none).
package com.fs.starfarer.api.campaign.comm;

public interface IntelInfoPlugin {
}
