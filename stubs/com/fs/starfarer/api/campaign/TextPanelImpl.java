// Stand-in for the game's interaction dialog text panel: prints each paragraph to standard output, no rendering.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.util.Highlights;
import com.fs.starfarer.ui.d;
import com.fs.starfarer.ui.impl.StandardTooltipV2Expandable;

import java.awt.Color;

public class TextPanelImpl implements TextPanelAPI {
    private final InteractionDialogAPI dialog;
    private boolean orbitronMode;
    private StandardTooltipV2Expandable tooltip;

    public TextPanelImpl(InteractionDialogAPI dialog) { this.dialog = dialog; }

    private static String fill(String format, String... values) {
        String s = format;
        for (int i = 0; values != null && i < values.length && s.contains("%s"); i++) s = s.replaceFirst("%s", java.util.regex.Matcher.quoteReplacement(values[i]));
        return s;
    }

    public LabelAPI addPara(String text) { return addParagraph(text); }
    /**
     * Colours are dropped here, where the game shows the text in them.
     */
    public LabelAPI addPara(String text, Color color) { return addParagraph(text); }
    public LabelAPI addPara(String format, Color color, Color highlight, String... highlights) { return addParagraph(fill(format, highlights)); }
    public LabelAPI addPara(String format, Color highlight, String... highlights) { return addParagraph(fill(format, highlights)); }
    public LabelAPI addParagraph(String text, Color color) { return addParagraph(text); }
    public LabelAPI addParagraph(String text) {
        System.out.println(text);
        return new d(text, "default", Color.WHITE, false, Alignment.LMID);
    }
    /**
     * These four print the text as a new line, where the game rewrites or extends the last
     * paragraph; charsToCut is ignored here.
     */
    public void replaceLastParagraph(String text) { System.out.println(text); }
    public void replaceLastParagraph(String text, Color color) { System.out.println(text); }
    public void appendToLastParagraph(String text) { System.out.println(text); }
    public void appendToLastParagraph(int charsToCut, String text) { System.out.println(text); }

    public TooltipMakerAPI beginTooltip() {
        tooltip = StandardTooltipV2Expandable.createAsUIElement(600f);
        return tooltip;
    }

    /** Prints the paragraphs of the tooltip begun last. */
    public void addTooltip() {
        if (tooltip == null) return;
        for (Object k : tooltip.getChildrenNonCopy()) if (k instanceof LabelAPI) System.out.println(((LabelAPI) k).getText());
        tooltip = null;
    }

    public InteractionDialogAPI getDialog() { return dialog; }
    public boolean isOrbitronMode() { return orbitronMode; }
    public void setOrbitronMode(boolean orbitronMode) { this.orbitronMode = orbitronMode; }

    // Fonts, highlights, images and cost panels only change how text looks.
    public void setFontInsignia() { }
    public void setFontOrbitron() { }
    public void setFontVictor() { }
    public void setFontSmallInsignia() { }
    public void setFontOrbitronUnnecessarilyLarge() { }
    public void highlightFirstInLastPara(String text, Color color) { }
    public void highlightLastInLastPara(String text, Color color) { }
    public void highlightInLastPara(Color color, String... text) { }
    public void highlightInLastPara(String... text) { }
    public void setHighlightColorsInLastPara(Color... colors) { }
    public void setHighlightsInLastPara(Highlights highlights) { }
    /**
     * Does nothing here, where the game's clear empties the panel.
     */
    public void clear() { }
    /**
     * Adds no panel and gives null, where the game adds one and returns it.
     */
    public ResourceCostPanelAPI addCostPanel(String label, float height, Color color, Color dark) { return null; }
    public boolean addCostPanel(String label, Color color, Color dark, Object... costs) { return false; }
    public boolean addCostPanel(String label, Object... costs) { return false; }
    public void advance(float amount) { }
    public void updateSize() { }
    public void addSkillPanel(PersonAPI person, boolean withTitle) { }
    public void addImage(String category, String id) { }
    public void addImage(String spriteName) { }
}
