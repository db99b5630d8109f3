/*
 * Shows a dialog that lets the player raise an AI core's level ceiling with global points, or
 * reset its rising price with two story points. open() stores the core and a row-refresh callback
 * in static fields. snapshot() then reads level, ceiling, cost, pool balance and story points, and
 * the delegate's description and the two added buttons are built from those values. A successful
 * buy or reset closes the dialog, runs the callback and reopens it, so every value is read again.
 * All state is static, so only one dialog exists at a time, and hostGeneration stops late dismiss
 * callbacks from clearing a newer dialog's state.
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

import org.apache.log4j.Logger;
import org.privinix.progressiveofficer.PoAICoreData;
import org.privinix.progressiveofficer.PoAICoreManager;
import org.privinix.progressiveofficer.PoCapManager;
import org.privinix.progressiveofficer.PoConstants;
import org.privinix.progressiveofficer.PoEconomy;
import org.privinix.progressiveofficer.PoPersist;

/**
 * AI 核心等级上限的提升对话框。
 *
 * <p>基于 {@code BaseStoryPointActionDelegate} 创建宿主对话框，并在其内部面板上
 * 添加「重置价格」与「提升等级上限」两个按钮。{@code onRowChange} 在行状态改变时回调。
 */
public final class PoAICoreCapDialog {
    private static final Logger log = Global.getLogger(PoAICoreCapDialog.class);

    /**
     * Window in milliseconds in which a second click confirms the reset; a click after it only
     * disarms.
     */
    private static final long ARM_MS = 5000L;
    /** 重置价格按钮原始文本（用于解除待确认状态）。 */
    private static final String RESET_TEXT = "重置价格 (2 故事点)";
    /**
     * Label shown while the reset is armed; onResetClick switches between this and RESET_TEXT.
     */
    private static final String RESET_ARMED = "确认重置";

    /**
     * Handle returned by PoHostDialogs.show; non-null means a dialog is open, and close() passes
     * it to dismiss.
     */
    private static Object host;
    /**
     * 打开此对话框的核心。{@link #close()} 会清除它，
     * 因此过时的回调不会作用于当前状态。
     */
    private static PersonAPI person;
    /**
     * Callback stored by open; confirm, buyLevel and onResetClick copy it before close() clears
     * it, so it can still run afterwards.
     */
    private static Runnable onRowChange;

    // 对话框生命周期快照。
    private static ButtonAPI buyBtn;
    /** 「重置价格（2 故事点）」按钮。 */
    private static ButtonAPI resetBtn;
    /** 重置的二次确认状态。 */
    private static boolean resetArmed;
    /**
     * Wall-clock time in milliseconds until which an armed reset may be confirmed: the first
     * click's time plus ARM_MS.
     */
    private static long resetArmDeadline;
    /**
     * 宿主代数。每次打开或 {@link #close} 时递增，
     * 使过时的关闭回调不再清除新对话框的状态。
     */
    private static int hostGeneration;

    /**
     * curLevel through playerSP are filled by snapshot() when the dialog opens and are not
     * refreshed while it stays open; changes show only after a reopen.
     */
    private static int curLevel;
    private static int ceiling;
    /** 下一次等级提升的价格。 */
    private static int nextCost;
    /**
     * Floored pool balance, e.g. 12.7 points becomes 12, so afford compares whole points against
     * nextCost.
     */
    private static double poolBalance;
    /**
     * True once curLevel is at or above ceiling; it disables both buttons and hides the skill-slot
     * notes.
     */
    private static boolean blocked;
    private static boolean afford;
    /** 核心已集成，或为无需集成的舰船内置 AI。 */
    private static boolean integrated;
    /** 舰船内置 AI。 */
    private static boolean builtinShipAI;
    /** 可通过故事点重置价格。 */
    private static boolean canReset;
    /** 已用于重置价格的故事点数。 */
    private static int resetSpSpent;
    /** 玩家当前故事点。 */
    private static long playerSP;

    private PoAICoreCapDialog() {
    }

    /** 当前是否有等级上限对话框打开。 */
    public static boolean isOpen() {
        return host != null;
    }

