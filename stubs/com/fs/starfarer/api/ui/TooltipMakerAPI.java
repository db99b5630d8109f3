// Stand-in for the game's com.fs.starfarer.api.ui.TooltipMakerAPI: only the members the mod uses.
package com.fs.starfarer.api.ui;

import java.awt.Color;

public interface TooltipMakerAPI extends UIPanelAPI {
    LabelAPI addPara(String text, float pad);
    LabelAPI addPara(String text, Color color, float pad);
    LabelAPI addPara(String format, float pad, Color highlight, String... highlights);
    UIComponentAPI addCustom(UIComponentAPI component, float pad);
    void addImage(String spriteName, float width, float height, float pad);
    void setParaFontDefault();
    void setParaSmallInsignia();
}
