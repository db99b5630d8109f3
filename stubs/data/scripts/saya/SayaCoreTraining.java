// Stand-in for an optional third-party mod's data.scripts.saya.SayaCoreTraining: only the members the mod uses.
package data.scripts.saya;

import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SayaCoreTraining {
    /** Person id to the elite skills it had when last captured. */
    public static final Map<String, List<String>> CAPTURED = new HashMap<String, List<String>>();

    /** Records the core's current elite skills. */
    public static void capture(PersonAPI person) {
        List<String> elite = new ArrayList<String>();
        for (MutableCharacterStatsAPI.SkillLevelAPI s : person.getStats().getSkillsCopy()) {
            if (s.getLevel() >= 2f && s.getSkill() != null) elite.add(s.getSkill().getId());
        }
        CAPTURED.put(person.getId(), elite);
    }
}
