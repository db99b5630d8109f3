/*
 * Shows a modal dialog that lets the player spend an officer's specialization points to raise that
 * officer's level cap and elite-skill cap. It also offers a story-point respec, price reset and
 * point conversion. All state lives in static fields, so only one such dialog exists at a time.
 * open snapshots the officer's caps, prices, balance and lock flags, then builds the text and
 * buttons from that snapshot. Every successful action saves the officer and callback, calls close,
 * reopens with the same arguments, and then runs the callback. A generation counter makes close
 * callbacks from earlier opens do nothing.
 */
package org.privinix.progressiveofficer.ui;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BaseStoryPointActionDelegate;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.ui.ButtonAPI;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;
import com.fs.starfarer.api.util.Misc;

import org.apache.log4j.Logger;
import org.privinix.progressiveofficer.PoAICoreManager;
import org.privinix.progressiveofficer.PoCapManager;
import org.privinix.progressiveofficer.PoConstants;
import org.privinix.progressiveofficer.PoEconomy;
import org.privinix.progressiveofficer.PoOfficerData;
import org.privinix.progressiveofficer.PoPersist;

/**
 * 军官上限购买框（对话框壳体由 PoHostDialogs 提供）。
 *
 * <p>{@link #open} 弹出 550 像素宽的对话框，展示等级上限与精英技能上限的价格文案，
 * 并在宿主的 innerPanel 上放置购买按钮（{@link #buyLevel} / {@link #buyEliteCap}）、
 * 洗点、重置价格与转化全局点按钮。每次操作成功后先 {@link #close()} 清状态，
 * 再 {@link #open} 重新快照并重建。</p>
 */
public final class PoCapDialog {

    private static final Logger log = Global.getLogger(PoCapDialog.class);

    /** 当前正在编辑上限的军官。 */
    private static PersonAPI person;

    /**
     * Caller's refresh hook, run after a successful purchase, respec or confirm so the caller's
     * row shows the new values; it is nulled by clearState.
     */
    private static Runnable onRowChange;

    /** 宿主出品的对话框句柄（{@link PoHostDialogs}）；{@code null} = 未打开。 */
    private static Object host;

    // 快照字段
    private static boolean levelBlocked;
    private static boolean eliteBlocked;
    private static boolean fixedLock;  // 等级由所属 Mod 固定 → 等级上限不可购
    private static boolean modLock;    // 未验证 Mod 军官默认锁定 → 两档上限均不可购
    private static boolean mercLock;   // 雇佣军官一律不可购买上限
    private static boolean levelAfford;
    private static boolean eliteAfford;
    /**
     * Price of the next single raise, shown both in the description and in the button label; it is
     * compared with the floored balance to set levelAfford.
     */
    private static long levelCost;
    private static long eliteCost;
    /**
     * Number of raises the current balance can pay for in a row, computed by countRaises; it is 0
     * whenever the dimension is blocked.
     */
    private static int levelTimes;
    private static int eliteTimes;
    private static int effMaxLevel;
    private static int effMaxElite;
    /**
     * Upper bound for the effective max; when effMaxLevel reaches or passes it, levelBlocked is
     * set and the level text reads as at its limit.
     */
    private static int ceilLevel;
    private static int ceilElite;
    /**
     * Balance floored to a whole number, so 149.7 becomes 149 and does not cover a cost of 150.
     */
    private static double balance;

    // 代次计数：open 与 close 各自 ++，宿主关闭回调捕获打开时的代次并比对，
    // 不等即判定"已被新代替 → 旧回调空操作"。
    private static int hostGeneration;

    /** 确认二次点击的有效窗口（5 秒）。 */
    private static final long ARM_MS = 5000L;

    /** 洗点按钮就绪态文案。 */
    private static final String RESPEC_TEXT = "洗点 (1 故事点)";

    // 洗点按钮进入确认态时的文案。
    private static final String RESPEC_ARMED = "确认洗点";

    /** "重置价格"功能按钮文案——花 2 故事点重置各项花费到初始价格。 */
    private static final String RESET_TEXT = "重置价格";

    /** "转化全局点"功能按钮文案——将个人专精点转入全局专精点库(见 PoShareDialog)。 */
    private static final String SHARE_TEXT = "转化全局点";

