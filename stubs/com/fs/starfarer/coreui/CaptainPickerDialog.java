// Stand-in for the game's com.fs.starfarer.coreui.CaptainPickerDialog: the officer list (one row per officer plus the player) for a target ship, no rendering.
package com.fs.starfarer.coreui;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignUIImpl;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.CutStyle;
import com.fs.starfarer.rpg.OfficerData;
import com.fs.starfarer.rpg.Person;
import com.fs.starfarer.ui.Q;
import com.fs.starfarer.ui.impl.o0OO;
import com.fs.starfarer.ui.interfacenew;
import com.fs.starfarer.ui.n;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class CaptainPickerDialog extends o0OO {
    private final FleetMemberAPI target;
    private final OfficerList listOfficers = new OfficerList();
    private final n closeButton;

    public CaptainPickerDialog(interfacenew screen, FleetMemberAPI target, List<OfficerDataAPI> officers) {
        super(screen, null);
        this.target = target;
        listOfficers.getPosition().setSize(800f, 0f);
        for (OfficerDataAPI od : officers) listOfficers.addItem(new OfficerRow(od));
        closeButton = Q.o00000("关闭", "graphics/fonts/orbitron20aa.fnt", Color.DARK_GRAY, Color.WHITE, Alignment.MID, CutStyle.TL_BR, this);
        sizeToInner(820f, listOfficers.getHeight() + 50f);
        getInnerPanel().add(listOfficers).inTL(10f, 0f);
        getInnerPanel().add(closeButton).inBR(10f, 10f);
    }

    public OfficerList getListOfficers() { return listOfficers; }

    public void actionPerformed(Object source, Object data) {
        if (source == closeButton || data == closeButton) dismiss(1);
    }

    /** Opens the picker in the core UI for a ship of the player fleet: the player's row, the ship's captain, one per fleet officer, and the ship's own AI core. */
    public static CaptainPickerDialog open(FleetMemberAPI target) {
        List<OfficerDataAPI> rows = new ArrayList<OfficerDataAPI>();
        PersonAPI player = Global.getSector().getPlayerPerson();
        if (player instanceof Person) rows.add(new OfficerData((Person) player));
        rows.addAll(Global.getSector().getPlayerFleet().getFleetData().getOfficersCopy());
        PersonAPI core = target == null ? null : target.getCaptain();
        if (core instanceof Person && core.isAICore() && Global.getSector().getPlayerFleet().getFleetData().getOfficerData(core) == null) rows.add(new OfficerData((Person) core));
        for (int i = 2; i < rows.size(); i++) {
            if (rows.get(i).getPerson() == core) rows.add(1, rows.remove(i)); // the ship's own captain comes first
        }
        CaptainPickerDialog d = new CaptainPickerDialog(CampaignUIImpl.coreUI(), target, rows);
        d.show(0.3f, 0.2f);
        return d;
    }
}
