/*
 * Runs a modal picker in which the player marks officer skills to promote to elite, then charges
 * for them when the dialog closes. The constructor sizes the dialog from the skill count, and
 * sizeChanged rebuilds every child: a two-column grid of P entries when officerData is present,
 * otherwise text buttons. Clicks land in onEntrySelected or toggleTextEntry, which check the cap
 * and balance before adding a skill to pending. The X-out-of-Y label and confirm button read that
 * set. dismiss(0) buys each pending skill through PoCapManager or PoAICoreManager, and any other
 * code discards the selection.
 */
package org.privinix.progressiveofficer.ui;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.ButtonAPI;
import com.fs.starfarer.api.ui.CutStyle;
import com.fs.starfarer.api.ui.UIPanelAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.campaign.fleet.CampaignFleet;
import com.fs.starfarer.coreui.P;
import com.fs.starfarer.coreui.PoElitePickCb;
import com.fs.starfarer.coreui.v;
import com.fs.starfarer.rpg.OfficerData;
import com.fs.starfarer.ui.PoHostCb;
import com.fs.starfarer.ui.PoXYLabelCb;
import com.fs.starfarer.ui.Q;
import com.fs.starfarer.ui.c;
import com.fs.starfarer.ui.d;
import com.fs.starfarer.ui.impl.StandardTooltipV2Expandable;
import com.fs.starfarer.ui.impl.o0OO;
import com.fs.starfarer.ui.interfacenew;
import com.fs.starfarer.ui.n;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.privinix.progressiveofficer.PoAICoreManager;
import org.privinix.progressiveofficer.PoCapManager;
import org.privinix.progressiveofficer.PoEconomy;

/**
 * “精英”子界面：以游戏原生的技能卡网格（{@link P}，无军官数据时降级为文本按钮）
 * 列出技能，玩家选择要升级成精英的技能；底栏显示 X OUT OF Y 精英计数、花费浮窗与
 * 取消/确认按钮。取消即作废本次选择，确认即按所选条目 {@link PoCapManager#buyElite}
 * （AI 核心模式下为 {@link PoAICoreManager#buySayaCoreElite}）结算。
 */
final class PoElitePickHost extends o0OO implements PoElitePickCb.Sink, PoXYLabelCb.Sink {

    private static final float PAD = 3f;
    private static final float OPAD = 10f;
    /** 技能卡（P 图标模式）的条目高度。 */
    private static final float ENTRY_H = 76f;
    /** 底部「确认/取消」一排的高度。 */
    private static final float CONFIRM_H = 25f;
    /** 对话框宽度。 */
    private static final float DIALOG_W = 618f;
    /** 实际使用的条目高度（P 图标模式或降级文本按钮模式）。 */
    private final float entryH;
    /** 网格下方为花费小结与状态行预留的高度。 */
    private float eliteExtra;

    /**
     * Skill ids chosen but not yet paid for. Card mode allows several; text mode holds at most
     * one. dismiss removes only the ids it bought successfully, and a relayout keeps the set, so
     * the confirm button and labels stay in step.
     */
    private final Set<String> pending = new HashSet<>();
    /** 原卡片描述色备份，用于去掉高亮时原样复位。 */
    private final Map<String, Color> descColorBackup = new HashMap<>();
    private final PersonAPI person;
    private final CampaignFleet fleet;
    private final OfficerData officerData;
    private final List<String> skillIds;
    private final Set<String> eliteIds;
    /**
     * Elite count when the dialog opened. Caps, prices and the X label are all taken from this
     * plus pending.size().
     */
    private final int curElite;
    private final int allowed;
    private final double balance;
    /**
     * Offset into the price ladder: the n-th purchase from now is priced at eliteCost(max(1,
     * curElite - elitePriceBase + n)). For example, curElite=3 and elitePriceBase=1 put the next
     * purchase at step 3.
     */
    private final int elitePriceBase;
    /** true = AI 核心模式：花费全局专精点，并通过 PoAICoreManager 结算。 */
    private final boolean aiCoreMode;
    private final Runnable onRowChange;

    /** 当前 UI 主色，用于标题与底栏按钮着色。 */
    private final Color base;
    /** 底栏按钮的暗色。 */
    private final Color dark;