    /** 本次打开时军官的导师定向加点数快照；关闭时清零。 */
    private static int mentorPurchases;

    /** 洗点按钮是否处于二次确认的"准备"态。 */
    private static boolean respecArmed;

    /** 洗点二次确认的截止时刻（{@link System#currentTimeMillis()}）；超过后下次点击只复位。 */
    private static long respecArmDeadline;

    /** 洗点按钮——供确认态就地改文案用。 */
    private static ButtonAPI respecBtn;

    /** 重置价格按钮——打开 {@link PoResetDialog} 二级框用。 */
    private static ButtonAPI resetBtn;

    /** 转化全局点按钮——打开 {@link PoShareDialog} 二级框用。 */
    private static ButtonAPI shareBtn;

    /**
     * Not instantiable; every member is static.
     */
    private PoCapDialog() {
    }

    /**
     * True from a successful show until close or a natural dismissal clears host.
     */
    public static boolean isOpen() {
        return host != null;
    }

    /**
     * 打开上限购买框；无效目标、纯 AI 核心或取不到核心 UI 时不打开。
     */
    public static void open(PersonAPI person, Runnable onRowChange) {
        // Closing first tears down any previous dialog and sub-dialogs, so a repeated open
        // replaces rather than stacks them.
        close();
        if (person == null) {
            return;
        }
        // Invalid targets and pure AI cores never get the dialog; state stays cleared from the
        // close above.
        if (!PoEconomy.isValidTarget(person) || PoAICoreManager.isPureAICore(person)) {
            return;
        }
        // Without the core UI there is nothing to attach the host to, so the method returns before
        // touching any field.
        UIPanelAPI coreUI = PoReflect.getCoreUI();
        if (coreUI == null) {
            return;
        }
        // person must be set before snapshot, which reads it without a null check.
        PoCapDialog.person = person;
        PoCapDialog.onRowChange = onRowChange;

        host = null;
        snapshot();
        PoOfficerData od = PoPersist.getOfficerData(person.getId());
        // With no stored officer data the mentor count falls back to 0.
        mentorPurchases = (od != null) ? od.mentorPurchases : 0;
        respecArmed = false;
        respecBtn = null;
        resetBtn = null;
        shareBtn = null;

        // 宿主委托：标题 + 描述区文案；按钮在宿主创建后放到 innerPanel 上。
        BaseStoryPointActionDelegate del = new BaseStoryPointActionDelegate() {
            @Override
            public String getTitle() {
                // Qualified with the class name because the parameter shadows the field; the title
                // is built from the static field each time the host asks for it.
                return "提升等级与精英技能上限 - " + PoCapDialog.person.getRank() + " "
                        + PoCapDialog.person.getNameString();
            }

            @Override
            public int getRequiredStoryPoints() {
                // No story point cost and no story point info line; the host is used only as a
                // dialog shell.
                return 0;
            }

            @Override
            public boolean withSPInfo() {
                return false;
            }

            @Override
            public String getConfirmSoundId() {
                return "ui_char_spent_story_point_leadership";
            }

            @Override
            public TextPanelAPI getTextPanel() {
                // The host gets the placeholder panel from PoHostDialogs, since this dialog writes
                // to no real text panel.
                return PoHostDialogs.DUMMY_PANEL;
            }

            @Override
            public String getLogText() {
                return null;
            }

            @Override
            public void createDescription(TooltipMakerAPI tooltip) {
                tooltip.addPara("花费专精点提升该军官的能力上限。", 0f);

                // pluginIncompatible is true when the level-up plugin does not honor the keys; the
                // level cap is then shown as locked.
                boolean pluginIncompatible = !PoCapManager.officerLevelupPluginHonorsKeys();
                // 等级维与精英维分别判定是否由其他 Mod 管理。
                boolean levelNative = PoCapManager.isNativeLimited(PoCapDialog.person, false);
                boolean eliteNative = PoCapManager.isNativeLimited(PoCapDialog.person, true);
                // Level lock reasons are checked in a fixed order: mercenary, fixed by mod,
                // unverified mod, natively managed, incompatible plugin, at ceiling. Only the
                // first matching reason is shown. The full line with count and cost appears only
                // when none match.
                if (mercLock) {
                    tooltip.addPara("等级上限：" + effMaxLevel + "（雇佣军官不可修改）", 10f);
                } else if (fixedLock) {
                    tooltip.addPara("等级上限：" + effMaxLevel + "（由所属 Mod 固定）", 10f);
                } else if (modLock) {
                    tooltip.addPara("等级上限：" + effMaxLevel + "（未验证 Mod 军官，默认锁定）", 10f);
                } else if (levelNative) {
                    tooltip.addPara("等级上限：" + effMaxLevel + "（由其他 Mod 管理，已锁定）", 10f);
                } else if (pluginIncompatible) {
                    tooltip.addPara("等级上限：" + effMaxLevel + "（当前升级插件不兼容，已锁定）", 10f);
                } else if (levelBlocked) {
                    tooltip.addPara("等级上限：" + effMaxLevel + "（已达上限）", 10f);
                } else {
                    String affordText = levelAfford ? "" : "（专精点不足）";
                    tooltip.addPara("等级上限：" + effMaxLevel + affordText + "，还可提升 " + levelTimes
                            + " 次，下次需要 " + levelCost + " 专精点", 10f,
                            Misc.getHighlightColor(),
                            String.valueOf(levelCost));
                }

                // The elite dimension has no fixed-by-mod or plugin check; its reasons are
                // mercenary, unverified mod, natively managed and at ceiling, in that order.
                String eliteAffordText = mercLock ? "（雇佣军官不可修改）"
                        : modLock ? "（未验证 Mod 军官，默认锁定）"
                        : eliteNative ? "（由其他 Mod 管理，已锁定）"
                        : eliteBlocked ? "（已达上限）" : (eliteAfford ? "" : "（专精点不足）");
                boolean eliteFixed = mercLock || modLock || eliteNative || eliteBlocked;
                if (eliteFixed) {
                    tooltip.addPara("精英技能上限：" + effMaxElite + eliteAffordText, 10f);
                } else {
                    tooltip.addPara("精英技能上限：" + effMaxElite + eliteAffordText + "，还可提升 "
                            + eliteTimes + " 次，下次需要 " + eliteCost + " 专精点", 10f,
                            Misc.getHighlightColor(),
                            String.valueOf(eliteCost));
                }

                // 满级保留经验（若有）。
                PoOfficerData od = PoPersist.getOfficerData(PoCapDialog.person.getId());
                // Banked XP below 1 is not shown; the long cast truncates, so 1234.9 prints as
                // 1234.
                if (od != null && od.xpBanked >= 1.0) {
                    tooltip.addPara("满级保留经验：" + (long) od.xpBanked + "（提升等级上限时自动返还）",
                            10f, Misc.getHighlightColor(),
                            String.valueOf((long) od.xpBanked));
                }

                // 空段落为下方按钮留出位置。
                tooltip.addPara(" ", 10f);
                // These blank lines reserve height at the bottom of the description for the button
                // rows placed over it later.
                tooltip.addPara(" ", 3f);
                tooltip.addPara(" ", 3f);
                tooltip.addPara(" ", 3f);
                tooltip.addPara(" ", 3f);
                tooltip.addPara(" ", 3f);
            }

            @Override
            public void confirm() {
                // The callback is captured before close, because clearState nulls onRowChange;
                // confirm then closes without reopening.
                final Runnable cb = PoCapDialog.onRowChange;
                close();
                if (cb != null) {
                    cb.run();
                }
            }
        };

        // Every open and close bumps the counter. Example: starting at 0, open's close makes it 1
        // and this line makes gen 2. A rebuild then goes to 3 (close) and 4 (open's close), and
        // here to 5. The old callback holding 2 now returns early.
        int gen = ++hostGeneration;
        host = PoHostDialogs.show(PoHostDialogs.VANILLA_WIDTH, del, coreUI, new Runnable() {
            @Override
            public void run() {
                // A callback from an earlier open must not null the host or clear the state of the
                // dialog that replaced it.
                if (gen != hostGeneration) {
                    return; // 已被新代替（rebuild），旧回调直接作废
                }
                // 自然关闭：句柄与结构化状态同清。
                host = null;
                clearState();
            }
        });
        // If show returns no handle, the fields set above are cleared so isOpen stays false.
        if (host == null) { // 壳体创建失败：中止
            clearState();
            return;
        }
        // 确认钮的文案换为"关闭"。
        Object okBtn = PoHostDialogs.vanillaButton(host, "确认");
        // If the confirm button is not found, it keeps its original label.
        if (okBtn != null) {
            PoReflect.invokeMethod(okBtn, "setText", "关闭");
        }

        // 按钮放在宿主的 innerPanel 上。
        Object inner = PoReflect.invokeMethod(host, "getInnerPanel");
        // If the inner panel is not a UIPanelAPI, no action buttons are added; the dialog still
        // shows its text and the close button.
        if (inner instanceof UIPanelAPI) {
            UIPanelAPI panel = (UIPanelAPI) inner;

            // 等级上限按钮（显示当前花费）
            ButtonAPI levelBtn = PoButtonKit.makeRowButton("提升等级上限 (" + levelCost + ")",
                    new PoButtonKit.Click() {
                        @Override
                        public void onClick(Object button, Object panel) {
                            buyLevel();
                        }
                    }, 165f, 25f);
            // 精英上限按钮（显示当前花费）
            ButtonAPI eliteBtn = PoButtonKit.makeRowButton(
                    "提升精英上限 (" + eliteCost + ")", new PoButtonKit.Click() {
                        @Override
                        public void onClick(Object button, Object panel) {
                            buyEliteCap();
                        }
                    }, 165f, 25f);

            // 禁用态：锁定原因依次为雇佣军官 / Mod 固定 / 未验证 Mod / 其他 Mod 管理 / 插件不兼容
            if (mercLock || fixedLock || modLock || levelBlocked || !levelAfford
                    || !PoCapManager.officerLevelupPluginHonorsKeys()
                    || PoCapManager.isNativeLimited(PoCapDialog.person, false)) {
                // Lock, ceiling and unaffordable states all disable the button. Only lock states
                // get a hover text, in the same order as the description, so a button that is at
                // its ceiling or too expensive stays disabled without a tooltip.
                levelBtn.setEnabled(false);
                if (mercLock) {
                    PoHostDialogs.hover(levelBtn, "雇佣军官无法提升上限。");
                } else if (fixedLock) {
                    PoHostDialogs.hover(levelBtn, "该军官等级由所属 Mod 固定，无法提升。");
                } else if (modLock) {
                    PoHostDialogs.hover(levelBtn, "未验证的 Mod 军官默认禁止修改上限，可在设置中开启。");
                } else if (PoCapManager.isNativeLimited(PoCapDialog.person, false)) {
                    PoHostDialogs.hover(levelBtn, "该军官的等级上限由其他 Mod 管理，无法修改。");
                } else if (!PoCapManager.officerLevelupPluginHonorsKeys()) {
                    PoHostDialogs.hover(levelBtn, "当前军官升级插件不兼容，无法提升等级上限。");
                }
            }
            // 精英按钮按自己的维度判定，不受等级维的禁用影响。
            if (mercLock) {
                // Elite disabling is decided on its own, so a locked level cap does not disable a
                // purchasable elite cap.
                eliteBtn.setEnabled(false);
                PoHostDialogs.hover(eliteBtn, "雇佣军官无法提升上限。");
            } else if (modLock) {
                eliteBtn.setEnabled(false);
                PoHostDialogs.hover(eliteBtn, "未验证的 Mod 军官默认禁止修改上限，可在设置中开启。");
            } else if (PoCapManager.isNativeLimited(PoCapDialog.person, true)) {
                eliteBtn.setEnabled(false);
                PoHostDialogs.hover(eliteBtn, "该军官的精英上限由其他 Mod 管理，无法修改。");
            } else if (eliteBlocked || !eliteAfford) {
                eliteBtn.setEnabled(false);
            }

            // With a 165-wide button, the elite button spans 10 to 175 from the right edge and the
            // level button 180 to 345, leaving a 5-pixel gap, both 45 above the bottom.
            addBottom(panel, levelBtn, 180f);
            addBottom(panel, eliteBtn, 10f);

            // 洗点按钮（花 1 故事点，二次点击确认）
            respecBtn = PoButtonKit.makeRowButton(RESPEC_TEXT, new PoButtonKit.Click() {
                @Override
                public void onClick(Object button, Object panel) {
                    // Reads the static field at click time, which holds this build's button until
                    // the next rebuild or clear.
                    doRespec(respecBtn);
                }
            }, 150f, 25f);
            // 重置价格按钮（打开二级框）
            resetBtn = PoButtonKit.makeRowButton(RESET_TEXT, new PoButtonKit.Click() {
                @Override
                public void onClick(Object button, Object panel) {
                    openResetPanel();
                }
            }, 170f, 25f);
            // 洗点禁用态：Mod 固定 / 未验证 Mod 军官 / 洗点锁
            if (PoCapManager.fixedSystemLocked(PoCapDialog.person)) {
                // Respec lock reasons are checked in order: fixed by mod, unverified mod, then the
                // officer data's respecLocked flag; the mercenary flag is not consulted here.
                respecBtn.setEnabled(false);
                PoHostDialogs.hover(respecBtn, "该军官等级由所属 Mod 固定，无法洗点。");
            } else if (PoCapManager.modOfficerModBlocked(PoCapDialog.person)) {
                respecBtn.setEnabled(false);
                PoHostDialogs.hover(respecBtn, "未验证的 Mod 军官默认禁止洗点，可在设置中开启。");
            } else if (od != null && od.respecLocked) {
                // 上次洗点后尚未在战斗中获取专精点。
                respecBtn.setEnabled(false);
                PoHostDialogs.hover(respecBtn, "上次洗点后尚未在战斗中获取专精点，暂无法再次洗点。");
            }
            // 重置价格按钮置灰：设置关闭，或各项均处于初始价格（重置无意义）。
            boolean resetNoop = (od == null)
                    || (od.mentorPurchases <= 0 && od.levelPriceReset >= od.levelsPurchased
                    && od.eliteCapPriceReset >= od.elitePurchases
                    && od.elitePriceBase >= PoEconomy.countEliteSkills(PoCapDialog.person.getStats()));
            // When the setting is off, that reason wins over the no-op case. resetNoop is true
            // with no officer data, or when there are no mentor purchases, both reset markers have
            // caught up with their purchase counts, and elitePriceBase is at least the officer's
            // current elite skill count.
            if (!PoConstants.RESET_PRICE_ENABLED) {
                resetBtn.setEnabled(false);
                PoHostDialogs.hover(resetBtn, "已在设置中关闭重置价格功能。");
            } else if (resetNoop) {
                resetBtn.setEnabled(false);
                PoHostDialogs.hover(resetBtn, "各项花费均处于初始价格，无需重置。");
            } else {
                PoHostDialogs.hover(resetBtn, "花费 2 故事点，将对应项目的花费重置为初始值。");
            }

            // 左下并排按钮条。
            addBottomLeft(panel, respecBtn, 10f, 80f);
            // Reset sits 10 to the right of respec, top-aligned, and share is chained 10 to the
            // right of reset below.
            addRightOf(panel, resetBtn, respecBtn, 10f);

            // 转化全局点按钮（打开 PoShareDialog）
            shareBtn = PoButtonKit.makeRowButton(SHARE_TEXT, new PoButtonKit.Click() {
                @Override
                public void onClick(Object button, Object panel) {
                    openSharePanel();
                }
            }, 150f, 25f);
            // 无可转化额度时置灰并用悬浮提示说明原因。
            PoOfficerData shareOd = PoPersist.getOfficerData(PoCapDialog.person.getId());
            // Officer data is read again here rather than reusing od; its shareable amount decides
            // whether conversion is possible.
            double shareable = PoPersist.shareablePersonalPoints(shareOd);
            // NaN, infinite, zero or negative shareable amounts all disable the button.
            if (!Double.isFinite(shareable) || shareable <= 0.0) {
                shareBtn.setEnabled(false);
                // A positive restricted amount means points exist but may not be converted, so the
                // hover explains that instead of reporting none.
                if (shareOd != null && Double.isFinite(shareOd.sayaRestrictedPoints)
                        && shareOd.sayaRestrictedPoints > 0.0) {
                    PoHostDialogs.hover(shareBtn, "沙耶入队赠点仅限本人使用，不可转化为全局专精点；战斗获取的个人专精点可正常转化。");
                } else {
                    PoHostDialogs.hover(shareBtn, "该军官暂无可转化的个人专精点。");
                }
            } else {
                PoHostDialogs.hover(shareBtn, "将该军官的个人专精点转化为全局专精点。");
            }
            addRightOf(panel, shareBtn, resetBtn, 10f);
        }
    }

