// Stand-in for the game's com.fs.starfarer.ui.oo0O: only the members the mod uses.
package com.fs.starfarer.ui;

public class oo0O {
}
