// Stand-in for the game's com.fs.starfarer.api.fleet.RepairTrackerAPI: combat readiness and its history.
package com.fs.starfarer.api.fleet;

public interface RepairTrackerAPI {
    float getCR();
    void applyCREvent(float delta, String description);
}