    /**
     * 洗点（按钮回调，经 {@link #respecArmed} 二次确认）：第一次点击把文案改为"确认洗点"；
     * 第二次点击在 5 秒内才真正执行（先 {@link PoCapManager#respec} 再就地重建），
     * 超时后的点击只复位文案。
     */
    private static void doRespec(ButtonAPI btn) {
        // A click arriving after clearState finds person null and is ignored.
        if (person == null) {
            return;
        }
        // 禁用按钮点不动。
        if (btn != null && !btn.isEnabled()) {
            return;
        }

        long now = System.currentTimeMillis();
        // The first click only arms. Example: armed at t=0 gives a deadline of 5000. A click at
        // 4000 performs the respec, while a click at 6000 only disarms.
        if (!respecArmed) {
            respecArmed = true;
            respecArmDeadline = now + ARM_MS;
            PoReflect.invokeMethod(btn, "setText", RESPEC_ARMED);
            return;
        }
        // After the deadline the late click resets the text, so the player must click twice more.
        if (now > respecArmDeadline) {
            // 时限已过：当前这次点击只作废、复位为准备态，需要再点一次才执行
            respecArmed = false;
            PoReflect.invokeMethod(btn, "setText", RESPEC_TEXT);
            return;
        }
        // 二次有效确认：执行洗点
        respecArmed = false;
        // respecArmed is cleared before the call, so a failed respec leaves the button unarmed;
        // its text is not reset here.
        PoCapManager.ActionResult r = PoCapManager.respec(person);
        PoHostDialogs.message(r);
        if (r != null && r.ok) {
            // 重建刷新快照
            PersonAPI p = person;
            // person and onRowChange are copied before close, which nulls both; open must come
            // before sync.run so the callback sees the rebuilt state.
            Runnable sync = onRowChange;
            close();
            open(p, sync);
            if (sync != null) {
                sync.run();
            }
        }
    }

