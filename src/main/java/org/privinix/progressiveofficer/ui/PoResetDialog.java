/*
 * Shows a dialog for one officer that lets the player reset four purchase-price curves back to
 * their starting cost, each reset costing 2 story points. open() builds a story-point delegate
 * that only supplies the title and description text, asks PoHostDialogs to show it, then adds four
 * buttons to the host's inner panel in a 2x2 grid. All state is static and shared by every call:
 * the host, the buttons, per-button arm flags and deadlines, the target officer and the completion
 * callback. A reset needs two clicks on the same button within five seconds; executeReset then
 * spends the points, rewrites one field of the officer's saved data, closes the dialog and runs
 * the callback.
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

/**
 * 重置价格对话框，通过宿主对话框承载。
 * 每个按钮需两步确认；重置为初始价格，每项花费 2 故事点。
 */
public final class PoResetDialog {

    /**
     * Index order 0..3 here must match btns, armed, armDeadline and the switches in executeReset,
     * atFloor, curveCost and floorCost; createDescription also strips the first two characters of
     * each label with substring(2).
     */
    private static final String[] CURVES = {
            "重置等级上限价格", "重置精英上限价格", "重置精英化价格", "重置指导价格"
    };
    /** 二次确认两步式的武装窗口（毫秒） */
    private static final long ARM_MS = 5000L;
    private static final String ARMED_TEXT = "确认重置";

    private static Object host;          // 宿主对话框实例
    /**
     * open() takes a new value for each host, and close() bumps it too, so a dismiss callback
     * whose captured value no longer matches knows it belongs to an older host.
     */
    private static int hostGeneration;  // 代次令牌：防旧宿主的onDismiss清空新状态
    private static final ButtonAPI[] btns = new ButtonAPI[4];
    private static final boolean[] armed = new boolean[4];
    /**
     * clearState does not clear this, but a stale deadline is never read, because armed[i] is
     * false until a first click writes a new one.
     */
    private static final long[] armDeadline = new long[4];  // 武装截止时间
    private static PersonAPI person;
    private static Runnable onDone;

    private PoResetDialog() {}

    public static boolean isOpen() {
        return host != null;
    }

