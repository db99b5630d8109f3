// Stand-in for the game's com.fs.starfarer.coreui.super: only the members the mod uses.
package com.fs.starfarer.coreui;

public class Super {
}
