// Stand-in for the game's com.fs.starfarer.api.campaign.BaseCampaignEventListener: only the members the mod uses.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.EngagementResultAPI;

public class BaseCampaignEventListener implements CampaignEventListener {

    /** permaRegister: add this listener to the sector at once, as a saved (non-transient) listener. */
    public BaseCampaignEventListener(boolean permaRegister) {
        if (permaRegister) Global.getSector().addListener(this);
    }

    public void reportShownInteractionDialog(InteractionDialogAPI dialog) {
    }

    public void reportPlayerEngagement(EngagementResultAPI result) {
    }
}
