// Stand-in for the game's com.fs.starfarer.api.campaign.CargoAPI: only the members the mod uses.
package com.fs.starfarer.api.campaign;

public interface CargoAPI {
    void addCommodity(String id, float quantity);
    float getCommodityQuantity(String id);
    FleetDataAPI getMothballedShips();
}
