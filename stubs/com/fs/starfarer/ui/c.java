// Stand-in for the game's com.fs.starfarer.ui.c: the UI component base (position, opacity, parent, tooltip), no rendering.
package com.fs.starfarer.ui;

import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.PositionImpl;
import com.fs.starfarer.api.ui.UIComponentAPI;

public class c implements UIComponentAPI {
    private final PositionImpl position = new PositionImpl(this);
    private float opacity = 1f;
    private interfacenew parent;
    private Object tooltip;

    public PositionAPI getPosition() { return position; }
    public void setOpacity(float opacity) { this.opacity = opacity; }
    public float getOpacity() { return opacity; }
    public interfacenew getParent() { return parent; }
    public void setParent(interfacenew parent) { this.parent = parent; }
    public void setTooltip(Object tooltip) { this.tooltip = tooltip; }
    public Object getTooltip() { return tooltip; }
}
