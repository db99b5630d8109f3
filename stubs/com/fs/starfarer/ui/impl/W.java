// Stand-in for the game's com.fs.starfarer.ui.impl.W: only the members the mod uses.
package com.fs.starfarer.ui.impl;

public class W {
}
