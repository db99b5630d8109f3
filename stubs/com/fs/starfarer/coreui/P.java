// Stand-in for the game's com.fs.starfarer.coreui.P: only the members the mod uses.
package com.fs.starfarer.coreui;

public class P {
}
