// Stand-in for the game's captain picker officer list: the rows, stacked top-down, no rendering.
package com.fs.starfarer.coreui;

import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.ui.interfacenew;

import java.util.List;

public class OfficerList extends interfacenew {
    public void addItem(OfficerRow row) {
        add(row);
        collapseEmptySlots(false);
    }

    public List<UIComponentAPI> getItems() { return getChildrenCopy(); }

    /** Takes the row out; its slot stays empty until collapseEmptySlots. */
    public void removeItem(Object row) {
        if (row instanceof UIComponentAPI) removeComponent((UIComponentAPI) row);
    }

    public void collapseEmptySlots(boolean animate) {
        float y = 0f;
        for (UIComponentAPI row : getChildrenNonCopy()) {
            row.getPosition().inTL(0f, y);
            y += row.getPosition().getHeight() + 5f;
        }
        getPosition().setSize(getWidth(), y);
    }
}