    /**
     * 打开"重置价格"二级框（{@link PoResetDialog}）；其回调接回本框重建，
     * 让更新后的价格立即反映。
     */
    private static void openResetPanel() {
        // Captured into finals because the sub-dialog callback runs later, after fields may have
        // been cleared.
        final PersonAPI p = person;
        final Runnable cb = onRowChange;
        // The reset dialog's callback rebuilds this dialog, so new prices show at once;
        // onRowChange is not run from here.
        PoResetDialog.open(p, new Runnable() {
            @Override
            public void run() {
                close();
                open(p, cb);
            }
        });
    }

    /**
     * 打开"转化全局点"二级框（{@link PoShareDialog}）；其回调接回本框重建，
     * 让"转化全局点"按钮的禁用态与额度即时刷新。
     */
    private static void openSharePanel() {
        final PersonAPI p = person;
        final Runnable cb = onRowChange;
        // Guards against a click that arrives after the state was cleared.
        if (p == null) {
            return;
        }
        PoShareDialog.open(p, new Runnable() {
            @Override
            public void run() {
                close();
                open(p, cb);
            }
        });
    }

    /**
     * 把按钮摆在面板左下角；优先 addComponent，失败时反射调用 add。
     */
    private static void addBottomLeft(UIPanelAPI panel, ButtonAPI btn, float offX, float offY) {
        // The first attempt adds the button through the public API; a null position leaves it
        // added but unplaced.
        try {
            PositionAPI pos = panel.addComponent(btn);
            if (pos == null) {
                return;
            }
            pos.inBL(offX, offY);
        } catch (Throwable t) {
            // Fallback when addComponent throws; placement happens only if the reflective add
            // returns a position.
            Object pos = PoReflect.invokeMethod(panel, "add", btn);
            if (pos instanceof PositionAPI) {
                ((PositionAPI) pos).inBL(offX, offY);
            }
        }
    }

