// Stand-in for the game's com.fs.starfarer.api.ui.PositionAPI: only the members the mod uses.
package com.fs.starfarer.api.ui;

import com.fs.starfarer.api.input.InputEventAPI;

public interface PositionAPI {
    float getX();
    float getY();
    float getWidth();
    float getHeight();
    PositionAPI setSize(float width, float height);
    PositionAPI inTL(float dx, float dy);
    PositionAPI inTR(float dx, float dy);
    PositionAPI inBL(float dx, float dy);
    PositionAPI inBR(float dx, float dy);
    PositionAPI inTMid(float dy);
    PositionAPI rightOfTop(UIComponentAPI other, float pad);
    PositionAPI rightOfMid(UIComponentAPI other, float pad);
    PositionAPI leftOfMid(UIComponentAPI other, float pad);
    PositionAPI belowLeft(UIComponentAPI other, float pad);
    PositionAPI setXAlignOffset(float dx);
    PositionAPI setYAlignOffset(float dy);
    boolean containsEvent(InputEventAPI event);
}
