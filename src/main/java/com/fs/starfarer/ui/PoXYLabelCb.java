/*
 * Answers queries for label position and value color by asking the Sink on every call, with
 * nothing cached. A change in the sink therefore shows up on the next query.
 */
package com.fs.starfarer.ui;

import java.awt.Color;

// label position and value color come from the sink; defaults apply when there is none.
public class PoXYLabelCb implements d.Oo {

    public static interface Sink {
        int getLabelX();
        int getLabelY();
        Color getValueColor();
    }

    /**
     * May be null; every getter checks for it before delegating.
     */
    private final Sink sink;

    public PoXYLabelCb(Sink sink) {
        this.sink = sink;
    }

    @Override
    public int getLabelX() {
        return sink == null ? 0 : sink.getLabelX();
    }

    @Override
    public int getLabelY() {
        return sink == null ? 0 : sink.getLabelY();
    }

    @Override
    public Color getValueColor() {
        return sink == null ? Color.WHITE : sink.getValueColor();
    }
}