    public static void open(final PersonAPI officer, final Runnable onDone) {
        // Tearing down any previous dialog first means the static state only ever belongs to one
        // host; every early return below therefore leaves nothing open.
        close();
        if (!PoConstants.RESET_PRICE_ENABLED) return;
        if (officer == null || !PoEconomy.isValidTarget(officer)) return;
        if (PoAICoreManager.isPureAICore(officer)) return;
        UIPanelAPI coreUi = PoReflect.getCoreUI();
        if (coreUi == null) return;

        person = officer;
        PoResetDialog.onDone = onDone;
        for (int i = 0; i < btns.length; i++) {
            btns[i] = null;
            armed[i] = false;
        }
        // d may be null; atFloor then reports every curve as at floor, so all four buttons end up
        // disabled.
        final PoOfficerData d = PoPersist.getOfficerData(person.getId());
        final MutableCharacterStatsAPI stats = person.getStats();
        final int curElite = stats == null ? 0 : PoEconomy.countEliteSkills(stats);
        // Read once for the initial enabled state only; executeReset checks the balance again at
        // click time.
        final long curPts = playerStoryPoints();
        BaseStoryPointActionDelegate del = new BaseStoryPointActionDelegate() {
            public String getTitle() {
                return "重置价格 - " + person.getRank() + " " + person.getNameString();
            }
            // The delegate itself asks for no story points and confirm() only closes, so points
            // are spent solely per button in executeReset.
            public int getRequiredStoryPoints() { return 0; }
            public boolean withSPInfo() { return false; }
            public String getConfirmSoundId() { return "ui_char_spent_story_point_leadership"; }
            public TextPanelAPI getTextPanel() { return PoHostDialogs.DUMMY_PANEL; }
            public String getLogText() { return null; }
            public void createDescription(TooltipMakerAPI info) {
                info.addPara("将对应项目的花费重置为初始价格，每项消耗 2 故事点。", 0f);
                for (int i = 0; i < CURVES.length; i++) {
                    long cost = curveCost(i, d, curElite);
                    long floor = floorCost(i);
                    info.addPara((CURVES[i].substring(2)) + "：下次 " + cost + "，重置后 " + floor + " 专精点",
                            8f, Misc.getHighlightColor(), String.valueOf(cost));
                }
                // These blank paragraphs give the body enough height for the two button rows
                // placed 80 and 45 pixels above the panel's bottom edge.
                info.addPara(" ", 10f);
                // 预留空行，为底部的重置按钮留出空间
                info.addPara(" ", 3f);
                info.addPara(" ", 3f);
                info.addPara(" ", 3f);
                info.addPara(" ", 3f);
                info.addPara(" ", 3f);
            }
            public void confirm() { close(); }
        };
        // 代次令牌：旧宿主的回调事后不得覆盖新打开的状态
        final int gen = ++hostGeneration;
        host = PoHostDialogs.show(PoHostDialogs.VANILLA_WIDTH, del, coreUi, new Runnable() {
            public void run() {
                // 仅当前代次的宿主才允许清理（旧宿主延迟回调直接忽略）
                if (gen != hostGeneration) return;
                host = null;
                clearState();
            }
        });
        // If showing fails there is no host whose callback could clear the state, so it is cleared
        // here.
        if (host == null) { clearState(); return; }

        // 关闭按钮文案
        Object closeBtn = PoHostDialogs.vanillaButton(host, "确认");
        // The host's own confirm button now only closes the dialog, since confirm() calls close().
        if (closeBtn != null) PoReflect.invokeMethod(closeBtn, "setText", "关闭");

        // 用 ButtonKit 创建4个重置按钮 → 嵌入对话框内容面板
        Object inner = PoReflect.invokeMethod(host, "getInnerPanel");
        // Without a usable inner panel the dialog stays open with only the text and the close
        // button; btns stays all null, so no click can act.
        if (!(inner instanceof UIPanelAPI)) return;
        UIPanelAPI panel = (UIPanelAPI) inner;
        for (int i = 0; i < CURVES.length; i++) {
            final int idx = i;
            ButtonAPI btn = PoButtonKit.makeButton(CURVES[i], new PoButtonKit.Click() {
                public void onClick(Object src, Object sub) { onCurveClick(idx); }
            }, PoButtonKit.storyBase(), PoButtonKit.storyBg(), 240f, 25f);
            if (btn != null) {
                btns[i] = btn;
                // Being at floor takes priority over lacking points when choosing the hover text.
                if (atFloor(i, d, curElite)) {
                    btn.setEnabled(false);
                    PoHostDialogs.hover(btn, "已处于初始价格，无需重置。");
                } else if (curPts < PoConstants.RESET_PRICE_SP_COST) {
                    btn.setEnabled(false);
                    PoHostDialogs.hover(btn, "故事点不足（需要 2 故事点）。");
                } else {
                    PoHostDialogs.hover(btn, "花费 2 故事点，重置为初始价格");
                }
            }
        }
        // 4按钮排成2x2方阵：上行 等级 | 精英上限，下行 精英化 | 指导
        if (btns[0] != null) addBottomLeft(panel, btns[0], 10f, 80f);  // 等级 左列高行
        if (btns[1] != null && btns[0] != null) addRightOf(panel, btns[1], btns[0], 10f);  // 精英上限 右上
        if (btns[2] != null) addBottomLeft(panel, btns[2], 10f, 45f);  // 精英化 左列低行
        if (btns[3] != null && btns[2] != null) addRightOf(panel, btns[3], btns[2], 10f);  // 指导 右下
    }

    private static void onCurveClick(int i) {
        ButtonAPI b = btns[i];
        // Disabled buttons ignore clicks, so a curve already at floor can never be armed.
        if (b == null || !b.isEnabled()) return;
        if (person == null) return;
        // Example: first click at 1000 ms arms with deadline 6000; a second click at 5999 runs the
        // reset, while one at 6001 only disarms and restores the label, so two more clicks are
        // needed.
        long now = System.currentTimeMillis();
        if (!armed[i]) {
            // 首次点击，进入武装状态
            armed[i] = true;
            armDeadline[i] = now + ARM_MS;
            PoReflect.invokeMethod(b, "setText", ARMED_TEXT);
            return;
        }
        // 已武装再次点击，检查是否在窗口内
        if (now > armDeadline[i]) {
            // 超时，重置武装状态，本次点击不执行
            armed[i] = false;
            PoReflect.invokeMethod(b, "setText", CURVES[i]);
            return;
        }
        // 窗口内二次确认，执行重置
        armed[i] = false;
        executeReset(i);
    }

