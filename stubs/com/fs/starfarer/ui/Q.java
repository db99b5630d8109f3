// Stand-in for the game's com.fs.starfarer.ui.Q: only the members the mod uses.
package com.fs.starfarer.ui;

public class Q {
}
