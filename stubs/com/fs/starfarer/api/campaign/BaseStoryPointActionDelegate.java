// Stand-in for the game's com.fs.starfarer.api.campaign.BaseStoryPointActionDelegate: defaults for a one-story-point action.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.ui.TooltipMakerAPI;

public class BaseStoryPointActionDelegate implements StoryPointActionDelegate {
    public String getTitle() { return ""; }
    public void createDescription(TooltipMakerAPI info) { }
    public int getRequiredStoryPoints() { return 1; }
    public boolean withSPInfo() { return true; }
    public String getConfirmSoundId() { return "ui_button_pressed"; }
    public TextPanelAPI getTextPanel() { return null; }
    public String getLogText() { return null; }
    public void confirm() { }
}
