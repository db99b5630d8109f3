// Stand-in for the game's com.fs.starfarer.coreui.v: only the members the mod uses.
package com.fs.starfarer.coreui;

public class v {
}
