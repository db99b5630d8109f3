// Stand-in for the game's dynamic character stats: named bonuses, each a set of flat modifiers by source.
package com.fs.starfarer.api.characters;

import java.util.HashMap;
import java.util.Map;

public class DynamicStats {
    public static class StatBonus {
        private final Map<String, Float> flat = new HashMap<String, Float>();

        public float getFlatBonus() {
            float sum = 0f;
            for (float v : flat.values()) sum += v;
            return sum;
        }

        public float computeEffective(float base) { return base + getFlatBonus(); }
    }

    private final Map<String, StatBonus> mods = new HashMap<String, StatBonus>();

    public StatBonus getMod(String id) {
        StatBonus b = mods.get(id);
        if (b == null) mods.put(id, b = new StatBonus());
        return b;
    }
}