    /**
     * 为该核心打开等级上限对话框。
     *
     * @param person      该核心对应的人物。
     * @param onRowChange 等级或价格变化后刷新调用方行的回调。
     */
    public static void open(PersonAPI person, Runnable onRowChange) {
        // Closing first dismisses any open dialog and bumps the generation, so that host's dismiss
        // callback becomes a no-op.
        close();
        // Cores that fail these checks return with all state already cleared by the close above.
        if (!PoAICoreManager.isManagedShipAI(person)) {
            return;
        }
        if (PoAICoreManager.isSayaTrainedCore(person)) {
            // Saya 训练的核心不使用此对话框。
            return;
        }
        // Without the core UI panel there is nothing to attach the dialog to, and no state is set.
        final UIPanelAPI parent = PoReflect.getCoreUI();
        if (parent == null) {
            return;
        }
        PoAICoreCapDialog.person = person;
        PoAICoreCapDialog.onRowChange = onRowChange;
        host = null;
        resetBtn = null;
        resetArmed = false;
        resetArmDeadline = 0L;
        // Must run after person is assigned, since every read in snapshot goes through that field.
        snapshot();

        BaseStoryPointActionDelegate delegate = new BaseStoryPointActionDelegate() {
            @Override
            public String getTitle() {
                return "提升 AI 核心等级上限 - " + PoAICoreCapDialog.person.getNameString();
            }

            @Override
            public int getRequiredStoryPoints() {
                // The host's own confirm costs nothing; confirm() below only closes the dialog and
                // refreshes the row.
                return 0;
            }

            @Override
            public boolean withSPInfo() {
                return false; // 不显示底部故事点信息
            }

            @Override
            public String getConfirmSoundId() {
                return "ui_char_spent_story_point_leadership";
            }

            @Override
            public TextPanelAPI getTextPanel() {
                return PoHostDialogs.DUMMY_PANEL;
            }

            @Override
            public String getLogText() {
                return null;
            }

            @Override
            public void createDescription(TooltipMakerAPI tooltip) {
                tooltip.addPara(
                        "花费全局专精点提升该核心的等级上限。每升 1 级，可在变更技能中多选 1 个精英技能。",
                        0f);

                // Three exclusive states choose the level line: not integrated shows the
                // integration cost; blocked shows the ceiling; otherwise it shows the remaining
                // raises (ceiling - curLevel) and the highlighted next cost.
                if (!integrated) {
                    tooltip.addPara("当前等级：" + curLevel
                                    + "（请先完全集成后再提升等级上限——"
                                    + PoConstants.AI_INTEGRATE_COST + " 全局专精点）",
                            Misc.getNegativeHighlightColor(), 10f);
                } else if (blocked) {
                    tooltip.addPara("当前等级：" + curLevel + "（已达上限 " + ceiling + "）", 10f);
                } else {
                    String affordNote = afford ? "" : "（全局专精点不足）";
                    tooltip.addPara("当前等级：" + curLevel + affordNote + "，还可提升 " + (ceiling - curLevel)
                                    + " 次，下次需要 " + nextCost + " 全局专精点",
                            10f, Misc.getHighlightColor(), new String[]{String.valueOf(nextCost)});
                }

                if (integrated && !blocked) {
                    // 统计已习得的技能数。
                    int acquired = 0;
                    for (MutableCharacterStatsAPI.SkillLevelAPI s
                            : PoAICoreCapDialog.person.getStats().getSkillsCopy()) {
                        if (s.getLevel() > 0f) {
                            acquired++;
                        }
                    }
                    // A note appears only when the skills already learned (level above zero) fill
                    // the next level's slots. Example: curLevel 3, ceiling 8, 5 skills: 5 >= 4 and
                    // 8 > 5, so the note says 5 - 3 = 2 raises are needed; with ceiling 5 it says
                    // the ceiling must be raised in settings instead.
                    if (acquired >= curLevel + 1) {
                        if (ceiling <= acquired) {
                            tooltip.addPara("注：该核心已有 " + acquired
                                            + " 个技能，不低于当前等级上限（" + ceiling
                                            + "），需在设置中调高上限后才能增加新技能位。",
                                    0f);
                        } else {
                            tooltip.addPara("注：该核心已有 " + acquired
                                            + " 个技能，需先提升 " + (acquired - curLevel)
                                            + " 次后才会多出新的技能位。",
                                    0f);
                        }
                    }
                }

                tooltip.addPara("全局专精点余额：" + PoEconomy.fmtPoints(poolBalance),
                        10f, Misc.getHighlightColor(),
                        new String[]{PoEconomy.fmtPoints(poolBalance)});

                if (resetSpSpent > 0) {
                    tooltip.addPara(builtinShipAI
                                    ? "已用于重置价格的故事点：" + resetSpSpent
                                    + "（舰船永久损失时全额退还）"
                                    : "已用于重置价格的故事点：" + resetSpSpent
                                    + "（解除集成或移除核心时全额退还）",
                            6f, Misc.getHighlightColor(),
                            new String[]{String.valueOf(resetSpSpent)});
                }

                if (builtinShipAI) {
                    tooltip.addPara(
                            "注：舰船内置 AI 无需集成，不可解除集成；随舰永久损毁/消失时"
                                    + "自动退还已购全局点与重置故事点。",
                            6f);
                }
                // Shown only when more raises remain and the level has reached the ten-icon limit
                // of the officer list.
                if (integrated && !blocked && curLevel >= 10) {
                    tooltip.addPara(
                            "注：军官列表最多显示 10 个技能图标，超出的技能仍正常生效。",
                            6f);
                }

                // 为底部按钮留出空间。
                tooltip.addPara(" ", 10f);
                // Two blank paragraphs reserve height so the text does not run under the buttons
                // placed 45 pixels above the bottom.
                tooltip.addPara(" ", 6f);
            }

            @Override
            public void confirm() {
                // Copied before close(), which nulls onRowChange.
                Runnable callback = PoAICoreCapDialog.onRowChange;
                close();
                if (callback != null) {
                    callback.run();
                }
            }
        };

        // The generation captured here identifies this host; any later close() or open()
        // increments hostGeneration, so this dismiss callback then returns without touching state.
        final int gen = ++hostGeneration;
        host = PoHostDialogs.show(PoHostDialogs.VANILLA_WIDTH, delegate, parent, new Runnable() {
            @Override
            public void run() {
                // 过时的关闭回调不能清除新对话框的宿主/状态。
                if (gen != hostGeneration) {
                    return;
                }
                host = null;
                clearState();
            }
        });
        // With no host, the static state set above is cleared so isOpen and the click handlers see
        // no dialog.
        if (host == null) {
            clearState();
            return;
        }

        // 将原版确认按钮的文本改为「关闭」。
        Object okButton = PoHostDialogs.vanillaButton(host, "确认");
        // Relabelled by reflection because confirm() here only closes the dialog and refreshes the
        // row.
        if (okButton != null) {
            PoReflect.invokeMethod(okButton, "setText", "关闭");
        }

        // Buttons are added only when the host exposes a UIPanelAPI inner panel; otherwise the
        // dialog shows only its description.
        Object innerObj = PoReflect.invokeMethod(host, "getInnerPanel");
        if (innerObj instanceof UIPanelAPI) {
            UIPanelAPI inner = (UIPanelAPI) innerObj;

            // 重置价格按钮：需在 5 秒内二次点击确认。
            resetBtn = PoButtonKit.makeButton(RESET_TEXT,
                    new PoButtonKit.Click() {
                        public void onClick(Object b, Object e) {
                            onResetClick();
                        }
                    }, PoButtonKit.storyBase(), PoButtonKit.storyBg(), 200f, 25f);
            if (resetBtn != null) {
                // Checks run in order and the first failing one sets the tooltip. The button stays
                // enabled only when reset is on in settings, the core is integrated and not
                // blocked, the price is above its start, and the player has at least 2 story
                // points.
                if (!PoConstants.RESET_PRICE_ENABLED) {
                    resetBtn.setEnabled(false);
                    PoHostDialogs.hover(resetBtn, "已在设置中关闭重置价格功能。");
                } else if (!integrated) {
                    resetBtn.setEnabled(false);
                    PoHostDialogs.hover(resetBtn, "请先完全集成该核心。");
                } else if (blocked) {
                    resetBtn.setEnabled(false);
                    PoHostDialogs.hover(resetBtn, "已达等级上限，无需重置价格。");
                } else if (!canReset) {
                    resetBtn.setEnabled(false);
                    PoHostDialogs.hover(resetBtn, "已处于初始价格，无需重置。");
                } else if (playerSP < PoConstants.RESET_PRICE_SP_COST) {
                    resetBtn.setEnabled(false);
                    PoHostDialogs.hover(resetBtn, "故事点不足（需要 2 故事点）。");
                } else {
                    PoHostDialogs.hover(resetBtn, "花费 2 故事点，将等级上限花费重置为初始值（"
                            + PoEconomy.aiLevelCost(1) + " 全局专精点）。"
                            + (builtinShipAI
                            ? "舰船永久损失时将退还故事点。"
                            : "解除集成或移除核心时将退还故事点。"));
                }
                // 底部左角，与「提升等级上限」并排。
                addBottomLeft(inner, resetBtn, 10f, 45f);
            }

            // The label uses nextCost from the snapshot taken at open.
            buyBtn = PoButtonKit.makeRowButton(
                    "提升等级上限 (" + nextCost + ")",
                    new PoButtonKit.Click() {
                        public void onClick(Object b, Object e) {
                            buyLevel();
                        }
                    }, 200f, 25f);
            // Disabling follows the description's order: integration first, then ceiling, then
            // pool balance; otherwise the button stays enabled.
            if (!integrated) {
                buyBtn.setEnabled(false);
                PoHostDialogs.hover(buyBtn, "请先完全集成该核心。");
            } else if (blocked) {
                buyBtn.setEnabled(false);
                PoHostDialogs.hover(buyBtn, "已达上限（" + ceiling + "），可在 Mod 设置中调整。");
            } else if (!afford) {
                buyBtn.setEnabled(false);
                PoHostDialogs.hover(buyBtn,
                        "全局专精点不足（需要 " + nextCost
                                + "，当前 " + PoEconomy.fmtPoints(poolBalance) + "）。");
            }
            // 底部右角。
            addBottom(inner, buyBtn);
        }
    }

