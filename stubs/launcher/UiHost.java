// Stand-in for the game's UI loop, as the launcher drives it: opens the core UI's dialogs, prints the tree, clicks.
package launcher;

import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;

class UiHost {
    static void captains(FleetMemberAPI target) { }
    static void levelUpPopup(OfficerDataAPI od) { }
    static void print() { }
    static void click(String prefix) { }
}