    private d titleLabel;        // 顶栏标题行
    private v grid;            // 技能卡竖向滚动网格
    private n confirmBtn;      // 底栏「确认」
    private n cancelBtn;       // 底栏「取消」
    private Object costTip;                         // 花费浮窗
    private d statusLabel; // 花费浮窗下方的反馈文本（显示提示/错误信息）
    /** 文字列表降级按钮，key=skillId。 */
    private final Map<String, n> textButtons = new HashMap<>();

    PoElitePickHost(UIPanelAPI parent, PersonAPI person, CampaignFleet fleet, OfficerData officerData,
                    List<String> skillIds, Set<String> eliteIds, int curElite, int allowed, double balance,
                    int elitePriceBase, Runnable onRowChange, Runnable onClose) {
        this(parent, person, fleet, officerData, skillIds, eliteIds, curElite, allowed, balance, elitePriceBase, false, onRowChange, onClose);
    }

    PoElitePickHost(UIPanelAPI parent, PersonAPI person, CampaignFleet fleet, OfficerData officerData,
                    List<String> skillIds, Set<String> eliteIds, int curElite, int allowed, double balance,
                    int elitePriceBase, boolean aiCoreMode, Runnable onRowChange, Runnable onClose) {
        // Casts parent to interfacenew for the superclass and wraps onClose in PoHostCb.
        super((interfacenew) parent, new PoHostCb(onClose));
        this.person = person;
        this.fleet = fleet;
        this.officerData = officerData;
        this.skillIds = skillIds;
        this.eliteIds = eliteIds;
        this.curElite = curElite;
        this.allowed = allowed;
        this.balance = balance;
        this.elitePriceBase = elitePriceBase;
        this.aiCoreMode = aiCoreMode;
        this.onRowChange = onRowChange;

        this.base = Misc.getBasePlayerColor();
        this.dark = Misc.getDarkPlayerColor();

        // 有军官数据时用原版 P 技能卡；否则降级为文本按钮列表，条目高 28（单行文字高）。
        this.entryH = (officerData != null) ? ENTRY_H : 28f;
        // Logs which entry mode was chosen plus the counts and balance, so a report can be matched
        // to the dialog state.
        Logger.getLogger(PoElitePickHost.class).info("军官专精：精英弹窗打开（条目模式="
                + (officerData != null ? "原版P图标" : "降级文本钮") + (aiCoreMode ? " [AI核心]" : "") + "，技能数=" + skillIds.size() + "，已精英="
                + curElite + "/" + allowed + "，余额=" + (long) balance + "，价梯游标=" + elitePriceBase + "）");

        this.eliteExtra = 56f;
        titleLabel = new d("选择想要升级成精英的技能", "graphics/fonts/orbitron20aabold.fnt", base, true, Alignment.MID);
        titleLabel.autoSizeToWidth(DIALOG_W - 2 * OPAD);
        final float titleH = OPAD + titleLabel.getHeight();
        // 网格可见行数限制在 2~6 行之间（每行两张卡）
        final int rows = Math.min(6, Math.max(2, (int) Math.ceil(skillIds.size() / 2.0)));
        final float contentH = rows * entryH + PAD * (rows - 1);
        setBackgroundDimAmount(0.85f);
        // 高度 = 上内边距 + 标题 + 分隔 + 网格内容 + 分隔 + 底栏确认 + 下内边距 + 花费小结/状态行预留
        sizeToInner(DIALOG_W, OPAD + titleH + OPAD + contentH + OPAD
                + CONFIRM_H + OPAD + eliteExtra);
    }

