// Stand-in for the game's com.fs.starfarer.api.SoundPlayerAPI: only the members the mod uses; nothing is heard here.
package com.fs.starfarer.api;

import java.util.ArrayList;
import java.util.List;

public interface SoundPlayerAPI {
    void playUISound(String id, float pitch, float volume);

    /** Keeps the ids of the UI sounds played, in order. */
    class Recorder implements SoundPlayerAPI {
        public final List<String> played = new ArrayList<String>();
        public void playUISound(String id, float pitch, float volume) { played.add(id); }
    }
}
