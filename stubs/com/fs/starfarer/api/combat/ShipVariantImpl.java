// Stand-in for the game's ship variant: the set of hull mods a ship carries.
package com.fs.starfarer.api.combat;

import java.util.LinkedHashSet;
import java.util.Set;

public class ShipVariantImpl implements ShipVariantAPI {
    private final Set<String> hullMods = new LinkedHashSet<String>();

    public boolean hasHullMod(String id) { return hullMods.contains(id); }
    public void addMod(String id) { hullMods.add(id); }
}