    @Override
    public void sizeChanged(float width, float height) {
        super.sizeChanged(width, height);
        // Skips layout until the constructor has created the title label, since every later step
        // places or measures it.
        if (titleLabel == null) return;
        interfacenew inner = getInnerPanel();
        if (inner == null) return;
        // Removes the old children through reflection so each size change rebuilds the dialog from
        // scratch instead of stacking duplicate widgets. State kept in fields, such as pending,
        // survives the rebuild.
        PoReflect.invokeMethod(inner, "clearChildren");
        final float iw = inner.getWidth();

        // ---- 顶栏标题 ----
        inner.add(titleLabel).inTMid(OPAD);

        // ---- 技能卡网格（两列）----
        grid = new v(2, (iw - OPAD * 2 - PAD) / 2.0f - 2f, entryH, PAD);
        grid.getScroller().setScrollWidgetColor(base);
        List<P> cards = null; // 文字模式为 null，styleEntry 循环据此跳过
        if (officerData != null) {
            PoElitePickCb cb = new PoElitePickCb(this);
            cards = new ArrayList<>();
            for (final String sid : skillIds) {
                // Every entry reports clicks through the same PoElitePickCb, which routes them
                // back to onEntrySelected on this host.
                final P card = new P(sid, cb, fleet, officerData, false);
                grid.addItem(card, sid);
                cards.add(card);
            }
        } else {
            // 降级：文本按钮列表，key=skillId。
            textButtons.clear();
            final float btnW = (iw - OPAD * 2 - PAD) / 2.0f - 2f;
            for (final String sid : skillIds) {
                // Text-mode fallback: each skill becomes a button labelled with its display name.
                // Elite skills are disabled with an explanatory hover, and the others show the
                // next-tier cost as it stands at layout time.
                final String clean = PoCapManager.skillDisplayName(sid);
                final boolean alreadyElite = eliteIds.contains(sid);
                final ButtonAPI b = PoButtonKit.makeButton(alreadyElite ? clean + "（已精英）" : clean, new PoButtonKit.Click() {
                    @Override public void onClick(Object a, Object e) {
                        // The click goes to toggleTextEntry, which keeps the selection to a single
                        // skill.
                        toggleTextEntry(sid);
                    }
                }, base, dark, btnW, entryH);
                b.getPosition().setSize(btnW, entryH);
                if (alreadyElite) { b.setEnabled(false); PoHostDialogs.hover(b, "该技能已是精英技能。"); }
                else PoHostDialogs.hover(b, "花费 " + (long) Math.ceil(nextCost())
                        + (aiCoreMode ? " 全局专精点将其升级为精英技能。" : " 专精点将其升级为精英技能。"));
                textButtons.put(sid, (n) b);
                grid.addItem((c) b, sid);
            }
        }

        // ---- 底栏「确认/取消」----
        cancelBtn = Q.o00000("取消", "graphics/fonts/orbitron20aa.fnt", dark, base, Alignment.MID, CutStyle.TL_BR, this);
        confirmBtn = Q.o00000("确认", "graphics/fonts/orbitron20aa.fnt", dark, base, Alignment.MID, CutStyle.TL_BR, this);
        Q.o00000(confirmBtn);
        confirmBtn.setButtonPressedSound("ui_char_spent_story_point_leadership");
        // After a rebuild the confirm button stays usable if a selection is still pending.
        confirmBtn.setEnabled(!pending.isEmpty());
        // The shortcut call is wrapped so that a failure leaves the button working without it.
        try { confirmBtn.setShortcut(71, true); } catch (Throwable ignore) {}

        // 网格铺在标题下方，底部为底栏与花费小结预留空间
        inner.add(grid).setSize(iw - OPAD * 2, inner.getHeight() - OPAD * 2 - CONFIRM_H - OPAD - OPAD - titleLabel.getHeight() - eliteExtra).inTL(OPAD, OPAD + titleLabel.getHeight() + OPAD);
        // ---- 卡片着色（精英/待确认 加亮）；文字模式无卡片，跳过 ----
        if (cards != null) for (final P card : cards) styleEntry(card);

        // 底栏两枚按钮：取消在右下，确认在其左
        inner.add(cancelBtn).setSize(150, CONFIRM_H).inBR(10f, 10f);
        inner.add(confirmBtn).setSize(150, CONFIRM_H).leftOfMid(cancelBtn, 10f);

        // ---- 精英计数 X OUT OF Y ----
        final interfacenew xLabel = d.createXOutOfYLabel("small_insignia", "精英：", 25f, new PoXYLabelCb(this));
        // AI-core mode spends global points, so there is no story-points label. The elite counter
        // moves to the bottom-left corner in its place.
        if (aiCoreMode) {
            inner.add(xLabel).inBL(10f, 10f);
        } else {
            final d spLabel = d.createStoryPointsLabel("small_insignia", 25f);
            inner.add(spLabel).inBL(10f, 10f);
            inner.add(xLabel).rightOfMid(spLabel, 40f);
        }

        // ---- 花费浮窗 ----
        final long cost = (long) Math.ceil(nextCost());
        final StandardTooltipV2Expandable tt = StandardTooltipV2Expandable.createAsUIElement(inner.getWidth() - 2 * OPAD);
        if (aiCoreMode) {
            tt.addPara("升级需要 {%s}（全局专精点余额 " + PoEconomy.fmtPoints(balance) + "）。", 5f,
                    Misc.getStoryOptionColor(), new String[]{ cost + " 全局专精点" });
            // How many more elites the balance could buy, counted from curElite and capped at
            // allowed. Pending picks are not subtracted.
            int maxAfford = predictElitePurchases();
            if (maxAfford > 0) tt.addPara("当前余额可升级 {%s} 个技能。", 5f, Misc.getStoryOptionColor(), new String[]{ String.valueOf(maxAfford) });
            else tt.addPara("当前全局专精点不足。", 5f);
        } else {
            tt.addPara("升级需要 {%s}。", 5f, Misc.getStoryOptionColor(), new String[]{ cost + " 专精点" });
            int maxAfford = predictElitePurchases();
            if (maxAfford > 0) tt.addPara("当前余额可升级 {%s} 个技能。", 5f, Misc.getStoryOptionColor(), new String[]{ String.valueOf(maxAfford) });
            else tt.addPara("当前专精点不足。", 5f);
        }
        StandardTooltipV2Expandable.updateSizeAsUIElement(tt);
        costTip = tt;
        // 成本框放网格之下，向左微移 5px。
        inner.add(tt).belowLeft(grid, 10f).setXAlignOffset(-5f);

        // 状态行：初始为空，由 message() 填入提示
        statusLabel = new d("", "graphics/fonts/orbitron12condensed.fnt", Misc.getStoryOptionColor(), false, Alignment.MID);
        inner.add(statusLabel).belowLeft(tt, 4f);
        // Starts the status line empty; message() fills it later.
        updateStatus(null);
    }

