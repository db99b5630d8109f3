// Stand-in for the game's captain picker row: the officer's name, skill icons, level bar and the game's own row buttons, no rendering.
package com.fs.starfarer.coreui;

import com.fs.starfarer.api.campaign.CampaignUIImpl;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.rpg.Person;
import com.fs.starfarer.ui.Q;
import com.fs.starfarer.ui.U;
import com.fs.starfarer.ui.c;
import com.fs.starfarer.ui.d;
import com.fs.starfarer.ui.impl.W;
import com.fs.starfarer.ui.interfacenew;
import com.fs.starfarer.ui.n;
import com.fs.starfarer.ui.oo0O;

import java.awt.Color;

public class OfficerRow extends interfacenew implements U, oo0O.o {
    private static final String FONT = "graphics/fonts/orbitron12condensed.fnt";
    private final OfficerDataAPI officer;
    private n levelUpButton;

    public OfficerRow(OfficerDataAPI officer) {
        this.officer = officer;
        getPosition().setSize(800f, 110f);
        recreate();
    }

    public OfficerDataAPI getOfficerData() { return officer; }

    /** Builds the row anew from the officer's current state. */
    public void recreate() {
        clearChildren();
        PersonAPI p = officer.getPerson();
        int level = p.getStats().getLevel();
        add(new d(p.getNameString() + (p.isPlayer() ? "（玩家）" : "") + "  等级 " + level, FONT, Color.WHITE, false, Alignment.LMID)).inTL(10f, 8f);
        if (p.isPlayer()) return;
        int i = 0;
        if (p instanceof Person) {
            for (MutableCharacterStatsAPI.SkillLevelAPI s : p.getStats().getSkillsCopy()) {
                if (s.getLevel() <= 0f || !s.getSkill().isCombatOfficerSkill()) continue;
                add(W.o00000((Person) p, s.getSkill().getId(), 56f, false)).inTL(10f + 60f * i++, 32f);
            }
        }
        String[] buttons = !p.isAICore() ? new String[]{"学习精英技能", "重新训练", "指导", "标签：无"}
                : Misc.isUnremovable(p) ? new String[]{"变更技能"} : new String[]{"变更技能", "完全集成"};
        if (p.isAICore()) add(levelBar("等级 " + level)).inTL(10f, 92f);
        for (int k = 0; k < buttons.length; k++) {
            add(Q.o00000(buttons[k], FONT, Color.DARK_GRAY, Color.WHITE, Alignment.MID, null, null)).setSize(150f, 20f).inTR(7f, 7f + 22f * k);
        }
        levelUpButton = null;
        if (officer.canLevelUp()) {
            levelUpButton = Q.o00000("升级", FONT, Color.DARK_GRAY, Color.WHITE, Alignment.MID, null, this);
            add(levelUpButton).setSize(100f, 20f).inTL(10f + 60f * i, 92f);
        }
    }

    /** The level-up button opens the level-up popup; the row is built again when it closes. */
    public void actionPerformed(Object source, Object data) {
        if (source == levelUpButton) new B(CampaignUIImpl.coreUI(), officer, this).show(0.3f, 0.2f);
    }

    public void dialogDismissed(oo0O dialog, int option) {
        recreate();
    }

    /** The game's AI level bar (class coreui.null, made under that name by the build); a plain label where it is missing. */
    private static c levelBar(String text) {
        try {
            return (c) Class.forName("com.fs.starfarer.coreui.null").getConstructor(String.class).newInstance(text);
        } catch (Throwable t) {
            return new d(text, FONT, Color.WHITE, false, Alignment.LMID);
        }
    }
}
