// Stand-in for the game's com.fs.starfarer.api.ui.ButtonAPI: only the members the mod uses.
package com.fs.starfarer.api.ui;

public interface ButtonAPI extends UIComponentAPI {
    String getText();
    boolean isEnabled();
    void setEnabled(boolean enabled);
    void setClickable(boolean clickable);
    void setChecked(boolean checked);
    void highlight();
    void unhighlight();
    void setQuickMode(boolean quickMode);
    void setGlowBrightness(float brightness);
    void setHighlightBrightness(float brightness);
    void setMouseOverSound(String soundId);
    void setButtonPressedSound(String soundId);
}
