// Stand-in for the game's memory object: a map of "$key" values; getters give false/0/null for absent keys.
package com.fs.starfarer.api.campaign.rules;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class Memory implements MemoryAPI {
    private final Map<String, Object> data = new LinkedHashMap<String, Object>();

    private static String key(String k) { return k.startsWith("$") ? k : "$" + k; }

    public void set(String key, Object value) { data.put(key(key), value); }
    public void unset(String key) { data.remove(key(key)); }
    public boolean contains(String key) { return data.containsKey(key(key)); }
    public Object get(String key) { return data.get(key(key)); }

    public boolean getBoolean(String key) {
        Object v = get(key);
        return v instanceof Boolean ? (Boolean) v : v instanceof String && Boolean.parseBoolean((String) v);
    }

    public float getFloat(String key) {
        Object v = get(key);
        if (v instanceof Number) return ((Number) v).floatValue();
        try { return v == null ? 0f : Float.parseFloat(v.toString()); } catch (NumberFormatException e) { return 0f; }
    }

    public int getInt(String key) { return (int) getFloat(key); }
    public String getString(String key) { Object v = get(key); return v == null ? null : v.toString(); }
    public Collection<String> getKeys() { return new ArrayList<String>(data.keySet()); }
}
