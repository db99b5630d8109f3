// Stand-in for the game's com.fs.starfarer.coreui.super (the story-point dialog host); compiled as Super, renamed by the build. No inner classes, no lambdas.
package com.fs.starfarer.coreui;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.StoryPointActionDelegate;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.CutStyle;
import com.fs.starfarer.ui.Q;
import com.fs.starfarer.ui.d;
import com.fs.starfarer.ui.impl.StandardTooltipV2Expandable;
import com.fs.starfarer.ui.impl.o0OO;
import com.fs.starfarer.ui.interfacenew;
import com.fs.starfarer.ui.n;
import com.fs.starfarer.ui.oo0O;

import java.awt.Color;

public class Super extends o0OO {
    private static final String FONT = "graphics/fonts/orbitron20aa.fnt";
    private final StoryPointActionDelegate delegate;
    private final float width;
    private d title;
    private StandardTooltipV2Expandable description;
    private d storyPoints;
    private n confirmButton;
    private n cancelButton;

    public Super(StoryPointActionDelegate delegate, float width, interfacenew screen, oo0O.o callback) {
        super(screen, callback);
        this.delegate = delegate;
        this.width = width;
    }

    /** Builds the title, the delegate's description and the buttons once, then shows the dialog. */
    public void show(float fadeIn, float fadeOut) {
        if (confirmButton == null) {
            float w = width - 20f;
            title = new d(delegate.getTitle(), "graphics/fonts/orbitron20aabold.fnt", Color.WHITE, true, Alignment.MID);
            title.autoSizeToWidth(w);
            description = StandardTooltipV2Expandable.createAsUIElement(w);
            delegate.createDescription(description);
            StandardTooltipV2Expandable.updateSizeAsUIElement(description);
            storyPoints = d.createStoryPointsLabel("small_insignia", 25f);
            confirmButton = Q.o00000("确认", FONT, Color.DARK_GRAY, Color.WHITE, Alignment.MID, CutStyle.TL_BR, this);
            Q.o00000(confirmButton);
            cancelButton = Q.o00000("取消", FONT, Color.DARK_GRAY, Color.WHITE, Alignment.MID, CutStyle.TL_BR, this);
            sizeToInner(w, title.getHeight() + description.getHeight() + 70f);
            interfacenew inner = getInnerPanel();
            inner.add(title).inTMid(0f);
            inner.add(description).inTL(0f, title.getHeight() + 10f);
            inner.add(storyPoints).inBL(0f, 0f);
            inner.add(cancelButton).inBR(0f, 0f);
            inner.add(confirmButton).leftOfMid(cancelButton, 10f);
        }
        super.show(fadeIn, fadeOut);
    }

    /** Confirm spends the story points asked for, runs the delegate's action and closes with 0; cancel closes with 1. */
    public void actionPerformed(Object source, Object data) {
        if (source == confirmButton || data == confirmButton) {
            int sp = delegate.getRequiredStoryPoints();
            if (sp > 0) {
                if (Global.getSector().getPlayerStats().getStoryPoints() < sp) return;
                Global.getSector().getPlayerStats().addStoryPoints(-sp);
            }
            if (delegate.getLogText() != null && delegate.getTextPanel() != null) delegate.getTextPanel().addPara(delegate.getLogText());
            try { Global.getSoundPlayer().playUISound(delegate.getConfirmSoundId(), 1f, 1f); } catch (Throwable ignored) { }
            delegate.confirm();
            dismiss(0);
        } else if (source == cancelButton || data == cancelButton) {
            dismiss(1);
        }
    }
}
