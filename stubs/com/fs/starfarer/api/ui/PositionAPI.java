// Stand-in for the game's com.fs.starfarer.api.ui.PositionAPI: only the members the mod uses.
package com.fs.starfarer.api.ui;

public interface PositionAPI {
}
