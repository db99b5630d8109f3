/*
 * Shows a modal dialog that turns an officer's shareable personal points into global points in one
 * of three ways. The free way converts SHARE_FRACTION of the points. The paid ways cost 2 or 3
 * story points and convert FULL_CONVERT_FRACTION of the points, or 1.5 times that. open checks the
 * target, builds a description delegate, shows it through PoHostDialogs and then places three
 * option buttons on the host's inner panel. A first click on a button arms it, and a second click
 * within five seconds runs executeConvert, which rereads the officer data, charges story points,
 * moves the points and closes the dialog. All state is static, so only one dialog can exist at a
 * time.
 */
package org.privinix.progressiveofficer.ui;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BaseStoryPointActionDelegate;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.ui.ButtonAPI;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;
import com.fs.starfarer.api.util.Misc;

import org.privinix.progressiveofficer.PoAICoreManager;
import org.privinix.progressiveofficer.PoCapManager;
import org.privinix.progressiveofficer.PoConstants;
import org.privinix.progressiveofficer.PoEconomy;
import org.privinix.progressiveofficer.PoOfficerData;
import org.privinix.progressiveofficer.PoPersist;

public final class PoShareDialog {

    /**
     * Option labels by index: 0 is free, 1 costs 2 story points and 2 costs 3. btns, armed,
     * armDeadline and spCost use the same index.
     */
    private static final String[] OPTIONS = {"免费转化", "全额转化", "超额转化"};
    private static final String ARMED_TEXT = "确认转化";
    /**
     * Time in milliseconds between the arming click and the confirming click.
     */
    private static final long ARM_MS = 5000L;

    private static PersonAPI person;
    private static Runnable onDone;
    private static final ButtonAPI[] btns = new ButtonAPI[3];
    private static final boolean[] armed = new boolean[3];
    private static final long[] armDeadline = new long[3];
    /**
     * Handle returned by PoHostDialogs.show; it is non-null exactly while a dialog is open, which
     * is what isOpen reports.
     */
    private static Object host;
    /**
     * Incremented on every open and close, so a dismissal callback from an earlier dialog can tell
     * that it is stale.
     */
    private static int hostGeneration;

    private PoShareDialog() {
    }

    public static boolean isOpen() {
        return host != null;
    }