    /**
     * 把按钮缀在已摆好的 anchor 右侧；优先 addComponent，失败时反射调用 add。
     */
    private static void addRightOf(UIPanelAPI panel, ButtonAPI btn, ButtonAPI anchor, float gap) {
        try {
            panel.addComponent(btn);
            // The anchor must already be on the panel, so callers place anchors first.
            btn.getPosition().rightOfTop(anchor, gap);
        } catch (Throwable t) {
            Object pos = PoReflect.invokeMethod(panel, "add", btn);
            if (pos instanceof PositionAPI) {
                btn.getPosition().rightOfTop(anchor, gap);
            }
        }
    }

    /**
     * 把按钮固定在面板右下方（"关闭"按钮上方）；优先 addComponent，失败时反射调用 add。
     */
    private static void addBottom(UIPanelAPI panel, ButtonAPI btn, float offX) {
        try {
            PositionAPI pos = panel.addComponent(btn);
            if (pos == null) {
                return;
            }
            // Size is forced to 165×25 whatever size the button was made with.
            btn.getPosition().setSize(165f, 25f);
            pos.inBR(offX, 45f);
        } catch (Throwable t) {
            Object pos = PoReflect.invokeMethod(panel, "add", btn);
            if (pos instanceof PositionAPI) {
                btn.getPosition().setSize(165f, 25f);
                ((PositionAPI) pos).inBR(offX, 45f);
            }
        }
    }

