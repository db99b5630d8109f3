// Stand-in for the game's cargo: commodity quantities and the ships kept in it (mothballed).
package com.fs.starfarer.campaign.fleet;

import com.fs.starfarer.api.campaign.CargoAPI;
import com.fs.starfarer.api.campaign.FleetDataAPI;

import java.util.LinkedHashMap;
import java.util.Map;

public class Cargo implements CargoAPI {
    private final Map<String, Float> commodities = new LinkedHashMap<String, Float>();
    private final FleetData mothballed = new FleetData(null);

    public void addCommodity(String id, float quantity) { commodities.put(id, getCommodityQuantity(id) + quantity); }

    public float getCommodityQuantity(String id) {
        Float q = commodities.get(id);
        return q == null ? 0f : q;
    }

    public FleetDataAPI getMothballedShips() { return mothballed; }

    /** Commodity id to quantity, in the order first added. */
    public Map<String, Float> getCommodities() { return java.util.Collections.unmodifiableMap(commodities); }
}
