// Stand-in for the game's com.fs.starfarer.api.impl.campaign.FleetInteractionDialogPluginImpl: the fleet-encounter
// dialog's plugin, holding the encounter context and writing the pre-battle fleet preview to the dialog's text.
package com.fs.starfarer.api.impl.campaign;

import com.fs.starfarer.api.campaign.CampaignFleetAPI;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

public class FleetInteractionDialogPluginImpl {

    public static class FIDConfig {
        /** Skip the pre-battle preview and go straight into the engagement. */
        public boolean straightToEngage;
    }

    FleetEncounterContext context;
    protected boolean ongoingBattle;
    protected FIDConfig config;
    protected InteractionDialogAPI dialog;

    public FleetInteractionDialogPluginImpl(FleetEncounterContext context, FIDConfig config) {
        this.context = context;
        this.config = config == null ? new FIDConfig() : config;
    }

    /** The dialog opens: unless it goes straight to engagement, the preview is shown. */
    public void init(InteractionDialogAPI dialog) {
        this.dialog = dialog;
        if (!config.straightToEngage) showFleetInfo();
    }

    public Object getContext() { return context; }
    public void setOngoingBattle(boolean ongoingBattle) { this.ongoingBattle = ongoingBattle; }

    /** The preview: each side's ships and their captains with level. */
    public void showFleetInfo() {
        if (dialog == null || dialog.getTextPanel() == null) return;
        preview("Your forces", context.getBattle().getPlayerCombined());
        preview("Opposing forces", context.getBattle().getNonPlayerCombined());
    }

    private void preview(String side, CampaignFleetAPI fleet) {
        dialog.getTextPanel().addParagraph(side + ":");
        for (FleetMemberAPI m : fleet.getFleetData().getMembersListCopy()) {
            String captain = m.getCaptain() == null ? "-" : m.getCaptain().getNameString() + " Lv" + m.getCaptain().getStats().getLevel();
            dialog.getTextPanel().addParagraph("  " + m.getHullSpec().getHullName() + "  " + captain);
        }
    }
}
