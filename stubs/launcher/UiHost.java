// Stand-in for the game's UI loop, as the launcher drives it: opens the core UI's dialogs, prints the tree, clicks.
package launcher;

import com.fs.starfarer.api.campaign.CampaignUIImpl;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.coreui.B;
import com.fs.starfarer.coreui.CaptainPickerDialog;

class UiHost {
    /** One picker at a time, as in the game: an open one closes before the next opens. */
    static void captains(FleetMemberAPI target) {
        for (UIComponentAPI k : CampaignUIImpl.coreUI().getChildrenCopy()) {
            if (k instanceof CaptainPickerDialog) ((CaptainPickerDialog) k).dismiss(1);
        }
        CaptainPickerDialog.open(target);
    }
    static void levelUpPopup(OfficerDataAPI od) { B.open(od); }
    static void print() { System.out.print(CampaignUIImpl.dumpUI()); }
    static void click(String prefix) {
        String text = CampaignUIImpl.click(prefix);
        String off = text == null ? CampaignUIImpl.disabled(prefix) : null;
        System.out.println(text != null ? "clicked: " + text : off != null ? "disabled: " + off : "no button: " + prefix);
    }
}
