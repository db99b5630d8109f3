// Stand-in for the game's com.fs.starfarer.api.campaign.CampaignUIAPI: only the members the mod uses.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.ui.MessageDisplayAPI;

public interface CampaignUIAPI {
    InteractionDialogAPI getCurrentInteractionDialog();
    MessageDisplayAPI getMessageDisplay();
    void addMessage(String text);
}