    public static void open(PersonAPI p, Runnable done) {
        // Dismisses any previous dialog and clears its shared static state before anything new is
        // stored.
        close();
        if (p == null || !PoEconomy.isValidTarget(p)) {
            return;
        }
        if (PoAICoreManager.isPureAICore(p)) {
            return;
        }
        UIPanelAPI core = PoReflect.getCoreUI();
        if (core == null) {
            return;
        }
        person = p;
        onDone = done;
        for (int i = 0; i < btns.length; i++) {
            btns[i] = null;
            armed[i] = false;
        }

        final PoOfficerData data = PoPersist.getOfficerData(p.getId());
        // A missing, non-finite or negative value becomes 0, so the extra note in the description
        // appears only for a positive, finite amount.
        final double benched = data != null && Double.isFinite(data.sayaRestrictedPoints)
                ? Math.max(0.0d, data.sayaRestrictedPoints) : 0d;
        // pts and sp are snapshots taken when the dialog opens and drive the description and
        // button enabling. executeConvert reads the data again at click time.
        final double pts = PoPersist.shareablePersonalPoints(data);
        final long sp = playerStoryPoints();

        BaseStoryPointActionDelegate delegate = new BaseStoryPointActionDelegate() {
            public String getTitle() {
                return "转化为全局专精点 - " + PoShareDialog.person.getRank() + " "
                        + PoShareDialog.person.getNameString();
            }

            // The host dialog asks for no story points; the paid options are charged in
            // executeConvert instead.
            public int getRequiredStoryPoints() {
                return 0;
            }

            public boolean withSPInfo() {
                return false;
            }

            public String getConfirmSoundId() {
                return "ui_char_spent_story_point_leadership";
            }

            public TextPanelAPI getTextPanel() {
                return PoHostDialogs.DUMMY_PANEL;
            }

            public String getLogText() {
                return null;
            }

            public void createDescription(TooltipMakerAPI description) {
                description.addPara("可转化个人专精点：" + PoEconomy.fmtPoints(pts), 0f);
                if (benched > 0) {
                    description.addPara("其中 " + PoEconomy.fmtPoints(benched)
                            + " 为沙耶入队赠点（仅限本人培养，不参与转化）。", 4f);
                }
                // Each line shows the rounded percent and the computed amount. For example, if
                // SHARE_FRACTION were 0.25 and pts were 40, this line would read 25% and about 10
                // points.
                description.addPara(OPTIONS[0]
                        + "：免费将 %s 个人专精点转为全局专精点（约 "
                        + PoEconomy.fmtGain(freeAmount(pts)) + " 点），其余清空",
                        8f, Misc.getHighlightColor(), freePercent());
                description.addPara(OPTIONS[1]
                        + "：花费 " + PoConstants.FULL_SP_COST
                        + " 故事点，将 %s 个人专精点转为全局专精点（约 "
                        + PoEconomy.fmtGain(fullAmount(pts)) + " 点）",
                        4f, Misc.getHighlightColor(), fullPercent());
                description.addPara(OPTIONS[2]
                        + "：花费 " + PoConstants.OVER_SP_COST
                        + " 故事点，将 %s 个人专精点转为全局专精点（约 "
                        + PoEconomy.fmtGain(overAmount(pts)) + " 点）",
                        4f, Misc.getHighlightColor(), overPercent());
                // 留出空行，为底部的三个转化按钮腾出位置
                description.addPara(" ", 10f);
                description.addPara(" ", 3f);
                description.addPara(" ", 3f);
                description.addPara(" ", 3f);
                description.addPara(" ", 3f);
                description.addPara(" ", 3f);
            }

            // The vanilla confirm button only closes the dialog and is relabeled below;
            // conversions happen through the custom buttons.
            public void confirm() {
                PoShareDialog.close();
            }
        };

        // The callback captures gen, and it acts only if no later open or close has advanced
        // hostGeneration.
        final int gen = ++hostGeneration;
        host = PoHostDialogs.show(PoHostDialogs.VANILLA_WIDTH, delegate, core, new Runnable() {
            public void run() {
                // A stale callback returns here so that it cannot null out the host or clear the
                // state of a newer dialog.
                if (gen != hostGeneration) {
                    return;
                }
                host = null;
                clearState();
            }
        });
        // When show returns null, nothing was displayed, so the person and callback stored above
        // are dropped.
        if (host == null) {
            clearState();
            return;
        }

        // 原版"确认"按钮仅用于关闭对话框，改为显示"关闭"
        Object confirm = PoHostDialogs.vanillaButton(host, "确认");
        if (confirm != null) {
            PoReflect.invokeMethod(confirm, "setText", "关闭");
        }
        // The inner panel is fetched by reflection. If it is not a UIPanelAPI, no option buttons
        // are added and the dialog shows only the description.
        Object inner = PoReflect.invokeMethod(host, "getInnerPanel");
        if (inner instanceof UIPanelAPI) {
            UIPanelAPI panel = (UIPanelAPI) inner;
            for (int i = 0; i < OPTIONS.length; i++) {
                final int idx = i;
                // The free option uses the row button style and the paid options use the green
                // style; all three are 240 by 25.
                ButtonAPI btn = (i == 0)
                        ? PoButtonKit.makeRowButton(OPTIONS[i], new PoButtonKit.Click() {
                            public void onClick(Object s, Object e) {
                                onOptionClick(idx);
                            }
                        }, 240f, 25f)
                        : PoButtonKit.makeButton(OPTIONS[i], new PoButtonKit.Click() {
                            public void onClick(Object s, Object e) {
                                onOptionClick(idx);
                            }
                        }, PoButtonKit.storyBase(), PoButtonKit.storyBg(), 240f, 25f);
                if (btn != null) {
                    btns[i] = btn;
                    // Checks run in order: no points disables all three buttons, a zero free
                    // amount disables only the free one, and too few story points in the snapshot
                    // disables a paid one. Otherwise the button gets the normal hover text.
                    if (!Double.isFinite(pts) || pts <= 0.0d) {
                        btn.setEnabled(false);
                        PoHostDialogs.hover(btn, "该军官暂无可转化的个人专精点。");
                    } else if (i == 0 && (!Double.isFinite(freeAmount(pts)) || freeAmount(pts) <= 0.0d)) {
                        btn.setEnabled(false);
                        PoHostDialogs.hover(btn, "可转化量为 0。");
                    } else if (i >= 1 && sp < spCost(i)) {
                        btn.setEnabled(false);
                        PoHostDialogs.hover(btn, "故事点不足（需要 " + spCost(i) + " 故事点）。");
                    } else {
                        PoHostDialogs.hover(btn, hoverText(i, pts));
                    }
                }
            }
            // 免费转化在左上，全额转化紧贴其右侧，超额转化在免费转化下方
            if (btns[0] != null) {
                addBottomLeft(panel, btns[0], 10f, 80f);
            }
            // The second button is placed only when the first exists, because its position is
            // relative to the first.
            if (btns[1] != null && btns[0] != null) {
                addRightOf(panel, btns[1], btns[0], 10f);
            }
            if (btns[2] != null) {
                addBottomLeft(panel, btns[2], 10f, 45f);
            }
        }
    }

