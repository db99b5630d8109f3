// Stand-in for the game's com.fs.starfarer.api.plugins.OfficerLevelupPlugin: only the members the mod uses.
package com.fs.starfarer.api.plugins;

public interface OfficerLevelupPlugin {
}