    /**
     * Requires person to be set. When no persisted data exists, resetSpSpent is 0, and the cost
     * and reset flag come from how nextAICost and canResetPrice handle null.
     */
    private static void snapshot() {
        // 舰船内置 AI 视为已集成。
        builtinShipAI = PoAICoreManager.isBuiltinShipOfficer(person);
        // Built-in ship AI counts as integrated even if it is not unremovable.
        integrated = builtinShipAI || Misc.isUnremovable(person);
        curLevel = person.getStats().getLevel();
        ceiling = PoAICoreManager.ceilingFor(person);
        PoAICoreData data = PoPersist.findAICoreData(person.getId());
        nextCost = PoAICoreManager.nextAICost(data);
        // 余额向下取整；非有限值按 0 处理。
        poolBalance = Double.isFinite(PoPersist.getGlobalPool().points)
                ? Math.floor(PoPersist.getGlobalPool().points) : 0d;
        blocked = curLevel >= ceiling;
        afford = Double.isFinite(poolBalance) && poolBalance >= nextCost;
        canReset = PoAICoreManager.canResetPrice(data);
        // Negative stored counts are clamped to 0 for display.
        resetSpSpent = (data != null) ? Math.max(0, data.resetSpSpent) : 0;
        playerSP = readPlayerStoryPoints();
    }

