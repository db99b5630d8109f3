// Stand-in for the game's com.fs.starfarer.ui.U: the button click listener.
package com.fs.starfarer.ui;

public interface U {
    void actionPerformed(Object source, Object data);
}
