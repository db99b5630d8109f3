// Stand-in for the game's com.fs.starfarer.api.campaign.StoryPointActionDelegate: only the members the mod uses.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.ui.TooltipMakerAPI;

public interface StoryPointActionDelegate {
    String getTitle();
    void createDescription(TooltipMakerAPI info);
    int getRequiredStoryPoints();
    boolean withSPInfo();
    String getConfirmSoundId();
    TextPanelAPI getTextPanel();
    String getLogText();
    void confirm();
}
