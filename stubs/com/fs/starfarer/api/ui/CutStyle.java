// Stand-in for the game's com.fs.starfarer.api.ui.CutStyle: only the members the mod uses.
package com.fs.starfarer.api.ui;

public enum CutStyle {
    ALL, TL_BR
}
