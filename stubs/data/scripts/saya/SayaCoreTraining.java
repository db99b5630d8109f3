// Stand-in for an optional third-party mod's data.scripts.saya.SayaCoreTraining: only the members the mod uses.
package data.scripts.saya;

import com.fs.starfarer.api.characters.PersonAPI;

public class SayaCoreTraining {
    /** Takes the core's current elite skills into the third-party system; nothing here reads them back. */
    public static void capture(PersonAPI person) {
    }
}