    /** 快照当前军官的上限、价格、余额与锁定状态。 */
    private static void snapshot() {
        person.getStats();
        // With no officer data, the purchase counts and price-reset markers below all default to
        // 0.
        PoOfficerData od = PoPersist.getOfficerData(person.getId());
        int lp = (od == null) ? 0 : od.levelsPurchased;
        int ep = (od == null) ? 0 : od.elitePurchases;

        balance = Math.floor(PoPersist.effectiveBalance(person.getId()));
        // 由其他 Mod 管理的维度取其原生上限。
        effMaxLevel = PoCapManager.isNativeLimited(person, false) ? PoCapManager.nativeMaxLevel(person)
                : PoCapManager.effectiveMaxLevel(person);
        // A dimension managed by another mod shows its native max instead of this mod's effective
        // max.
        effMaxElite = PoCapManager.isNativeLimited(person, true) ? PoCapManager.nativeMaxElite(person)
                : PoCapManager.effectiveMaxElite(person);
        ceilLevel = PoCapManager.ceilingLevel(person, od);
        ceilElite = PoCapManager.ceilingElite(person, od);
        fixedLock = PoCapManager.fixedSystemLocked(person);
        modLock = PoCapManager.modOfficerModBlocked(person);
        mercLock = Misc.isMercenary(person);
        // Blocked at or above the ceiling; the remaining steps below are then 0 or negative.
        levelBlocked = effMaxLevel >= ceilLevel;
        eliteBlocked = effMaxElite >= ceilElite;
        int lpr = (od == null) ? 0 : od.levelPriceReset;
        int epr = (od == null) ? 0 : od.eliteCapPriceReset;
        levelCost = PoCapManager.nextLevelCapCost(od);
        eliteCost = PoCapManager.nextEliteCapCost(od);
        // A non-finite balance makes both dimensions unaffordable.
        levelAfford = Double.isFinite(balance) && balance >= levelCost;
        eliteAfford = Double.isFinite(balance) && balance >= eliteCost;

        // ---- 还能提升几次（逐级精算）----
        // 等级上限剩几档
        int lvlLeft = ceilLevel - effMaxLevel;
        // 精英上限剩几档
        int eleLeft = ceilElite - effMaxElite;
        // Pricing starts from purchases since the last price reset. Example: 3 purchases with a
        // marker of 1 prices the next raise as step 3.
        levelTimes = levelBlocked ? 0 : countRaises(lp - lpr, lvlLeft, balance, 1);
        eliteTimes = eliteBlocked ? 0 : countRaises(ep - epr, eleLeft, balance, 2);
    }

