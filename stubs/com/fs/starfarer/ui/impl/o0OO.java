// Stand-in for the game's com.fs.starfarer.ui.impl.o0OO: a modal dialog that listens to its own buttons.
package com.fs.starfarer.ui.impl;

import com.fs.starfarer.ui.U;
import com.fs.starfarer.ui.interfacenew;
import com.fs.starfarer.ui.oo0O;

public class o0OO extends oo0O implements U {
    public o0OO(interfacenew screen, oo0O.o callback) {
        super(screen, callback);
    }

    /** Buttons the dialog does not know itself do nothing. */
    public void actionPerformed(Object source, Object data) {
    }
}
