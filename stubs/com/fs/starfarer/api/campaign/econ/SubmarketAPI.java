// Stand-in for the game's com.fs.starfarer.api.campaign.econ.SubmarketAPI: only the members the mod uses.
package com.fs.starfarer.api.campaign.econ;

import com.fs.starfarer.api.campaign.CargoAPI;

public interface SubmarketAPI {
    CargoAPI getCargoNullOk();
}
