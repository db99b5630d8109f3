// Stand-in for the game's campaign message area (the type of CampaignUIAPI.getMessageDisplay()).
package com.fs.starfarer.api.ui;

import java.awt.Color;

public interface MessageDisplayAPI {
    void addMessage(String text);
    void addMessage(String text, Color color);
}
