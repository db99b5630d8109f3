// Stand-in for the game's personality spec: id, display name and description; defaults() is the game's five.
package com.fs.starfarer.rpg;

import com.fs.starfarer.api.characters.PersonalityAPI;

import java.util.ArrayList;
import java.util.List;

public class Personality implements PersonalityAPI {
    private final String id, displayName, description;

    public Personality(String id, String displayName, String description) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
    }

    public static List<Personality> defaults() {
        List<Personality> l = new ArrayList<Personality>();
        l.add(new Personality("timid", "Timid", "Avoids combat and retreats early."));
        l.add(new Personality("cautious", "Cautious", "Keeps to long range and backs off when in danger."));
        l.add(new Personality("steady", "Steady", "Fights at the range its weapons suit."));
        l.add(new Personality("aggressive", "Aggressive", "Closes in and presses the attack."));
        l.add(new Personality("reckless", "Reckless", "Charges in and never backs off."));
        return l;
    }

    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    public String getDescription() { return description; }
}
