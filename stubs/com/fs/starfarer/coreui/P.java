// Stand-in for the game's com.fs.starfarer.coreui.P: a skill card (icon button, name, description) that reports a click to its callback, no rendering.
package com.fs.starfarer.coreui;

import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.campaign.fleet.CampaignFleet;
import com.fs.starfarer.rpg.OfficerData;
import com.fs.starfarer.ui.U;
import com.fs.starfarer.ui.d;
import com.fs.starfarer.ui.impl.IconRenderer;
import com.fs.starfarer.ui.impl.W;
import com.fs.starfarer.ui.interfacenew;
import com.fs.starfarer.ui.n;

import java.awt.Color;

public class P extends interfacenew implements U {
    /** Told when the card is clicked. */
    public interface o {
        void notifySelected(P entry);
    }

    private final String skillId;
    private final o callback;
    private final W panel;
    private final d desc;

    public P(String skillId, o callback, CampaignFleet fleet, OfficerData officer, boolean small) {
        this.skillId = skillId;
        this.callback = callback;
        interfacenew icon = W.o00000((com.fs.starfarer.rpg.Person) officer.getPerson(), skillId, 56f, false);
        n button = (n) icon.getChildrenCopy().get(0);
        button.setListener(this);
        panel = (W) ((IconRenderer) button.getRenderer()).O\u00d60000;
        float level = officer.getPerson().getStats().getSkillLevel(skillId);
        desc = new d(level >= 2f ? "精英技能" : level >= 1f ? "已学习" : "未学习", "small_insignia", Color.WHITE, true, Alignment.LMID);
        getPosition().setSize(250f, 76f);
        add(button).inTL(0f, 0f);
        add(desc).inTL(64f, 20f);
    }

    public void actionPerformed(Object source, Object data) {
        if (callback != null) callback.notifySelected(this);
    }

    public String getSkillId() { return skillId; }
    public void setDescOverride(String text) { desc.setText(text); }
    public W getPanel() { return panel; }
    public d getDesc() { return desc; }
}
