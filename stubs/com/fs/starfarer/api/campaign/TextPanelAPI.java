// Stand-in for the game's com.fs.starfarer.api.campaign.TextPanelAPI: only the members the mod uses (its DummyPanel implements them all).
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Highlights;

import java.awt.Color;

public interface TextPanelAPI {
    void setFontInsignia();
    void setFontOrbitron();
    void setFontVictor();
    void setFontSmallInsignia();
    void setFontOrbitronUnnecessarilyLarge();
    LabelAPI addPara(String text);
    LabelAPI addPara(String text, Color color);
    LabelAPI addPara(String format, Color color, Color highlight, String... highlights);
    LabelAPI addPara(String format, Color highlight, String... highlights);
    LabelAPI addParagraph(String text);
    LabelAPI addParagraph(String text, Color color);
    void replaceLastParagraph(String text);
    void replaceLastParagraph(String text, Color color);
    void appendToLastParagraph(String text);
    void appendToLastParagraph(int charsToCut, String text);
    void highlightFirstInLastPara(String text, Color color);
    void highlightLastInLastPara(String text, Color color);
    void highlightInLastPara(Color color, String... text);
    void highlightInLastPara(String... text);
    void setHighlightColorsInLastPara(Color... colors);
    void setHighlightsInLastPara(Highlights highlights);
    void clear();
    InteractionDialogAPI getDialog();
    boolean isOrbitronMode();
    void setOrbitronMode(boolean orbitronMode);
    ResourceCostPanelAPI addCostPanel(String label, float height, Color color, Color dark);
    boolean addCostPanel(String label, Color color, Color dark, Object... costs);
    boolean addCostPanel(String label, Object... costs);
    void advance(float amount);
    TooltipMakerAPI beginTooltip();
    void addTooltip();
    void updateSize();
    void addSkillPanel(PersonAPI person, boolean withTitle);
    void addImage(String category, String id);
    void addImage(String spriteName);
}
