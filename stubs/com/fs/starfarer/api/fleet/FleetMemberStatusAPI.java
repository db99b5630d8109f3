// Stand-in for the game's com.fs.starfarer.api.fleet.FleetMemberStatusAPI: a ship's hull state after battles.
package com.fs.starfarer.api.fleet;

public interface FleetMemberStatusAPI {
    float getHullFraction();
    void setHullFraction(float fraction);
    float getHullDamageTaken();
    void setHullDamageTaken(float fraction);
}
