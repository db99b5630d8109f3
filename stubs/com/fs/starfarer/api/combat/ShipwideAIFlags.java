// Stand-in for the game's com.fs.starfarer.api.combat.ShipwideAIFlags: only the members the mod uses.
package com.fs.starfarer.api.combat;

import java.util.HashMap;
import java.util.Map;

public class ShipwideAIFlags {

    public enum AIFlags {
        /** Set on a drone; the custom value is the ShipAPI that launched it. */
        DRONE_MOTHERSHIP
    }

    private final Map<AIFlags, Object> flags = new HashMap<AIFlags, Object>();

    public boolean hasFlag(AIFlags flag) {
        return flags.containsKey(flag);
    }

    public Object getCustom(AIFlags flag) {
        return flags.get(flag);
    }

    public void setFlag(AIFlags flag, Object custom) {
        flags.put(flag, custom);
    }
}