    /**
     * Disabled or missing buttons and a cleared dialog ignore clicks, so a button that was
     * disabled at open can never convert.
     */
    private static void onOptionClick(int idx) {
        ButtonAPI b = btns[idx];
        if (b == null || !b.isEnabled()) {
            return;
        }
        if (person == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // The first click only arms the button and changes its label; no points move yet.
        if (!armed[idx]) {
            armed[idx] = true;
            armDeadline[idx] = now + ARM_MS;
            PoReflect.invokeMethod(b, "setText", ARMED_TEXT);
            return;
        }
        // Example: a button armed at t=1000 has a deadline of 6000. A click at 5000 converts,
        // while a click at 6001 disarms it and restores the label, so two new clicks are then
        // needed.
        if (now > armDeadline[idx]) {
            armed[idx] = false;
            PoReflect.invokeMethod(b, "setText", OPTIONS[idx]);
            return;
        }
        // The arm flag is cleared before conversion, so any outcome needs a fresh arming click.
        armed[idx] = false;
        executeConvert(idx);
    }

    private static void executeConvert(int idx) {
        MutableCharacterStatsAPI stats = Global.getSector().getPlayerPerson() == null
                ? null : Global.getSector().getPlayerPerson().getStats();
        // person is non-null here because onOptionClick checked it. The data is reread so the
        // amounts reflect the current state, not the snapshot from open.
        PoOfficerData data = PoPersist.getOfficerData(person.getId());
        double pts = PoPersist.shareablePersonalPoints(data);
        if (data == null || !Double.isFinite(pts) || pts <= 0.0d) {
            PoHostDialogs.message(PoCapManager.ActionResult.fail("该军官暂无可转化的个人专精点"));
            return;
        }
        String msg;
        if (idx == 0) {
            double gain = freeAmount(pts);
            if (!Double.isFinite(gain) || gain <= 0.0d) {
                PoHostDialogs.message(PoCapManager.ActionResult.fail("可转化量为 0"));
                return;
            }
            // Only the shareable part is taken off the stored points, clamped at 0. With 12 stored
            // points and pts 8, 4 remain; if pts were larger than the stored points, the result
            // would be 0.
            double remaining = data.points - pts;
            data.points = Double.isFinite(remaining) && remaining > 0.0d ? remaining : 0.0d;
            PoPersist.addGlobalPoints(gain);
            msg = "已将 " + PoEconomy.fmtGain(gain) + " 专精点转为全局专精点";
        } else {
            long cost = spCost(idx);
            // Story points are checked again at this point because the snapshot from open may be
            // out of date.
            if (stats == null || stats.getStoryPoints() < cost) {
                PoHostDialogs.message(PoCapManager.ActionResult.fail("故事点不足（需要 " + cost + " 故事点）"));
                return;
            }
            double gain;
            if (idx == 1) {
                gain = fullAmount(pts);
            } else {
                gain = overAmount(pts);
            }
            if (!Double.isFinite(gain) || gain <= 0.0d) {
                PoHostDialogs.message(PoCapManager.ActionResult.fail("可转化数值异常（非有限数）"));
                return;
            }
            // Story points are deducted only after the gain has been checked, so every failure
            // path above costs nothing.
            stats.addStoryPoints((int) -cost);
            double remaining = data.points - pts;
            data.points = Double.isFinite(remaining) && remaining > 0.0d ? remaining : 0.0d;
            PoPersist.addGlobalPoints(gain);
            msg = "已将 " + PoEconomy.fmtGain(gain) + " 专精点转为全局专精点";
        }
        PoHostDialogs.message(PoCapManager.ActionResult.success(msg));
        // onDone is saved before close, because close sets it to null. It runs after the dialog is
        // gone.
        Runnable done = onDone;
        close();
        if (done != null) {
            done.run();
        }
    }

    private static double freeAmount(double pts) {
        return pts * PoConstants.SHARE_FRACTION;
    }

    private static double fullAmount(double pts) {
        return pts * PoConstants.FULL_CONVERT_FRACTION;
    }

    private static double overAmount(double pts) {
        // The over option is 1.5 times the full option, which matches the 150 used in overPercent.
        return pts * PoConstants.FULL_CONVERT_FRACTION * 1.5d;
    }

    private static String freePercent() {
        return Math.round(PoConstants.SHARE_FRACTION * 100.0d) + "%";
    }

    private static String fullPercent() {
        return Math.round(PoConstants.FULL_CONVERT_FRACTION * 100.0d) + "%";
    }

    private static String overPercent() {
        return Math.round(PoConstants.FULL_CONVERT_FRACTION * 150.0d) + "%";
    }

    private static String destroyedPercent() {
        long pct = Math.round((1.0d - PoConstants.SHARE_FRACTION) * 100.0d);
        if (pct < 0) {
            pct = 0;
        }
        return pct + "%";
    }

    private static long spCost(int idx) {
        // Any index other than 1 costs 3. Callers pass only 1 or 2.
        return idx == 1 ? PoConstants.FULL_SP_COST : PoConstants.OVER_SP_COST;
    }

    private static String hoverText(int idx, double pts) {
        if (idx == 0) {
            return "免费：将 " + freePercent() + " 个人专精点（约 "
                    + PoEconomy.fmtGain(freeAmount(pts)) + " 点）转为全局专精点，其余清空";
        }
        if (idx == 1) {
            return "花费 2 故事点：将 "
                    + fullPercent() + " 个人专精点（约 "
                    + PoEconomy.fmtGain(fullAmount(pts)) + " 点）转为全局专精点";
        }
        return "花费 3 故事点：将 "
                + overPercent() + " 个人专精点（约 "
                + PoEconomy.fmtGain(overAmount(pts)) + " 点）转为全局专精点";
    }

    /**
     * A missing player or any exception counts as 0 story points, which disables both paid
     * buttons.
     */
    private static long playerStoryPoints() {
        try {
            MutableCharacterStatsAPI stats = Global.getSector().getPlayerPerson() == null
                    ? null : Global.getSector().getPlayerPerson().getStats();
            return stats == null ? 0L : stats.getStoryPoints();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * 将按钮加入面板并以左下角为基准定位；addComponent 失败时退回反射调用 add。
     */
    private static void addBottomLeft(UIPanelAPI panel, ButtonAPI btn, float x, float yFromBottom) {
        try {
            PositionAPI pos = panel.addComponent(btn);
            // With a null position, the button has been added but is left unpositioned.
            if (pos == null) {
                return;
            }
            pos.inBL(x, yFromBottom);
        } catch (Throwable t) {
            Object pos = PoReflect.invokeMethod(panel, "add", btn);
            if (pos instanceof PositionAPI) {
                ((PositionAPI) pos).inBL(x, yFromBottom);
            }
        }
    }

    /**
     * 将按钮加入面板并放在锚点按钮的右侧同一行；addComponent 失败时退回反射调用 add。
     */
    private static void addRightOf(UIPanelAPI panel, ButtonAPI btn, ButtonAPI anchor, float pad) {
        try {
            panel.addComponent(btn);
            btn.getPosition().rightOfTop(anchor, pad);
        } catch (Throwable t) {
            Object pos = PoReflect.invokeMethod(panel, "add", btn);
            if (pos instanceof PositionAPI) {
                btn.getPosition().rightOfTop(anchor, pad);
            }
        }
    }

    public static void close() {
        // The generation is bumped before dismissal, so the dismissal callback of this dialog sees
        // a mismatch and returns while close clears the state itself.
        hostGeneration++;
        PoHostDialogs.dismiss(host);
        host = null;
        clearState();
    }

    /**
     * host and armDeadline are left alone here. Deadlines are read only while armed is true, and
     * both are always set together.
     */
    private static void clearState() {
        for (int i = 0; i < btns.length; i++) {
            btns[i] = null;
            armed[i] = false;
        }
        person = null;
        onDone = null;
    }
}
