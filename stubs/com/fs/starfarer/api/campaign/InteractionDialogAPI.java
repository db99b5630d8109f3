// Stand-in for the game's com.fs.starfarer.api.campaign.InteractionDialogAPI: only the members the mod uses.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.impl.campaign.FleetInteractionDialogPluginImpl;
import com.fs.starfarer.api.ui.UIPanelAPI;

public interface InteractionDialogAPI {
    FleetInteractionDialogPluginImpl getPlugin();
    TextPanelAPI getTextPanel();
    UIPanelAPI getCoreUI();
}
