// Stand-in for the game's com.fs.starfarer.api.ui.UIComponentAPI: only the members the mod uses.
package com.fs.starfarer.api.ui;

public interface UIComponentAPI {
    PositionAPI getPosition();
    void setOpacity(float opacity);
    float getOpacity();
}
