// Stand-in for the game's com.fs.starfarer.ui.d: a text label (or an "X out of Y" counter asking its callback), no rendering.
package com.fs.starfarer.ui;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.LabelAPI;

import java.awt.Color;

public class d extends c implements LabelAPI {
    /** Source of an "X out of Y" counter, asked every time the label is read. */
    public interface Oo {
        int getLabelX();
        int getLabelY();
        Color getValueColor();
    }

    private static final float LINE_H = 20f;
    private String text;
    private Color color;
    private Oo counter;

    public d(String text, String font, Color color, boolean small, Alignment alignment) {
        this.text = text == null ? "" : text;
        this.color = color;
        getPosition().setSize(this.text.length() * 8f, LINE_H);
    }

    public static interfacenew createXOutOfYLabel(String fontKey, String label, float height, Oo counter) {
        interfacenew box = new interfacenew();
        d l = new d(label, fontKey, Color.WHITE, true, Alignment.LMID);
        l.counter = counter;
        box.getPosition().setSize(150f, height);
        box.add(l).inTL(0f, 0f);
        return box;
    }

    public static d createStoryPointsLabel(String fontKey, float height) {
        d l = new d("故事点：" + Global.getSector().getPlayerStats().getStoryPoints(), fontKey, Color.WHITE, true, Alignment.LMID);
        l.getPosition().setSize(150f, height);
        return l;
    }

    public String getText() {
        if (counter == null) return text;
        return text + counter.getLabelX() + " / " + counter.getLabelY();
    }

    public void setText(String text) { this.text = text == null ? "" : text; }
    public Color getColor() { return counter != null ? counter.getValueColor() : color; }
    public void setColor(Color color) { this.color = color; }
    public void setHighlightColor(Color color) { }
    public void setAlignment(Alignment alignment) { }
    public void setHighlightOnMouseover(boolean h) { }
    public void highlightLast(String text) { }
    public void flash(float max, float dur) { }
    public float getHeight() { return getPosition().getHeight(); }

    /**
     * The width per character is a fixed 8 and the font is ignored, whereas the game's label wraps
     * by the font's glyph widths, so line counts and heights here can differ from the game's.
     */
    public void autoSizeToWidth(float width) {
        int lines = Math.max(1, (int) Math.ceil(getText().length() * 8f / Math.max(1f, width)));
        getPosition().setSize(width, lines * LINE_H);
    }
}
