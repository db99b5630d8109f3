/*
 * Runs the given Runnable when the dialog reports it was dismissed. The dialog and the option
 * passed in are ignored, and any Throwable the Runnable throws is swallowed.
 */
package com.fs.starfarer.ui;

// close callback invoked when the popup dialog is dismissed.
public class PoHostCb implements oo0O.o {

    private final Runnable onClose;

    public PoHostCb(Runnable onClose) {
        this.onClose = onClose;
    }

    // the dialog callback interface this class implements
    public static Class<?> callbackType() {
        // Returns the first interface in the implements clause, which is oo0O.o.
        return PoHostCb.class.getInterfaces()[0];
    }

    @Override
    public void dialogDismissed(oo0O dialog, int option) {
        try {
            if (onClose != null) onClose.run();
        } catch (Throwable ignored) {
            // never propagate into the UI loop
        }
    }
}
