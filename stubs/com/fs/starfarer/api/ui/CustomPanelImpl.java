// Stand-in for the game's custom panel (Global.getSettings().createCustom): a panel carrying the mod's plugin, no rendering.
package com.fs.starfarer.api.ui;

import com.fs.starfarer.ui.impl.StandardTooltipV2Expandable;
import com.fs.starfarer.ui.interfacenew;

public class CustomPanelImpl extends interfacenew implements CustomPanelAPI {
    public CustomPanelImpl(float width, float height) {
        getPosition().setSize(width, height);
    }

    public TooltipMakerAPI createUIElement(float width, float height, boolean withScroller) {
        StandardTooltipV2Expandable t = StandardTooltipV2Expandable.createAsUIElement(width);
        t.getPosition().setSize(width, height);
        return t;
    }

    public PositionAPI addUIElement(TooltipMakerAPI element) { return addComponent(element); }
}
