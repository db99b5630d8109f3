// Stand-in for the game's skill icon button renderer: holds the icon's display layer.
package com.fs.starfarer.ui.impl;

public class IconRenderer {
    public final W O\u00d60000;

    public IconRenderer(W layer) {
        this.O\u00d60000 = layer;
    }
}
