// Stand-in for the game's com.fs.starfarer.api.util.Misc: only the members the mod uses.
package com.fs.starfarer.api.util;

public class Misc {
}
