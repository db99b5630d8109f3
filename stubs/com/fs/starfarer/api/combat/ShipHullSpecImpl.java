// Stand-in for the game's hull spec: an id and a display name.
package com.fs.starfarer.api.combat;

public class ShipHullSpecImpl implements ShipHullSpecAPI {
    private final String hullId;
    private final String hullName;

    public ShipHullSpecImpl(String hullId, String hullName) {
        this.hullId = hullId;
        this.hullName = hullName;
    }

    public String getHullId() { return hullId; }
    public String getHullName() { return hullName; }
}
