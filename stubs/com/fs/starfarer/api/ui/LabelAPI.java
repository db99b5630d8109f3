// Stand-in for the game's com.fs.starfarer.api.ui.LabelAPI: only the members the mod uses.
package com.fs.starfarer.api.ui;

import java.awt.Color;

public interface LabelAPI extends UIComponentAPI {
    String getText();
    void setText(String text);
    void setHighlightColor(Color color);
    void setAlignment(Alignment alignment);
    void setHighlightOnMouseover(boolean highlight);
    void highlightLast(String text);
    void flash(float max, float dur);
}
