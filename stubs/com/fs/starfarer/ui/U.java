// Stand-in for the game's com.fs.starfarer.ui.U: only the members the mod uses.
package com.fs.starfarer.ui;

public interface U {
}