    /** 刷新状态文本；非空时以负面高亮色显示。 */
    private void updateStatus(String msg) {
        // Does nothing until sizeChanged has created the label.
        if (statusLabel == null) return;
        try {
            statusLabel.setText(msg == null ? "" : msg);
            // An empty update leaves the colour as it was, so only a real message switches to the
            // negative highlight. Failures are logged, never thrown.
            if (msg != null) statusLabel.setColor(Misc.getNegativeHighlightColor());
            statusLabel.autoSizeToWidth(getInnerPanel().getWidth() - 2 * OPAD);
        } catch (Throwable t) {
            Logger.getLogger(PoElitePickHost.class).info("军官专精：状态行刷新失败", t);
        }
    }

    // ---- 文字模式：点钮互斥选择（跳过已精英 + 上限检查 + 余额预检）。 ----

    private void toggleTextEntry(String sid) {
        // Text mode is single choice: clicking the selected button clears it and disables confirm,
        // and a new pick replaces the old one.
        if (sid == null || eliteIds.contains(sid)) { message("该技能已是精英技能。"); return; }
        if (pending.remove(sid)) {
            uncheckTextButtons(); updateStatus(null);
            if (confirmBtn != null) confirmBtn.setEnabled(false);
            return;
        }
        // Pending is ignored in this check because it holds at most one id, and that one is
        // swapped out below.
        if (curElite + 1 > allowed) {
            message(aiCoreMode ? "已达精英技能上限（" + allowed + "）。" : "已达精英技能上限（" + allowed + "），请先提升精英上限。");
            return;
        }
        // Only the first ladder step is needed here. With curElite=0 and elitePriceBase=2 the
        // index max(1, -1) clamps to 1.
        long cost = (long) Math.ceil(PoEconomy.eliteCost(Math.max(1, curElite - elitePriceBase + 1)));
        // A non-finite balance is always rejected. The 1e-6 slack stops rounding error from
        // blocking an exact match: a balance of 9.9999995 against a cost of 10 passes.
        if (!Double.isFinite(balance) || balance + 1e-6 < cost) {
            message((aiCoreMode ? "全局专精点不足（需要 " : "专精点不足（需要 ") + cost + "，当前 "
                    + PoEconomy.fmtPoints(balance) + "）。");
            return;
        }
        pending.clear();
        pending.add(sid);
        uncheckTextButtons();
        ButtonAPI b = textButtons.get(sid);
        // setChecked failures are ignored. The selection is still recorded in pending.
        if (b != null) { try { b.setChecked(true); } catch (Throwable ignored) {} }
        updateStatus(null);
        if (confirmBtn != null) confirmBtn.setEnabled(true);
    }

    private void uncheckTextButtons() {
        for (ButtonAPI b : textButtons.values()) {
            try { b.setChecked(false); } catch (Throwable ignored) {}
        }
    }

    // ---------------- 卡片着色 ----------------

