// Stand-in for the game's com.fs.starfarer.coreui.v: a scrolling grid placing its items in columns, no rendering.
package com.fs.starfarer.coreui;

import com.fs.starfarer.ui.c;
import com.fs.starfarer.ui.interfacenew;

import java.awt.Color;

public class v extends interfacenew {
    private final int cols;
    private final float itemW, itemH, pad;
    private int count;

    public v(int cols, float itemW, float itemH, float pad) {
        this.cols = Math.max(1, cols);
        this.itemW = itemW;
        this.itemH = itemH;
        this.pad = pad;
    }

    /** The grid scrolls itself. */
    public v getScroller() { return this; }
    public void setScrollWidgetColor(Color color) { }

    public void addItem(c item, String key) {
        int i = count++;
        add(item).setSize(itemW, itemH).inTL((i % cols) * (itemW + pad), (i / cols) * (itemH + pad));
    }
}
