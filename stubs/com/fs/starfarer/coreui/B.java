// Stand-in for the game's com.fs.starfarer.coreui.B: the officer level-up popup offering the officer's skill picks, no rendering.
package com.fs.starfarer.coreui;

import com.fs.starfarer.api.Global;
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
import com.fs.starfarer.ui.oo0O;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class B extends o0OO {
    private static final String FONT = "graphics/fonts/orbitron20aa.fnt";
    private final OfficerDataAPI officer;
    private final LabelAPI title;
    private final List<n> pickButtons = new ArrayList<n>();
    private final List<String> picks;
    private final n laterButton;

    public B(interfacenew screen, OfficerDataAPI officer, oo0O.o callback) {
        super(screen, callback);
        this.officer = officer;
        if (officer.getSkillPicks().isEmpty()) officer.makeSkillPicks(new Random());
        picks = new ArrayList<String>(officer.getSkillPicks());
        d t = new d(officer.getPerson().getNameString() + " 的等级提升了，请选择要学习的技能", "graphics/fonts/orbitron20aabold.fnt", Color.WHITE, true, Alignment.MID);
        title = t;
        laterButton = Q.o00000("稍后", FONT, Color.DARK_GRAY, Color.WHITE, Alignment.MID, CutStyle.TL_BR, this);
        sizeToInner(500f, 120f);
        t.autoSizeToWidth(480f);
        getInnerPanel().add(t).inTL(10f, 10f);
        for (int i = 0; i < picks.size(); i++) {
            String name = picks.get(i);
            try { name = Global.getSettings().getSkillSpec(name).getName(); } catch (Throwable ignored) { }
            n b = Q.o00000(name, FONT, Color.DARK_GRAY, Color.WHITE, Alignment.MID, CutStyle.TL_BR, this);
            pickButtons.add(b);
            getInnerPanel().add(b).inTL(10f + 160f * i, 50f);
        }
        getInnerPanel().add(laterButton).inBR(10f, 10f);
    }

    /** A pick levels the officer up with that skill; "later" closes without a level. */
    public void actionPerformed(Object source, Object data) {
        if (source == laterButton || data == laterButton) dismiss(1);
        int i = pickButtons.indexOf(source);
        if (i >= 0) {
            officer.levelUp(picks.get(i));
            dismiss(0);
        }
    }

    /** Shows the popup for an officer in the core UI. */
    public static B open(OfficerDataAPI officer) {
        B b = new B(CampaignUIImpl.coreUI(), officer, null);
        b.show(0.3f, 0.2f);
        return b;
    }
}
