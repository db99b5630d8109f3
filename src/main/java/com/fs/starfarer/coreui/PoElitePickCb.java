/*
 * Forwards a selection to the Sink given at construction; when the sink is null, notifySelected
 * does nothing.
 */
package com.fs.starfarer.coreui;

// callsite invokes the selection callback with the picked entry.
public class PoElitePickCb implements P.o {

    public static interface Sink {
        void onEntrySelected(P entry);
    }

    private final Sink sink;

    public PoElitePickCb(Sink sink) {
        this.sink = sink;
    }

    public void notifySelected(P entry) {
        if (sink != null) sink.onEntrySelected(entry);
    }
}
