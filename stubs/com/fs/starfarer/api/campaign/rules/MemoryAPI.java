// Stand-in for the game's com.fs.starfarer.api.campaign.rules.MemoryAPI: only the members the mod uses.
package com.fs.starfarer.api.campaign.rules;

import java.util.Collection;

public interface MemoryAPI {
    void set(String key, Object value);
    void unset(String key);
    boolean contains(String key);
    Object get(String key);
    boolean getBoolean(String key);
    int getInt(String key);
    String getString(String key);
    Collection<String> getKeys();
}
