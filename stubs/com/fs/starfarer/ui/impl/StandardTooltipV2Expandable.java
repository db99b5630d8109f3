// Stand-in for the game's com.fs.starfarer.ui.impl.StandardTooltipV2Expandable: only the members the mod uses.
package com.fs.starfarer.ui.impl;

public class StandardTooltipV2Expandable {
}
