// Stand-in for the game's com.fs.starfarer.api.ui.CustomPanelAPI: only the members the mod uses.
package com.fs.starfarer.api.ui;

public interface CustomPanelAPI extends UIPanelAPI {
    TooltipMakerAPI createUIElement(float width, float height, boolean withScroller);
    PositionAPI addUIElement(TooltipMakerAPI element);
}