    private void styleEntry(P card) {
        if (card == null) return;
        final String sid = card.getSkillId();
        if (sid == null) return;
        if (eliteIds.contains(sid)) {
            // 已精英：描述改为“精英技能”并以 StoryOptionColor 着色。
            card.setDescOverride("精英技能");
            card.getPanel().setBonus(0);
            card.getDesc().setColor(Misc.getStoryOptionColor());
        } else if (pending.contains(sid)) {
            // 待确认：Bonus=1（选中框）+ 描述文字变金色，首次着色前备份原色。
            card.getPanel().setBonus(1);
            // Backs up the description colour only the first time, so a later restore brings back
            // the original and not the highlight colour.
            if (descColorBackup.get(sid) == null) descColorBackup.put(sid, card.getDesc().getColor());
            card.getDesc().setColor(Misc.getStoryOptionColor());
        } else {
            card.getPanel().setBonus(0);
        }
    }

    // ---------------- 控件回调 ----------------

    /**
     * 单击卡片：已待确认则取消待确认；否则检查精英上限与余额后加入待确认。
     * 已精英/超上限/余额不足时给出提示。
     */
    @Override
    public void onEntrySelected(P card) {
        if (card == null) return;
        final String sid = card.getSkillId();
        Logger.getLogger(PoElitePickHost.class).info("军官专精：诊断 onEntrySelected id=" + sid
                + " pending=" + pending.size() + " curElite=" + curElite + " allowed=" + allowed);
        if (sid == null || eliteIds.contains(sid)) {
            message("该技能已是精英技能。");
            return;
        }
        // 再点一次已待确认 → 取消待确认并复位着色
        if (pending.contains(sid)) {
            pending.remove(sid);
            card.getPanel().setBonus(0);                 // 撤销选中框
            Color orig = descColorBackup.remove(sid);
            if (orig != null) card.getDesc().setColor(orig);
            updateStatus(null);
        } else {
            // In card mode pending counts toward the cap. With curElite=2 and allowed=3, one
            // pending skill blocks any further pick.
            if (curElite + pending.size() >= allowed) {
                message(aiCoreMode ? "已达精英技能上限（" + allowed + "）。"
                        : "已达精英技能上限（" + allowed + "），请先提升精英上限。");
                return;
            }
            // 余额预检：按价梯累加已待确认项与本项的花费。
            long needed = 0L;
            // Adds up the rounded ladder price of every pending skill plus this one. With
            // curElite=2, elitePriceBase=1 and one pending skill, this is ceil(eliteCost(2)) +
            // ceil(eliteCost(3)).
            for (int i = 1; i <= pending.size() + 1; i++) {
                needed += (long) Math.ceil(PoEconomy.eliteCost(Math.max(1, curElite - elitePriceBase + i)));
            }
            if (!Double.isFinite(balance) || balance + 1e-6 < needed) {
                message((aiCoreMode ? "全局专精点不足（共需 " : "专精点不足（共需 ") + needed + "，当前 "
                        + PoEconomy.fmtPoints(balance) + "）。");
                return;
            }
            pending.add(sid);
            // Saves the colour before the highlight is applied so that deselecting can restore it.
            descColorBackup.put(sid, card.getDesc().getColor());
            card.getPanel().setBonus(1);                 // 出选中边框
            card.getDesc().setColor(Misc.getStoryOptionColor());
            updateStatus(null);
        }
        // A relayout rebuilds the cost tooltip, so it prices the next pick after this change.
        sizeChanged(getInnerPanel().getWidth(), getInnerPanel().getHeight());
        updateStatus(null);
        // This keeps confirm enabled exactly while something is pending, in both branches above.
        if (confirmBtn != null) confirmBtn.setEnabled(!pending.isEmpty());  // 待确认为空则禁用「确认」
    }

