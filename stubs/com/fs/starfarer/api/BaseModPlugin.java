// Stand-in for the game's com.fs.starfarer.api.BaseModPlugin: only the members the mod uses.
package com.fs.starfarer.api;

public class BaseModPlugin {
}