    /** 玩家故事点；无法读取时为 0。 */
    private static long readPlayerStoryPoints() {
        // Falls back from the sector's player stats to the player person's stats. Returns 0 when
        // the sector is missing or any call throws, which disables the reset button.
        try {
            if (Global.getSector() == null) {
                return 0L;
            }
            MutableCharacterStatsAPI stats = Global.getSector().getPlayerStats();
            if (stats == null && Global.getSector().getPlayerPerson() != null) {
                stats = Global.getSector().getPlayerPerson().getStats();
            }
            return stats == null ? 0L : stats.getStoryPoints();
        } catch (Throwable t) {
            return 0L;
        }
    }

    /** 重置价格按钮点击：首次点击显示 {@link #RESET_ARMED}，5 秒内再次点击才执行重置。 */
    private static void onResetClick() {
        // Person is read once into a local; the click is ignored when no dialog is open or the
        // button is disabled.
        PersonAPI p = person;
        if (p == null || resetBtn == null || !resetBtn.isEnabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        // The first click only arms. Example: a click at 1000 ms sets the deadline to 6000; a
        // click at 4000 performs the reset, while a click at 7000 disarms and restores the label.
        // No timer runs, so the armed label stays until the next click.
        if (!resetArmed) {
            resetArmed = true;
            resetArmDeadline = now + ARM_MS;
            PoReflect.invokeMethod(resetBtn, "setText", RESET_ARMED);
            return;
        }
        if (now > resetArmDeadline) {
            // 确认超时，恢复原文本。
            resetArmed = false;
            PoReflect.invokeMethod(resetBtn, "setText", RESET_TEXT);
            return;
        }
        // Disarmed before the call, so a failed reset leaves the button at its first-click state
        // with its original label.
        resetArmed = false;
        PoCapManager.ActionResult result = PoAICoreManager.resetPrice(p);
        PoHostDialogs.message(result);
        if (result != null && result.ok) {
            // Person and callback are saved because close() clears them; the row refreshes, then
            // open takes a new snapshot with the new price and story points.
            PersonAPI savedPerson = person;
            Runnable cb = onRowChange;
            close();
            if (cb != null) {
                cb.run();
            }
            open(savedPerson, cb);
        } else {
            PoReflect.invokeMethod(resetBtn, "setText", RESET_TEXT);
        }
    }

    /** 上一次购买点击的时间，用于忽略 300 毫秒内的重复点击。 */
    private static volatile long lastBuyMs = 0L;

    /**
     * A click within 300 ms of the last accepted one is rejected and does not move lastBuyMs, e.g.
     * accepted at 1000, rejected at 1200, accepted at 1300.
     */
    private static boolean debounce() {
        long now = System.currentTimeMillis();
        synchronized (PoAICoreCapDialog.class) {
            if (now - lastBuyMs < 300L) {
                return false;
            }
            lastBuyMs = now;
            return true;
        }
    }

    /** 购买一级等级上限；成功后刷新行并重新打开对话框。 */
    public static void buyLevel() {
        // Public entry point; it returns early when no dialog is open, since person is then null.
        final PersonAPI p = person;
        if (p == null || !debounce()) {
            return;
        }
        log.info("军官专精：buyLevel(AI) 点击（核心=" + p.getAICoreId() + "）");
        // On failure the dialog stays open with the old snapshot, and only the result message is
        // shown.
        PoCapManager.ActionResult result = PoAICoreManager.buyLevel(p);
        log.info("军官专精：buyLevel(AI) → " + (result != null && result.ok ? "成功" : "失败"));
        PoHostDialogs.message(result);
        if (result != null && result.ok) {
            PersonAPI savedPerson = person;
            Runnable cb = onRowChange;
            close();
            if (cb != null) {
                cb.run();
            }
            open(savedPerson, cb);
        }
    }

    /**
     * 将按钮以 200x25 放在面板左下角（距左/底 x、y）。
     * addComponent 失败时改用反射调用 add。
     */
    private static void addBottomLeft(UIPanelAPI inner, ButtonAPI btn, float x, float y) {
        // If addComponent returns null the button is not placed; only an exception triggers the
        // reflective add fallback.
        try {
            PositionAPI pa = inner.addComponent(btn);
            if (pa == null) {
                return;
            }
            btn.getPosition().setSize(200f, 25f);
            pa.inBL(x, y);
        } catch (Throwable ignored) {
            Object pa = PoReflect.invokeMethod(inner, "add", btn);
            if (pa instanceof PositionAPI) {
                btn.getPosition().setSize(200f, 25f);
                ((PositionAPI) pa).inBL(x, y);
            }
        }
    }

    /**
     * 将按钮以 200x25 放在面板右下角（距右 10、距底 45）。
     * addComponent 失败时改用反射调用 add。
     */
    private static void addBottom(UIPanelAPI inner, ButtonAPI btn) {
        // Same steps as addBottomLeft, but anchored bottom-right; the 45 offset matches the reset
        // button's height so the two sit side by side.
        try {
            PositionAPI pa = inner.addComponent(btn);
            if (pa == null) {
                return;
            }
            btn.getPosition().setSize(200f, 25f);
            pa.inBR(10f, 45f);
        } catch (Throwable ignored) {
            Object pa = PoReflect.invokeMethod(inner, "add", btn);
            if (pa instanceof PositionAPI) {
                btn.getPosition().setSize(200f, 25f);
                ((PositionAPI) pa).inBR(10f, 45f);
            }
        }
    }

    /**
     * 关闭对话框并清除状态。递增 {@link #hostGeneration}，
     * 使过时的关闭回调不再生效。
     */
    public static void close() {
        // Incrementing before dismiss means this host's own dismiss callback, whenever it runs,
        // finds a stale generation and returns.
        hostGeneration++;
        PoHostDialogs.dismiss(host);
        host = null;
        clearState();
    }

    /**
     * Clears buttons, reset flags, person and callback, but leaves curLevel, ceiling, nextCost and
     * the other snapshot values; the next snapshot() overwrites them.
     */
    private static void clearState() {
        buyBtn = null;
        resetBtn = null;
        resetArmed = false;
        resetArmDeadline = 0L;
        canReset = false;
        builtinShipAI = false;
        resetSpSpent = 0;
        playerSP = 0L;
        person = null;
        onRowChange = null;
    }
}