    private static void executeReset(int i) {
        MutableCharacterStatsAPI ps = Global.getSector().getPlayerPerson() == null ? null
                : Global.getSector().getPlayerPerson().getStats();
        // The balance may have changed since open(), so it is checked again before anything is
        // spent.
        if (ps == null || ps.getStoryPoints() < PoConstants.RESET_PRICE_SP_COST) {
            PoHostDialogs.message(PoCapManager.ActionResult.fail("故事点不足（需要 2 故事点）"));
            return;
        }
        PoOfficerData d = PoPersist.getOfficerData(person.getId());
        if (d == null) {
            PoHostDialogs.message(PoCapManager.ActionResult.fail("暂无可重置的价格"));
            return;
        }
        // Points are deducted only after the data record is known to exist, so a failed lookup
        // costs nothing.
        ps.addStoryPoints(-PoConstants.RESET_PRICE_SP_COST);
        String msg;
        switch (i) {
            case 0:  // 等级重置
                // Cases 0 and 1 store the purchase count at reset time as a baseline; atFloor
                // compares against it, so right after a reset the curve counts as at floor until
                // another purchase.
                d.levelPriceReset = d.levelsPurchased;
                msg = "等级上限价格已重置（下次 " + PoEconomy.levelCost(1) + " 专精点）";
                break;
            case 1:  // 精英上限重置
                d.eliteCapPriceReset = d.elitePurchases;
                msg = "精英上限价格已重置（下次 " + PoEconomy.eliteCapCost(1) + " 专精点）";
                break;
            case 2:  // 精英化重置：基准设为当前精英数，下轮从1开始
                // Storing the current elite count makes curveCost compute curElite - base + 1 = 1
                // next time; e.g. with 3 elites and base 1 the next price was eliteCost(3),
                // afterwards eliteCost(1).
                d.elitePriceBase = PoEconomy.countEliteSkills(person.getStats());
                msg = "精英化价格已重置（下次 " + PoEconomy.eliteCost(1) + " 专精点）";
                break;
            default:  // 指导重置
                d.mentorPurchases = 0;
                msg = "指导价格已重置（下次 " + PoEconomy.mentorCost(1) + " 专精点）";
                break;
        }
        PoHostDialogs.message(PoCapManager.ActionResult.success(msg));
        // onDone is copied first because close() clears the field before the callback can run.
        Runnable cb = onDone;
        close();
        if (cb != null) cb.run();
    }

    private static boolean atFloor(int i, PoOfficerData d, int curElite) {
        if (d == null) return true;
        switch (i) {
            case 0: return d.levelPriceReset >= d.levelsPurchased;
            case 1: return d.eliteCapPriceReset >= d.elitePurchases;
            case 2: return d.elitePriceBase >= curElite;
            default: return d.mentorPurchases <= 0;
        }
    }

    private static long curveCost(int i, PoOfficerData d, int curElite) {
        switch (i) {
            case 0: return PoCapManager.nextLevelCapCost(d);
            case 1: return PoCapManager.nextEliteCapCost(d);
            case 2: {
                // 下次购买费用 = eliteCost(curElite - elitePriceBase + 1)，至少为1
                int eliteLevel = Math.max(1, curElite - (d == null ? 0 : d.elitePriceBase) + 1);
                return PoEconomy.eliteCost(eliteLevel);
            }
            default: return PoEconomy.mentorCost(d == null ? 1 : d.mentorPurchases + 1);
        }
    }

    /**
     * The price after a reset, matching the amounts quoted in executeReset's messages.
     */
    private static long floorCost(int i) {
        switch (i) {
            case 0: return PoEconomy.levelCost(1);
            case 1: return PoEconomy.eliteCapCost(1);
            case 2: return PoEconomy.eliteCost(1);
            default: return PoEconomy.mentorCost(1);
        }
    }

    private static long playerStoryPoints() {
        // Any failure counts as zero points, which disables every button that is not already at
        // floor.
        try {
            MutableCharacterStatsAPI ps = Global.getSector().getPlayerPerson() == null ? null
                    : Global.getSector().getPlayerPerson().getStats();
            return ps == null ? 0L : ps.getStoryPoints();
        } catch (Throwable t) {
            return 0L;
        }
    }

    private static void addBottomLeft(UIPanelAPI panel, ButtonAPI btn, float dx, float dy) {
        try {
            PositionAPI pos = panel.addComponent(btn);
            if (pos != null) pos.inBL(dx, dy);
        } catch (Throwable t) {
            // If addComponent throws, the panel's "add" method is tried through reflection and the
            // returned position is anchored the same way.
            Object pos = PoReflect.invokeMethod(panel, "add", btn);
            if (pos instanceof PositionAPI) ((PositionAPI) pos).inBL(dx, dy);
        }
    }

    private static void addRightOf(UIPanelAPI panel, ButtonAPI btn, ButtonAPI anchor, float pad) {
        try {
            panel.addComponent(btn);
            // The anchor must already be in the panel, which is why open() adds the left button of
            // each row first; rightOfTop lines up the top edges with a gap of pad.
            btn.getPosition().rightOfTop(anchor, pad);
        } catch (Throwable t) {
            Object pos = PoReflect.invokeMethod(panel, "add", btn);
            if (pos instanceof PositionAPI) btn.getPosition().rightOfTop(anchor, pad);
        }
    }

    public static void close() {
        hostGeneration++;  // 令旧宿主onDismiss事后失效（必须先自增，再dismiss触发同步onDismiss）
        PoHostDialogs.dismiss(host);
        // The old host's callback returns early because the generation changed, so close() must
        // clear the host and state itself.
        host = null;
        clearState();
    }

    /**
     * hostGeneration is left alone here so that a later callback from an old host still sees that
     * it is stale.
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
