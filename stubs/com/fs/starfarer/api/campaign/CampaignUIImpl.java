// Stand-in for the game's campaign UI object (the runtime CampaignUIAPI): holds the core UI panel in its field `core`.
package com.fs.starfarer.api.campaign;

public class CampaignUIImpl implements CampaignUIAPI {
}
