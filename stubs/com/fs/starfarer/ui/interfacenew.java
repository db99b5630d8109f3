// Stand-in for the game's com.fs.starfarer.ui.interfacenew: a UI panel holding child components, no rendering.
package com.fs.starfarer.ui;

import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;

import java.util.ArrayList;
import java.util.List;

public class interfacenew extends c implements UIPanelAPI {
    private final List<UIComponentAPI> children = new ArrayList<UIComponentAPI>();

    public interfacenew() {
    }

    public float getWidth() { return getPosition().getWidth(); }
    public float getHeight() { return getPosition().getHeight(); }

    public PositionAPI add(c component) { return addComponent(component); }

    public PositionAPI addComponent(UIComponentAPI component) {
        if (component == null) return null;
        if (!children.contains(component)) children.add(component);
        if (component instanceof c) ((c) component).setParent(this);
        return component.getPosition();
    }

    public void removeComponent(UIComponentAPI component) {
        if (children.remove(component) && component instanceof c && ((c) component).getParent() == this) ((c) component).setParent(null);
    }

    public void clearChildren() {
        for (UIComponentAPI k : getChildrenCopy()) removeComponent(k);
    }

    public List<UIComponentAPI> getChildrenCopy() { return new ArrayList<UIComponentAPI>(children); }
    public List<UIComponentAPI> getChildrenNonCopy() { return children; }
}
