// Stand-in for the game's interaction dialog: its plugin, a text panel that prints, and the core UI it sits on.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.impl.campaign.FleetInteractionDialogPluginImpl;
import com.fs.starfarer.api.ui.UIPanelAPI;

public class InteractionDialogImpl implements InteractionDialogAPI {
    private final FleetInteractionDialogPluginImpl plugin;
    private final TextPanelAPI textPanel = new TextPanelImpl(this);

    public InteractionDialogImpl(FleetInteractionDialogPluginImpl plugin) { this.plugin = plugin; }

    public FleetInteractionDialogPluginImpl getPlugin() { return plugin; }
    public TextPanelAPI getTextPanel() { return textPanel; }

    /** The dialog lays its panels over the campaign's core UI. */
    public UIPanelAPI getCoreUI() { return ((CampaignUIImpl) Global.getSector().getCampaignUI()).getCore(); }

    /** Closes the dialog: the campaign UI no longer has it as the current one. */
    public void dismiss() {
        CampaignUIImpl ui = (CampaignUIImpl) Global.getSector().getCampaignUI();
        if (ui.getCurrentInteractionDialog() == this) ui.setCurrentInteractionDialog(null);
    }
}
