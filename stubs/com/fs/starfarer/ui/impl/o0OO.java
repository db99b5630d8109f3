// Stand-in for the game's com.fs.starfarer.ui.impl.o0OO: only the members the mod uses.
package com.fs.starfarer.ui.impl;

public class o0OO {
}
