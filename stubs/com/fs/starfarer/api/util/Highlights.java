// Stand-in for the game's com.fs.starfarer.api.util.Highlights: only the members the mod uses (a type name in TextPanelAPI).
package com.fs.starfarer.api.util;

public class Highlights {
}
