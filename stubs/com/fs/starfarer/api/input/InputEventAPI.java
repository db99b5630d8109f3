// Stand-in for the game's com.fs.starfarer.api.input.InputEventAPI: only the members the mod uses.
package com.fs.starfarer.api.input;

public interface InputEventAPI {
    boolean isConsumed();
    boolean isMouseEvent();
    boolean isMouseMoveEvent();
    int getX();
    int getY();
}
