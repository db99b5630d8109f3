// Stand-in for the game's com.fs.starfarer.coreui.null (the AI level bar); compiled as Null, renamed by the build. No inner classes, no lambdas.
package com.fs.starfarer.coreui;

import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.ui.d;
import com.fs.starfarer.ui.interfacenew;

import java.awt.Color;

public class Null extends interfacenew {
    private final d label;

    public Null(String text) {
        label = new d(text, "graphics/fonts/orbitron12condensed.fnt", Color.WHITE, false, Alignment.LMID);
        getPosition().setSize(240f, 20f);
        add(label).inTL(0f, 0f);
    }

    public LabelAPI getLabel() { return label; }
}