    @Override
    public void dismiss(int code) {
        Logger.getLogger(PoElitePickHost.class).info("军官专精：诊断 dismiss code=" + code
                + " pending=" + pending.size() + (pending.isEmpty() ? "" : " ids=" + pending));
        // The superclass closes the dialog first. Code 0 means confirm, and any other code only
        // closes.
        super.dismiss(code);
        if (code != 0) return; // 取消：丢弃待确认选择，不扣点
        // Fields are copied into locals before the purchase loop, which runs after the dialog has
        // been dismissed.
        final PersonAPI p = person;
        final boolean aiCore = aiCoreMode;
        final Runnable refresh = onRowChange;
        boolean anySuccess = false;
        int successCount = 0;
        // Goes through the pending set in HashSet order, so the order of purchases is unspecified.
        // Each result is shown to the player as it arrives.
        Iterator<String> it = pending.iterator();
        while (it.hasNext()) {
            final String sid = it.next();
            PoCapManager.ActionResult r = aiCore ? PoAICoreManager.buySayaCoreElite(p, sid) : PoCapManager.buyElite(p, sid);
            PoHostDialogs.message(r);
            Logger.getLogger(PoElitePickHost.class).info("军官专精：buyElite(" + sid + ")"
                    + " → " + (r == null ? "null" : (r.ok ? "成功" : "失败")));
            if (r != null && r.ok) { anySuccess = true; successCount++; }
            else break;                   // ok=false 或 null：遇首次失败即停
            it.remove();              // 仅成功项移除，失败项保留待确认
        }
        // 有成功：播放专精音效并回调刷新行。
        if (anySuccess) {
            Logger.getLogger(PoElitePickHost.class).info("军官专精：精英化完成 " + successCount
                    + " 项，回调行刷新");
            try { Global.getSoundPlayer().playUISound("ui_char_spent_story_point_technology", 1f, 1f); } catch (Throwable ignored) {}
            // The row callback runs only when at least one purchase succeeded.
            if (refresh != null) refresh.run();
        }
    }

    /**
     * 按钮回调：source 与 event 两种引用都与底栏按钮比对，任一命中即视为点击该按钮；
     * 其余交给父类处理。
     */
    @Override
    public void actionPerformed(Object source, Object event) {
        Logger.getLogger(PoElitePickHost.class).info("军官专精：诊断 actionPerformed source="
                + (source == null ? "null" : source.getClass().getSimpleName()) + " event="
                + (event == null ? "null" : event.getClass().getSimpleName())
                + " hitConfirm=" + (event == confirmBtn || source == confirmBtn)
                + " hitCancel=" + (event == cancelBtn || source == cancelBtn));
        // Confirm maps to dismiss code 0 and cancel to code 1, which skips purchasing.
        if (event == confirmBtn || source == confirmBtn) {
            dismiss(0);
        } else if (event == cancelBtn || source == cancelBtn) {
            dismiss(1);
        } else {
            super.actionPerformed(source, event);
        }
    }

    // ---------------- XYLabel 源 ----------------

    @Override public int getLabelX() { return curElite + pending.size(); }   // 精英+待确认
    /**
     * The cap is fixed for the life of the dialog.
     */
    @Override public int getLabelY() { return allowed; }
    @Override public Color getValueColor() {
        // Red only if the count already exceeds the cap. onEntrySelected never adds past it, so
        // that happens only when curElite alone was over allowed.
        return (curElite + pending.size() > allowed) ? Misc.getNegativeHighlightColor() : Color.WHITE;
    }

    // ---------------- 工具 ----------------

    /** 下一档精英花费（计入已待确认项），用于成本浮窗与按钮提示展示。 */
    private double nextCost() {
        // The step for the next pick, counting pending ones. With curElite=3, one pending skill
        // and elitePriceBase=1, that is eliteCost(4).
        return PoEconomy.eliteCost(Math.max(1, curElite + pending.size() - elitePriceBase + 1));
    }

    /** 按当前余额与价梯，预测最多还能升级多少个精英技能（不超过上限）。 */
    private int predictElitePurchases() {
        int purchases = 0;
        double remaining = balance;
        // A zero, negative or non-finite balance gives 0 at once.
        if (!Double.isFinite(remaining) || remaining <= 0.0D) return 0;
        // Walks the elite levels from curElite+1 up to allowed, subtracting each step's unrounded
        // cost until one no longer fits. A balance of 25 with a price of 10 per step gives 2.
        for (int nextLevel = curElite + 1; nextLevel <= allowed && Double.isFinite(remaining); nextLevel++) {
            double cost = PoEconomy.eliteCost(Math.max(1, nextLevel - elitePriceBase));
            if (remaining + 1e-6 < cost) break;
            remaining -= cost;
            purchases++;
        }
        return purchases;
    }

    private void message(String msg) {
        Logger.getLogger(PoElitePickHost.class).info("军官专精：" + msg);
        // Shows the text in the campaign message area, ignoring failures, and also on the dialog's
        // status line in the negative colour.
        try { Global.getSector().getCampaignUI().getMessageDisplay().addMessage(msg); } catch (Throwable ignored) {}
        updateStatus(msg);
    }
}
