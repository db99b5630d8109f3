// Stand-in for the game's component position: size and place relative to the parent (top-left origin, y down), no rendering.
package com.fs.starfarer.api.ui;

import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.ui.c;

public class PositionImpl implements PositionAPI {
    private final c owner;
    private float x, y, w, h;

    public PositionImpl(c owner) { this.owner = owner; }

    private PositionAPI parentPos() { return owner.getParent() == null ? null : owner.getParent().getPosition(); }
    private float pw() { PositionAPI p = parentPos(); return p == null ? 0f : p.getWidth(); }
    private float ph() { PositionAPI p = parentPos(); return p == null ? 0f : p.getHeight(); }
    private static PositionImpl of(UIComponentAPI o) { return (PositionImpl) o.getPosition(); }

    /**
     * Coordinates here are offsets summed through the parents, with y growing downward from the
     * top. In the game, getY gives a component's bottom edge in screen space, with y growing
     * upward. So positions read from this stub, and the containsEvent test built on them, hold
     * only for this stub.
     */
    public float getX() { PositionAPI p = parentPos(); return x + (p == null ? 0f : p.getX()); }
    public float getY() { PositionAPI p = parentPos(); return y + (p == null ? 0f : p.getY()); }
    public float getWidth() { return w; }
    public float getHeight() { return h; }
    public PositionAPI setSize(float width, float height) { w = width; h = height; return this; }
    public PositionAPI inTL(float dx, float dy) { x = dx; y = dy; return this; }
    public PositionAPI inTR(float dx, float dy) { x = pw() - w - dx; y = dy; return this; }
    public PositionAPI inBL(float dx, float dy) { x = dx; y = ph() - h - dy; return this; }
    public PositionAPI inBR(float dx, float dy) { x = pw() - w - dx; y = ph() - h - dy; return this; }
    public PositionAPI inTMid(float dy) { x = (pw() - w) / 2f; y = dy; return this; }
    public PositionAPI rightOfTop(UIComponentAPI o, float pad) { x = of(o).x + of(o).w + pad; y = of(o).y; return this; }
    public PositionAPI rightOfMid(UIComponentAPI o, float pad) { x = of(o).x + of(o).w + pad; y = of(o).y + (of(o).h - h) / 2f; return this; }
    public PositionAPI leftOfMid(UIComponentAPI o, float pad) { x = of(o).x - w - pad; y = of(o).y + (of(o).h - h) / 2f; return this; }
    public PositionAPI belowLeft(UIComponentAPI o, float pad) { x = of(o).x; y = of(o).y + of(o).h + pad; return this; }
    public PositionAPI setXAlignOffset(float dx) { x += dx; return this; }
    public PositionAPI setYAlignOffset(float dy) { y += dy; return this; }

    public boolean containsEvent(InputEventAPI e) {
        return e != null && e.getX() >= getX() && e.getX() < getX() + w && e.getY() >= getY() && e.getY() < getY() + h;
    }
}
