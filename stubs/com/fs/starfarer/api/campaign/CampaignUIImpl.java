// Stand-in for the game's campaign UI object (the runtime CampaignUIAPI): holds the core UI panel in its field `core`; prints campaign messages.
package com.fs.starfarer.api.campaign;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ui.MessageDisplayAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.coreui.B;
import com.fs.starfarer.coreui.CaptainPickerDialog;
import com.fs.starfarer.coreui.OfficerRow;
import com.fs.starfarer.coreui.P;
import com.fs.starfarer.ui.d;
import com.fs.starfarer.ui.interfacenew;
import com.fs.starfarer.ui.n;
import com.fs.starfarer.ui.oo0O;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CampaignUIImpl implements CampaignUIAPI, MessageDisplayAPI {
    private final interfacenew core = new interfacenew();
    private InteractionDialogAPI currentDialog;

    public CampaignUIImpl() {
        core.getPosition().setSize(1920f, 1080f);
    }

    public interfacenew getCore() { return core; }
    public InteractionDialogAPI getCurrentInteractionDialog() { return currentDialog; }
    public void setCurrentInteractionDialog(InteractionDialogAPI dialog) { currentDialog = dialog; }
    public MessageDisplayAPI getMessageDisplay() { return this; }
    /**
     * Messages only go to standard output here, where the game shows them in the campaign's
     * message display.
     */
    public void addMessage(String text) { System.out.println(text); }
    /**
     * The color is ignored in this stub, unlike the game, which draws the message in that color.
     */
    public void addMessage(String text, Color color) { System.out.println(text); }

    /** The panel the game's and the mod's dialogs sit on: the open interaction dialog's, else the campaign's. */
    public static interfacenew coreUI() {
        CampaignUIImpl ui = (CampaignUIImpl) Global.getSector().getCampaignUI();
        InteractionDialogAPI dialog = ui.getCurrentInteractionDialog();
        return dialog != null && dialog.getCoreUI() instanceof interfacenew ? (interfacenew) dialog.getCoreUI() : ui.core;
    }

    /** The visible UI, topmost dialog first: one header per dialog and officer row, labels one per line, buttons as [text] on a line. */
    public static String dumpUI() {
        StringBuilder out = new StringBuilder();
        List<UIComponentAPI> top = coreUI().getChildrenCopy();
        for (int i = top.size() - 1; i >= 0; i--) {
            if (top.get(i).getOpacity() > 0f) dumpGroup(top.get(i), 0, out);
        }
        return out.toString();
    }

    private static void dumpGroup(UIComponentAPI group, int depth, StringBuilder out) {
        String pad = "                ".substring(0, Math.min(16, 2 * depth));
        out.append(pad).append(group instanceof CaptainPickerDialog ? "captain picker" : group instanceof B ? "level-up popup"
                : group instanceof OfficerRow ? "row" : group instanceof oo0O ? "dialog" : "panel").append('\n');
        List<String> leaves = new ArrayList<String>();
        List<UIComponentAPI> subgroups = new ArrayList<UIComponentAPI>();
        collect(group, leaves, subgroups);
        String buttons = "";
        for (String s : leaves) {
            if (s.startsWith("[")) { buttons += (buttons.isEmpty() ? "" : "  ") + s; continue; }
            if (!buttons.isEmpty()) { out.append(pad).append("  ").append(buttons).append('\n'); buttons = ""; }
            out.append(pad).append("  ").append(s).append('\n');
        }
        if (!buttons.isEmpty()) out.append(pad).append("  ").append(buttons).append('\n');
        for (UIComponentAPI g : subgroups) dumpGroup(g, depth + 1, out);
    }

    private static void collect(UIComponentAPI panel, List<String> leaves, List<UIComponentAPI> subgroups) {
        for (UIComponentAPI k : ((interfacenew) panel).getChildrenCopy()) {
            if (k.getOpacity() <= 0f) continue;
            if (k instanceof P) {
                P card = (P) k;
                leaves.add("[" + ((n) card.getChildrenNonCopy().get(0)).getText() + "]" + (card.getPanel().getBonus() == 1 ? " (on) " : " ") + card.getDesc().getText());
            } else if (k instanceof oo0O || k instanceof OfficerRow) {
                subgroups.add(k);
            } else if (k instanceof n) {
                n b = (n) k;
                if (b.getText() != null && !b.getText().trim().isEmpty())
                    leaves.add("[" + b.getText() + "]" + (b.isEnabled() && b.isClickable() ? "" : " (disabled)") + (b.isChecked() ? " (on)" : ""));
            } else if (k instanceof d) {
                String t = ((d) k).getText();
                if (t != null && !t.trim().isEmpty()) leaves.add(t.replace('\n', ' '));
            } else if (k instanceof interfacenew) {
                collect(k, leaves, subgroups);
            }
        }
    }

    /** The visible dialogs of the core UI, topmost first. */
    private static List<UIComponentAPI> dialogsTopFirst() {
        List<UIComponentAPI> top = coreUI().getChildrenCopy();
        Collections.reverse(top);
        return top;
    }

    /** Clicks the first visible, enabled button whose text starts with the prefix, topmost dialog first; returns its text, or null. */
    public static String click(String prefix) {
        n b = null;
        for (UIComponentAPI top : dialogsTopFirst()) if (b == null) b = find(top, prefix, true);
        if (b == null) return null;
        String text = b.getText();
        b.click();
        return text;
    }

    /** The first visible disabled button whose text starts with the prefix, with the tooltip a hover would show; or null. */
    public static String disabled(String prefix) {
        n b = null;
        for (UIComponentAPI top : dialogsTopFirst()) if (b == null) b = find(top, prefix, false);
        if (b != null) {
            String tip = "";
            if (b.getTooltip() instanceof interfacenew) {
                for (UIComponentAPI k : ((interfacenew) b.getTooltip()).getChildrenCopy()) {
                    if (k instanceof d) tip += (tip.isEmpty() ? "" : " ") + ((d) k).getText();
                }
            }
            return b.getText() + (tip.isEmpty() ? "" : " (" + tip + ")");
        }
        return null;
    }

    private static n find(UIComponentAPI k, String prefix, boolean enabled) {
        if (k.getOpacity() <= 0f) return null;
        if (k instanceof n) {
            n b = (n) k;
            return (b.isEnabled() && b.isClickable()) == enabled && b.getText() != null && b.getText().startsWith(prefix) ? b : null;
        }
        if (!(k instanceof interfacenew)) return null;
        for (UIComponentAPI kid : ((interfacenew) k).getChildrenCopy()) {
            n b = find(kid, prefix, enabled);
            if (b != null) return b;
        }
        return null;
    }
}
