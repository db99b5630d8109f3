// Stand-in for the game's com.fs.starfarer.api.ui.UIPanelAPI: only the members the mod uses.
package com.fs.starfarer.api.ui;

public interface UIPanelAPI extends UIComponentAPI {
    PositionAPI addComponent(UIComponentAPI component);
}
