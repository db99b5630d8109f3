// Stand-in for the game's com.fs.starfarer.ui.oo0O: a modal dialog panel with an inner panel and a close callback, no rendering.
package com.fs.starfarer.ui;

public class oo0O extends interfacenew {
    /** Told once when the dialog closes, with the option it closed with. */
    public interface o {
        void dialogDismissed(oo0O dialog, int option);
    }

    private static final float PAD = 10f;
    private final interfacenew screen;
    private final o callback;
    private final interfacenew innerPanel = new interfacenew();
    private boolean sized, shown, dismissed;

    public oo0O(interfacenew screen, o callback) {
        this.screen = screen;
        this.callback = callback;
        add(innerPanel).inTL(PAD, PAD);
    }

    public interfacenew getInnerPanel() { return innerPanel; }
    public void setBackgroundDimAmount(float amount) { }

    /** Sizes the dialog around an inner panel of w by h and lays it out again. */
    public void sizeToInner(float w, float h) {
        sized = true;
        getPosition().setSize(w + 2 * PAD, h + 2 * PAD);
        innerPanel.getPosition().setSize(w, h);
        innerPanel.getPosition().inTL(PAD, PAD);
        sizeChanged(w, h);
    }

    /** Called with the inner size whenever the dialog is sized. */
    public void sizeChanged(float w, float h) {
    }

    /** Puts the dialog on top of its screen panel (the fade times do not matter here). */
    public void show(float fadeIn, float fadeOut) {
        if (shown || dismissed) return;
        shown = true;
        if (!sized) sizeToInner(innerPanel.getWidth(), innerPanel.getHeight());
        if (screen != null) {
            screen.addComponent(this);
            getPosition().inTMid((screen.getHeight() - getHeight()) / 2f);
        }
    }

    /** Closes the dialog once; later calls do nothing. */
    public void dismiss(int option) {
        if (dismissed) return;
        dismissed = true;
        if (screen != null) screen.removeComponent(this);
        if (callback != null) callback.dialogDismissed(this, option);
    }
}
