// Stand-in for the game's com.fs.starfarer.coreui.B: the officer level-up popup asking which skill to learn, no rendering.
package com.fs.starfarer.coreui;

import com.fs.starfarer.api.campaign.CampaignUIImpl;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.CutStyle;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.ui.Q;
import com.fs.starfarer.ui.d;
import com.fs.starfarer.ui.impl.o0OO;
import com.fs.starfarer.ui.interfacenew;
import com.fs.starfarer.ui.n;

import java.awt.Color;

public class B extends o0OO {
    private final OfficerDataAPI officer;
    private final LabelAPI title;
    private final n laterButton;

    public B(interfacenew screen, OfficerDataAPI officer) {
        super(screen, null);
        this.officer = officer;
        d t = new d(officer.getPerson().getNameString() + " 的等级提升了，请选择要学习的技能", "graphics/fonts/orbitron20aabold.fnt", Color.WHITE, true, Alignment.MID);
        title = t;
        laterButton = Q.o00000("稍后", "graphics/fonts/orbitron20aa.fnt", Color.DARK_GRAY, Color.WHITE, Alignment.MID, CutStyle.TL_BR, this);
        sizeToInner(500f, 120f);
        t.autoSizeToWidth(480f);
        getInnerPanel().add(t).inTL(10f, 10f);
        getInnerPanel().add(laterButton).inBR(10f, 10f);
    }

    public void actionPerformed(Object source, Object data) {
        if (source == laterButton || data == laterButton) dismiss(1);
    }

    /** Shows the popup for an officer in the core UI. */
    public static B open(OfficerDataAPI officer) {
        B b = new B(CampaignUIImpl.coreUI(), officer);
        b.show(0.3f, 0.2f);
        return b;
    }
}
