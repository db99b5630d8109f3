// Stand-in for the game's com.fs.starfarer.api.campaign.CampaignEventListener: only the members the mod uses.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.combat.EngagementResultAPI;

public interface CampaignEventListener {
    /** An interaction dialog (e.g. a fleet encounter) has been shown. */
    void reportShownInteractionDialog(InteractionDialogAPI dialog);

    /** A battle the player took part in has ended. */
    void reportPlayerEngagement(EngagementResultAPI result);
}
