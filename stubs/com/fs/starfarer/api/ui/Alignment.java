// Stand-in for the game's com.fs.starfarer.api.ui.Alignment: only the members the mod uses.
package com.fs.starfarer.api.ui;

public enum Alignment {
    MID, LMID
}
