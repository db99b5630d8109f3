// Stand-in for the game's com.fs.starfarer.api.EveryFrameScript: only the members the mod uses.
package com.fs.starfarer.api;

public interface EveryFrameScript {
    boolean isDone();
    boolean runWhilePaused();
    void advance(float amount);
}