    /**
     * 逐级累加精算还能成功提几档：从已计价的 {@code purchased} 档起，每推一档就把余额扣掉该档价，
     * 直到下一档价超出余额或达到该维度上限 {@code max} 为止。
     *
     * @param kind 1=等级 {@link PoEconomy#levelCost}；其他=精英 {@link PoEconomy#eliteCapCost}。
     * @return 还能提升的次数（{@code 0 ≤ count ≤ max}）。
     */
    private static int countRaises(int purchased, int max, double bal, int kind) {
        // A non-finite or non-positive balance buys nothing, which also keeps NaN out of the loop.
        if (!Double.isFinite(bal) || bal <= 0) {
            return 0;
        }
        int count = 0;
        double remaining = bal;
        // A max of zero or less skips the loop and returns 0, so the count never exceeds the steps
        // left.
        for (int i = 1; i <= max; i++) {
            double cost;
            if (kind == 1) {
                cost = PoEconomy.levelCost(purchased + i);
            } else {
                // 精英上限
                cost = PoEconomy.eliteCapCost(purchased + i);
            }
            // 余额不足，停止
            if (!Double.isFinite(remaining) || remaining + 1e-6 < cost) {
                // The 1e-6 slack lets a balance equal to the cost, give or take rounding error,
                // still pay for that step.
                break;
            }
            // Each accepted step is deducted. Example: with a balance of 200 and step costs of 100
            // then 150, the first step leaves 100, the second breaks, and the result is 1.
            remaining -= cost;
            count++;
        }
        return count;
    }

