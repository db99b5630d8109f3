// Stand-in for the game's com.fs.starfarer.ui.Q: the static button factory.
package com.fs.starfarer.ui;

import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.CutStyle;

import java.awt.Color;

public class Q {
    public static n o00000(String text, String font, Color bg, Color fg, Alignment align, CutStyle cut, U listener) {
        n b = new n(text, false, listener);
        b.getPosition().setSize(150f, 25f);
        return b;
    }

    /** Toggle button: each click flips its checked state. */
    public static n o00000(String text, Color active, Color inactive, Color outline, U listener) {
        n b = new n(text, true, listener);
        b.getPosition().setSize(150f, 25f);
        return b;
    }

    /** Gives a button the confirm style (Enter as shortcut); nothing to do without rendering or keys. */
    public static void o00000(n button) {
    }
}
