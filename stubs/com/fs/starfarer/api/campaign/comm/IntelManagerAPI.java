// Stand-in for the game's com.fs.starfarer.api.campaign.comm.IntelManagerAPI: only the members the mod uses.
package com.fs.starfarer.api.campaign.comm;

import java.util.List;

public interface IntelManagerAPI {
    List<IntelInfoPlugin> getIntel();
}