    /** 防止快速连击重复购买：300ms 内只受理一次。 */
    private static volatile long lastBuyMs = 0L;

    /**
     * Returns false for clicks within 300 ms of the last accepted one; rejected clicks do not move
     * the timestamp. Example: clicks at 1000 and 1300 are accepted, one at 1200 is not.
     */
    private static boolean debounce() {
        long now = System.currentTimeMillis();
        synchronized (PoCapDialog.class) {
            if (now - lastBuyMs < 300L) {
                return false;
            }
            lastBuyMs = now;
            return true;
        }
    }

    /** 提升等级上限；成功则重建刷新数据。 */
    public static void buyLevel() {
        // Both buy buttons share one debounce timestamp, so a level click also throttles an elite
        // click.
        if (person == null || !debounce()) {
            return;
        }
        log.info("军官专精：buyLevel 点击（军官=" + person.getNameString() + "）");
        PoCapManager.ActionResult r = PoCapManager.buyLevel(person);
        log.info("军官专精：buyLevel → " + ((r != null && r.ok) ? "成功" : "失败"));
        PoHostDialogs.message(r);
        // Only a successful result rebuilds. The same capture, close, open, then callback order as
        // in respec keeps person and the callback alive across clearState.
        if (r != null && r.ok) {
            PersonAPI p = person;
            Runnable sync = onRowChange;
            close();
            open(p, sync);
            if (sync != null) {
                sync.run();
            }
        }
    }

    /** 提升精英技能上限；成功则重建刷新数据。 */
    public static void buyEliteCap() {
        // Same flow as buyLevel, with elite cap pricing and purchase.
        if (person == null || !debounce()) {
            return;
        }
        log.info("军官专精：buyEliteCap 点击（军官=" + person.getNameString() + "）");
        PoCapManager.ActionResult r = PoCapManager.buyEliteCap(person);
        log.info("军官专精：buyEliteCap → " + ((r != null && r.ok) ? "成功" : "失败"));
        PoHostDialogs.message(r);
        if (r != null && r.ok) {
            PersonAPI p = person;
            Runnable sync = onRowChange;
            close();
            open(p, sync);
            if (sync != null) {
                sync.run();
            }
        }
    }

    /** 关闭对话框：使旧回调失效、关闭宿主与二级框、清空状态。 */
    public static void close() {
        // Bumping first invalidates any close callback that dismiss might trigger, so the host's
        // natural-close path cannot run clearState a second time for this dialog.
        hostGeneration++; // 本代回调全部失效
        PoHostDialogs.dismiss(host);
        PoResetDialog.close(); // 同时关闭已打开的重置价格二级框
        PoShareDialog.close(); // 同时关闭已打开的转化全局点二级框
        // host is nulled after dismiss so isOpen reports false from here on.
        host = null;
        clearState();
    }

    /**
     * 清结构化状态（关闭与宿主自然关闭共用）：不再保留按钮与军官引用。
     */
    private static void clearState() {
        // Dropping the button references lets the old panel go, and doRespec or a buy after this
        // sees a null person and does nothing.
        respecBtn = null;
        resetBtn = null;
        shareBtn = null;
        respecArmed = false;
        respecArmDeadline = 0L;
        mentorPurchases = 0;
        person = null;
        onRowChange = null;
    }
}
