// Stand-in for the game's listener manager: keeps the registered listeners in memory.
package com.fs.starfarer.api.campaign.listeners;

public class ListenerManagerImpl implements ListenerManagerAPI {
}
