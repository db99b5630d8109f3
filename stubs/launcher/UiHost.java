// Stand-in for the game's UI loop, as the launcher drives it: opens the core UI's dialogs, prints the tree, clicks.
package launcher;

import com.fs.starfarer.api.campaign.CampaignUIImpl;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.coreui.B;
import com.fs.starfarer.coreui.CaptainPickerDialog;

class UiHost {
    static void captains(FleetMemberAPI target) { CaptainPickerDialog.open(target); }
    static void levelUpPopup(OfficerDataAPI od) { B.open(od); }
    static void print() { System.out.print(CampaignUIImpl.dumpUI()); }
    static void click(String prefix) {
        String text = CampaignUIImpl.click(prefix);
        System.out.println(text == null ? "no button: " + prefix : "clicked: " + text);
    }
}
