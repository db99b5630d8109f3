// Stand-in for the game's com.fs.starfarer.api.BaseModPlugin: only the members the mod uses.
package com.fs.starfarer.api;

public class BaseModPlugin {
    public void onApplicationLoad() throws Exception {}
    public void onGameLoad(boolean newGame) {}
    public void beforeGameSave() {}
}
