// Stand-in for the game's com.fs.starfarer.api.campaign.listeners.ListenerManagerAPI: only the members the mod uses.
package com.fs.starfarer.api.campaign.listeners;

public interface ListenerManagerAPI {
}
