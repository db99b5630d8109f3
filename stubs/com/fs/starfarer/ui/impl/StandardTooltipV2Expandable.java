// Stand-in for the game's com.fs.starfarer.ui.impl.StandardTooltipV2Expandable: a tooltip / text element stacking paragraphs and components top-down, no rendering.
package com.fs.starfarer.ui.impl;

import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.ui.c;
import com.fs.starfarer.ui.d;
import com.fs.starfarer.ui.interfacenew;

import java.awt.Color;

public class StandardTooltipV2Expandable extends interfacenew implements TooltipMakerAPI {
    private float bottom;
    private String paraFont = "default";

    public StandardTooltipV2Expandable(float width) {
        getPosition().setSize(width, 0f);
    }

    public static StandardTooltipV2Expandable createAsUIElement(float width) {
        return new StandardTooltipV2Expandable(width);
    }

    public static StandardTooltipV2Expandable createTextTooltip(float width, String text) {
        StandardTooltipV2Expandable t = new StandardTooltipV2Expandable(width);
        t.addPara(text, 0f);
        updateSizeAsUIElement(t);
        return t;
    }

    public static void updateSizeAsUIElement(StandardTooltipV2Expandable t) {
        t.getPosition().setSize(t.getWidth(), t.bottom);
    }

    /** Attaches (or replaces) the tooltip shown above a button or label. */
    public static void addTooltipAbove(c target, StandardTooltipV2Expandable tooltip) {
        target.setTooltip(tooltip);
    }

    public LabelAPI addPara(String text, float pad) {
        return addPara(text, Color.WHITE, pad);
    }

    public LabelAPI addPara(String text, Color color, float pad) {
        d l = new d(text, paraFont, color, false, Alignment.LMID);
        l.autoSizeToWidth(getWidth());
        addCustom(l, pad);
        return l;
    }

    /** Each "{%s}" or "%s" in the format takes the next highlight string. */
    public LabelAPI addPara(String format, float pad, Color highlight, String... highlights) {
        StringBuilder sb = new StringBuilder();
        int from = 0, next = 0;
        while (highlights != null && next < highlights.length) {
            int i = format.indexOf("%s", from);
            if (i < 0) break;
            boolean braced = i > 0 && format.charAt(i - 1) == '{' && format.startsWith("}", i + 2);
            sb.append(format, from, braced ? i - 1 : i).append(highlights[next++]);
            from = braced ? i + 3 : i + 2;
        }
        sb.append(format.substring(from));
        // The highlight color is ignored and the whole paragraph is white, while the game's
        // TooltipMakerAPI draws each substituted string in that color.
        return addPara(sb.toString(), Color.WHITE, pad);
    }

    public UIComponentAPI addCustom(UIComponentAPI component, float pad) {
        addComponent(component).inTL(0f, bottom + pad);
        bottom += pad + component.getPosition().getHeight();
        return component;
    }

    public void addImage(String spriteName, float width, float height, float pad) {
        c image = new c();
        image.getPosition().setSize(width, height);
        addCustom(image, pad);
    }

    public void setParaFontDefault() { paraFont = "default"; }
    public void setParaSmallInsignia() { paraFont = "small_insignia"; }
}
