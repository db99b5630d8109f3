// Stand-in for the game's com.fs.starfarer.ui.n: a button (text, enabled, clickable, listener), no rendering.
package com.fs.starfarer.ui;

import com.fs.starfarer.api.ui.ButtonAPI;

public class n extends c implements ButtonAPI {
    private String text;
    private boolean enabled = true, clickable = true, checked, toggle;
    private U listener;
    private Object renderer;

    public n(String text, boolean toggle, U listener) {
        this.text = text;
        this.toggle = toggle;
        this.listener = listener;
    }

    /** Presses the button as a mouse click would: nothing when disabled or not clickable. */
    public boolean click() {
        if (!enabled || !clickable) return false;
        if (toggle) checked = !checked;
        if (listener != null) listener.actionPerformed(this, this);
        return true;
    }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
    public boolean isChecked() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }
    public void setListener(U listener) { this.listener = listener; }
    public Object getRenderer() { return renderer; }
    public void setRenderer(Object renderer) { this.renderer = renderer; }
    /**
     * No visual effect in this stub; in the game highlight lights the button up.
     */
    public void highlight() { }
    public void unhighlight() { }
    public void setQuickMode(boolean quickMode) { }
    public void setGlowBrightness(float b) { }
    public void setHighlightBrightness(float b) { }
    public void setMouseOverSound(String soundId) { }
    public void setButtonPressedSound(String soundId) { }
    public void setPressSoundVolume(float volume) { }
    /**
     * Ignored here, so no key ever presses the button; in the game that key acts as a click.
     */
    public void setShortcut(int key, boolean putLast) { }
}
