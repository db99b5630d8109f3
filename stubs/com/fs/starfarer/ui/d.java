// Stand-in for the game's com.fs.starfarer.ui.d: only the members the mod uses.
package com.fs.starfarer.ui;

public class d {
}
