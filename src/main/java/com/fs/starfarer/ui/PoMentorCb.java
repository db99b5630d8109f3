/*
 * Passes only the dismissal option on to the Sink and drops the dialog reference. A null sink
 * skips the call, and any Throwable the sink throws is discarded.
 */
package com.fs.starfarer.ui;

// forwards the option a dialog was dismissed with to the sink.
public class PoMentorCb implements oo0O.o {

    public static interface Sink {
        void onDismissed(int option);
    }

    private final Sink sink;

    public PoMentorCb(Sink sink) {
        this.sink = sink;
    }

    @Override
    public void dialogDismissed(oo0O dialog, int option) {
        try {
            if (sink != null) sink.onDismissed(option);
        } catch (Throwable ignored) {}
    }
}
