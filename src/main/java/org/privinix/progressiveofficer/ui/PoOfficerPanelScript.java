/*
 * Ten times a second, while the campaign is paused or running, this script finds the captain
 * picker dialog among the core UI's direct children, walks the rows of its officer list and adds
 * buttons, a mastery progress bar and reworked vanilla buttons to each row. Each row's injection
 * state lives in an identity map keyed by the list element; when a row's first child changes, the
 * row counts as rebuilt and is injected again. Clicking an injected button opens one of the mod's
 * dialogs, and its completion callback calls recreateElement so the row is rebuilt and injected
 * again at once. The script also replaces the vanilla level-up skill popup with PoLevelPickDialog
 * and adds buttons to the bottom of the dialog. Failures are caught and logged so the vanilla UI
 * keeps working.
 */
package org.privinix.progressiveofficer.ui;

import com.fs.starfarer.api.EveryFrameScript;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.ui.ButtonAPI;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.coreui.CaptainPickerDialog;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.privinix.progressiveofficer.PoAICoreManager;
import org.privinix.progressiveofficer.PoCapManager;
import org.privinix.progressiveofficer.PoConstants;
import org.privinix.progressiveofficer.PoEconomy;
import org.privinix.progressiveofficer.PoModPlugin;
import org.privinix.progressiveofficer.PoOfficerData;
import org.privinix.progressiveofficer.PoPersist;

/**
 * 军官/选人面板注入：
 * 1) 给每个军官元素增加：提升等级与精英技能上限、提升精英技能、指导按钮；
 * 2) 隐藏原版对应按钮（透明度=0、禁用、不可点击），并用空回调替换其点击监听；
 * 3) AI 核心行注入变更技能、提升等级上限、完全集成/解除集成按钮。
 **/
public class PoOfficerPanelScript implements EveryFrameScript {

    private static final Logger log = Global.getLogger(PoOfficerPanelScript.class);

    /**
     * Injected buttons are found again by exact text match against their own set (see ourButton),
     * so these labels must stay distinct from each other and from anything the script later writes
     * into the same buttons.
     */
    private static final String CAP_BTN_TEXT = "提升等级与精英技能上限";
    private static final String ELITE_PICK_BTN_TEXT = "提升精英技能";
    private static final String MENTOR_BTN_TEXT = "指导";
    /**
     * The balance label appends a formatted number after this prefix, so it is looked up by prefix
     * match rather than by exact text.
     */
    private static final String GLOBAL_BALANCE_PREFIX = "全局专精点 ";
    /**
     * This is the same text as AI_SKILLS_BTN_TEXT; hideVanillaButton skips widgets in the row's
     * own set, so the injected button is never hidden by its own prefix.
     */
    private static final String VANILLA_AI_SKILLS_PREFIX = "变更技能";

    /** AI 核心行堆叠按钮文案（非 Saya-core，与人类行共用同一列）。 */
    private static final String AI_SKILLS_BTN_TEXT = "变更技能";
    private static final String AI_CAP_BTN_TEXT = "提升等级上限";
    private static final String AI_DEINTEGRATE_PREFIX = "解除集成";
    private static final String AI_INTEGRATE_BTN_TEXT = "完全集成";
    private static final String AI_DEINTEGRATE_ARMED = "确认解除？";
    /**
     * The confirmation window is used by both the integrate and the deintegrate buttons: the
     * second click must land within 3000 ms of the first.
     */
    private static final long AI_DEINTEGRATE_ARM_MS = 3000L;

    /**
     * The toggle label is picked from the persisted humanSubsidy flag when the button is created
     * and rewritten on each click.
     */
    private static final String SUBSIDY_BTN_ON  = "共用全局:开";
    private static final String SUBSIDY_BTN_OFF = "共用全局:关";

    private static final String OE_TAG_PREFIX = "标签";      // 需隐藏的原版称号按钮前缀
    private static final String VIEW_BTN_TEXT = "专精";
    /** 查看详情按钮宽度。 */
    private static final float VIEW_BTN_W = 75f;
    /** 查看详情按钮 x 偏移。 */
    private static final float VIEW_BTN_X = 470f;

    /**
     * This width is shared by every stacked row button, human and AI alike, so they line up in one
     * column.
     */
    private static final float STACK_BTN_W = 203f;

    /**
     * The level-bar widget class is resolved by name once; if the lookup fails this stays null and
     * updateAILevelBarText does nothing.
     */
    private static final Class<?> NULL_BAR_CLASS;
    static {
        Class<?> c = null;
        // Passing false loads the class without running its static initialiser.
        try { c = Class.forName("com.fs.starfarer.coreui.null", false, PoOfficerPanelScript.class.getClassLoader()); }
        catch (Throwable ignored) { }
        NULL_BAR_CLASS = c;
    }

    private static final String VANILLA_ELITE_PREFIX = "学习精英技能";

    /** 原版按钮文案前缀。 */
    private static final String VANILLA_RESPEC_PREFIX     = "重新训练";

    /**
     * This prefix is also the exact text of the injected mentor button; hideVanillaButton skips
     * the row's own widgets, so only the vanilla one is hidden.
     */
    private static final String VANILLA_MENTOR_PREFIX     = "指导";

    private static final String VANILLA_INTEGRATE_PREFIX = "完全集成";

    /** 原版技能图标按钮的尺寸区间。 */
    private static final float SKILL_BTN_MIN = 54f;
    /**
     * Both width and height must fall within 54–58 for a button to be treated as a vanilla skill
     * icon.
     */
    private static final float SKILL_BTN_MAX = 58f;

    /** DFS 深度上限。 */
    private static final int MAX_DFS_DEPTH = 6;

    /** 单个元素的注入状态。ours 按身份记录所有我方注入的控件，用于幂等识别。 */
    private static final class ElemState {
        Object firstChild;                                          // 元素recreate检测：变了→清空状态
        /**
         * The sets are identity-based, so membership follows each widget instance and does not
         * depend on whether the UI classes override equals.
         */
        final Set<Object> ours = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        /**
         * This set holds the skill-icon buttons whose click listener has already been swapped for
         * a no-op, so each is swapped only once per row generation.
         */
        final Set<Object> passivated = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        /**
         * This set holds the hidden vanilla buttons whose listener has already been replaced; the
         * replacement happens once, even though hiding is repeated on every pass.
         */
        final Set<Object> noopTaken = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        /**
         * The bar is null until PoMasteryBar.inject succeeds; while it is null, every pass tries
         * to inject it again.
         */
        PoMasteryBar masteryBar;

        /**
         * Deintegrate confirmation state: a first click arms the button and sets a deadline; a
         * second click before the deadline performs the action.
         */
        boolean deintegrateArmed = false;
        long deintegrateArmDeadline = 0L;
        ButtonAPI deintegrateBtn = null;

        /**
         * This is the same arm-and-deadline scheme for the integrate button. The button reference
         * is kept here because its text changes while armed, so it cannot be looked up by text.
         */
        boolean integrateArmed = false;
        long integrateArmDeadline = 0L;
        ButtonAPI integrateBtn = null;
    }

    /**
     * Frame time builds up here until it reaches 0.1 s; then a pass runs and the counter returns
     * to zero.
     */
    private float interval = 0f;
    /** 全局运行时长（秒）。 */
    private float totalElapsed = 0f;

    /**
     * This is the picker dialog seen on the previous pass. A different instance, or none, resets
     * all per-dialog fields. Transient fields are left out when the script is saved, so they start
     * empty after a load.
     */
    private transient CaptainPickerDialog cpdRef;
    private transient Object officerListRef;
    /**
     * The officer list used for the last row pass; doDeintegrate removes rows from it directly.
     */
    private transient Object currentList;

    /** 当前选人窗口所对应的舰船。 */
    private transient FleetMemberAPI currentTargetMember;

    /** 底部 AI 入口所在注入基座的首个原版子控件；父面板重建时它会变，用来识别"已注入控件已随旧面板消失"。 */
    private transient Object cpdInnerFirstChild;
    /** 选人窗底部「管理 AI」按钮：展示当前舰队可管理 AI 数，打开统一管理面板。 */
    private transient ButtonAPI cpdManageAIBtn;
    /** 当前选人对象若是 Mod 内置/独特 AI 军官，则在底部提供「立即培养」快捷按钮。 */
    private transient ButtonAPI cpdQuickBuiltinBtn;
    /** 当前打开的 CPD 是否为自动化船对话框（按对话框缓存，避免每帧调 Misc.isAutomated）。 */
    private transient Boolean currentDialogAutomated = null;
    /**
     * True once the current dialog's target ship and automation flag have been detected; a change
     * of officer list object also triggers detection again.
     */
    private transient boolean injectedCurrentDialog = false;

    /**
     * Rows are keyed by element identity. The initialiser does not run when a saved script is
     * restored, so ensureState recreates the map when it is null.
     */
    private transient Map<Object, ElemState> elemStates = new IdentityHashMap<Object, ElemState>();

    /** 面板脚本崩溃只记一次，避免每帧刷日志；崩溃时降级为"不动面板"，绝不影响原版升级流程。 */
    private static boolean crashLoggedOnce = false;

    /**
     * The last popup this script took over is held in a static field so that the same popup is not
     * handled on every pass while it stays on screen.
     */
    private static Object lastHijackedDialog = null;

    public boolean isDone() { return false; }
    /**
     * Returns true because the picker and level-up popups are used while the campaign is paused.
     */
    public boolean runWhilePaused() { return true; }

    private void ensureState() {
        if (elemStates == null) elemStates = new IdentityHashMap<Object, ElemState>();
    }

    @Override
    public void advance(float amount) {
        // Every failure is caught here, so an exception never reaches the game loop; the next pass
        // simply runs again.
        try {
            advanceImpl(amount);
        } catch (Throwable t) {
            interval = 0f;                            // 异常后重置采样，下一帧重试
            // Only the first failure is logged, which keeps a failure that repeats every pass from
            // flooding the log.
            if (!crashLoggedOnce) {
                crashLoggedOnce = true;
                log.error("军官专精：面板脚本异常（已降级，游戏不受影响；同类异常不再重复记录）", t);
            }
        }
    }

    /**
     * Work order: throttle, take over the level-up popup, check dialog identity, detect the target
     * ship, add the bottom buttons, then process each row.
     */
    private void advanceImpl(float amount) {
        ensureState();
        if (!PoModPlugin.isEnabled()) return;
        interval += amount;
        totalElapsed += amount;
        // At 60 frames per second this runs about once every six frames.
        if (interval < 0.1f) return;
        interval = 0f;
        if (!PoAnchors.ready()) return;

        UIPanelAPI coreUI = PoReflect.getCoreUI();
        // The level-up popup can appear without the picker dialog, so this check runs before the
        // picker is looked for.
        if (coreUI != null) hijackLevelUpDialog(coreUI);

        CaptainPickerDialog cpd = findCaptainPickerDialog();
        // When the dialog closes or a new one opens, the mod's dialogs are closed and all
        // references dropped, and this pass returns; injection starts on the next pass. Example: a
        // newly opened picker is only recorded on the first pass and gets injected about 0.1 s
        // later.
        if (cpd != cpdRef) {
            // Row states are cleared only if something was injected, since the map is otherwise
            // empty already.
            if (injectedCurrentDialog) elemStates.clear();
            PoCapDialog.close();
            PoElitePickDialog.close();
            PoMentorDialog.close();
            PoLevelPickDialog.close();
            PoAICoreCapDialog.close();
            PoAISkillPickDialog.close();
            PoShipboardAIManagerDialog.close();
            injectedCurrentDialog = false;
            cpdRef = cpd;
            officerListRef = null;
            currentList = null;
            currentTargetMember = null;
            cpdInnerFirstChild = null;
            cpdManageAIBtn = null;
            cpdQuickBuiltinBtn = null;
            currentDialogAutomated = null;
            return;
        }
        if (cpd == null) return;

        Object curOfficerList = PoReflect.invokeGetter(cpd, "getListOfficers");
        // A new officer list object inside the same dialog means its content changed, so the
        // target ship and the automation flag are read again.
        if (!injectedCurrentDialog || officerListRef != curOfficerList) {
            officerListRef = curOfficerList;
            injectedCurrentDialog = true;
            currentTargetMember = detectTargetMember(cpd);
            currentDialogAutomated = detectAutomatedDialog(currentTargetMember);
        }
        // The bottom buttons are added even when the officer list is absent.
        injectDialogBottomButtons(cpd);
        if (curOfficerList == null) return;

        currentList = curOfficerList;

        Object rawItems = PoReflect.invokeGetter(curOfficerList, "getItems");
        if (!(rawItems instanceof List)) return;
        // Each row is wrapped in its own try block, so one failing row does not stop the rows
        // after it.
        for (Object elem : (List<?>) rawItems) {
            try { processElement(elem); } catch (Throwable t) {
                log.error("军官专精：处理军官元素失败", t);
            }
        }
    }

    /**
     * Only the core UI's direct children are searched, and the first CaptainPickerDialog found is
     * returned.
     */
    private CaptainPickerDialog findCaptainPickerDialog() {
        UIPanelAPI coreUI = PoReflect.getCoreUI();
        if (coreUI == null) return null;
        List<?> children = childrenOf(coreUI);
        if (children == null) return null;
        for (Object o : children) {
            if (o instanceof CaptainPickerDialog) return (CaptainPickerDialog) o;
        }
        return null;
    }

    /** 反射遍历 CPD 的字段，取第一个 FleetMemberAPI 作为目标舰船。 */
    private static FleetMemberAPI detectTargetMember(CaptainPickerDialog cpd) {
        // The target ship is the first FleetMemberAPI among the dialog's field values, in the
        // order PoReflect.fieldValues returns them.
        if (cpd == null) return null;
        List<?> values = PoReflect.fieldValues(cpd);
        if (values == null) return null;
        for (Object v : values) if (v instanceof FleetMemberAPI) return (FleetMemberAPI) v;
        return null;
    }

    /** 用 Misc.isAutomated 判断目标舰船是否为自动化舰船；出错时返回 null，调用方回退到按原版按钮判定。 */
    private static Boolean detectAutomatedDialog(FleetMemberAPI member) {
        // A missing ship gives FALSE, not null, so rows then count as not automated instead of
        // falling back to the vanilla-button check.
        if (member == null) return Boolean.FALSE;
        try {
            return Misc.isAutomated(member);
        } catch (Throwable t) { return null; }
    }

    /** 把我方按钮注入 CPD 的 inner panel 底部。 */
    private void injectDialogBottomButtons(CaptainPickerDialog cpd) {
        // The inner panel's first child marks its generation; when it changes, the old injected
        // bottom buttons are gone with the old panel, so both references are dropped and the
        // buttons are created again.
        try {
            Object innerPanel = PoReflect.invokeMethod(cpd, "getInnerPanel");
            if (innerPanel == null) return;
            List<?> kids = childrenOf(innerPanel);
            Object firstChild = (kids != null && !kids.isEmpty()) ? kids.get(0) : null;
            if (firstChild != cpdInnerFirstChild) {
                cpdInnerFirstChild = firstChild;
                cpdManageAIBtn = null;
                cpdQuickBuiltinBtn = null;
            }
            // Managed AIs are counted again on every pass, so the count in the label stays
            // current.
            List<PoAICoreManager.ShipboardAIEntry> entries = PoAICoreManager.collectFleetManagedAIs();
            int total = entries.size();
            String manageText = "AI 与内置军官 (" + total + ")";
            // With entries present, the manage button is created once and after that only updated.
            // With none, an existing button is disabled with its label showing 0, and if it was
            // never created it stays absent.
            if (total > 0) {
                if (cpdManageAIBtn == null) {
                    ButtonAPI btn = PoButtonKit.makeRowButton(manageText, new PoButtonKit.Click() {
                        public void onClick(Object b, Object ev) {
                            PoShipboardAIManagerDialog.open(null, new Runnable() {
                                public void run() { refreshVisibleAIRows(); }
                            });
                        }
                    }, 180f, 25f);
                    // The reference is stored only if the button was actually added; otherwise
                    // creation is retried on the next pass.
                    if (btn != null && PoButtonKit.addToElementBL(innerPanel, btn, 215f, 10f)) {
                        PoHostDialogs.hover(btn, "打开舰队全部 AI 核心与舰船内置 AI 军官管理面板（免切船、包含 UAF 黑魔女/女皇等原版列表不可见军官）。");
                        cpdManageAIBtn = btn;
                    }
                } else {
                    // setText is called only when the label differs, which avoids a reflective
                    // call on every pass.
                    if (!manageText.equals(cpdManageAIBtn.getText())) PoReflect.invokeMethod(cpdManageAIBtn, "setText", manageText);
                    cpdManageAIBtn.setEnabled(true);
                }
            } else if (cpdManageAIBtn != null) {
                if (!manageText.equals(cpdManageAIBtn.getText())) PoReflect.invokeMethod(cpdManageAIBtn, "setText", manageText);
                cpdManageAIBtn.setEnabled(false);
            }

            final PersonAPI target = currentTargetMember != null ? currentTargetMember.getCaptain() : null;
            // The quick button is offered only when the current captain is one of the mod's
            // built-in ship officers.
            if (target != null && PoAICoreManager.isBuiltinShipOfficer(target)) {
                String shortName = target.getNameString();
                // Names longer than 11 characters are cut to their first 10 plus an ellipsis, so a
                // 12-character name shows as 10 characters followed by "…".
                if (shortName != null && shortName.length() > 11) shortName = shortName.substring(0, 10) + "…";
                final String quickText = "培养当前舰长：" + (shortName != null ? shortName : "内置AI");
                // This is the captain seen when the button was created; on click the current
                // captain is read again and this value is used only if the fresh one is missing or
                // not a built-in officer.
                final PersonAPI fallbackFocus = target;
                if (cpdQuickBuiltinBtn == null) {
                    ButtonAPI btn = PoButtonKit.makeButton(quickText, new PoButtonKit.Click() {
                        public void onClick(Object b, Object ev) {
                            PersonAPI fresh = currentTargetMember != null ? currentTargetMember.getCaptain() : null;
                            PersonAPI focus = (fresh != null && PoAICoreManager.isBuiltinShipOfficer(fresh))
                                    ? fresh : fallbackFocus;
                            PoShipboardAIManagerDialog.open(focus, new Runnable() {
                                public void run() { refreshVisibleAIRows(); }
                            });
                        }
                    }, PoButtonKit.storyBase(), PoButtonKit.storyBg(), 290f, 25f);
                    if (btn != null && PoButtonKit.addToElementBL(innerPanel, btn, 405f, 10f)) {
                        PoHostDialogs.hover(btn, "该舰当前舰长为 Mod 内置/独特 AI 军官，原版选人列表不会显示它。点击立即打开其培养面板（可升级上限与配置技能）。");
                        cpdQuickBuiltinBtn = btn;
                    }
                } else {
                    if (!quickText.equals(cpdQuickBuiltinBtn.getText())) PoReflect.invokeMethod(cpdQuickBuiltinBtn, "setText", quickText);
                    cpdQuickBuiltinBtn.setEnabled(true);
                }
            } else if (cpdQuickBuiltinBtn != null) {
                // When the captain no longer qualifies the button is only disabled; its text keeps
                // the last name.
                cpdQuickBuiltinBtn.setEnabled(false);
            }
        } catch (Throwable t) {
            log.warn("军官专精：选人窗口底部 AI 入口注入异常", t);
        }
    }

    /** AI 管理成功后刷新当前 CPD 可见行，不重建整张选人列表。 */
    private void refreshVisibleAIRows() {
        // Each managed AI person is passed to recreateElement; people with no visible row simply
        // match nothing, so only visible AI rows are rebuilt.
        try {
            for (PoAICoreManager.ShipboardAIEntry entry : PoAICoreManager.collectFleetManagedAIs()) {
                recreateElement(entry.person);
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Fallback test for an automated ship, used when Misc.isAutomated failed: a row counts as
     * automated if it holds a non-injected button whose text starts with the Chinese or the
     * English change-skills or integrate label.
     */
    private static boolean hasVanillaAIButtons(List<?> kids, ElemState st) {
        if (kids == null) return false;
        for (Object k : kids) {
            if (!(k instanceof ButtonAPI)) continue;
            if (st != null && st.ours.contains(k)) continue;
            String t = ((ButtonAPI) k).getText();
            if (t != null && (t.startsWith(VANILLA_AI_SKILLS_PREFIX) || t.startsWith("Change Skills")
                    || t.startsWith(VANILLA_INTEGRATE_PREFIX) || t.startsWith("Integrate"))) return true;
        }
        return false;
    }

    /** 处理一条 officerList 元素：首个子控件变化视为元素已重建，清空注入状态后重新注入。 */
    private void processElement(Object elem) {
        // A row with no children is skipped. Its first child serves as the generation marker that
        // shows whether the row has been rebuilt.
        List<?> kids = childrenOf(elem);
        if (kids == null || kids.isEmpty()) return;
        Object firstChild = kids.get(0);

        OfficerDataAPI od = (OfficerDataAPI) PoReflect.invokeGetter(elem, "getOfficerData");
        if (od == null || od.getPerson() == null) return;
        PersonAPI p = od.getPerson();

        ElemState st = elemStates.get(elem);
        if (st == null) {
            st = new ElemState();
            elemStates.put(elem, st);
        }

        // A different first child means the row was rebuilt: every widget in the old sets is
        // detached, so all per-row state is reset and everything is injected again, listeners
        // included.
        final boolean recreated = (st.firstChild != firstChild);
        if (recreated) {
            // 新一代子树：旧 ours 集合里的控件都已 detach，需要重新注入+重新 setListener。
            st.firstChild = firstChild;
            st.ours.clear();
            st.passivated.clear();
            st.noopTaken.clear();
            st.masteryBar = null;
            st.deintegrateArmed = false;
            st.deintegrateBtn = null;
            st.integrateArmed = false;
            st.integrateBtn = null;
        }

        // The hybrid check runs only for people that are not pure AI cores; if either check
        // throws, both stay false and the row is handled as a human officer.
        boolean isPureAICore = false, isHybridFleetOfficer = false;
        try {
            isPureAICore = PoAICoreManager.isPureAICore(p);
            isHybridFleetOfficer = !isPureAICore && PoAICoreManager.isHybridFleetOfficer(p);
        } catch (Throwable t) { /* 识别失败降级为按人类军官处理，不影响面板 */ }

        boolean automated;
        // The per-dialog automation flag wins; only when it is null, after Misc.isAutomated
        // failed, is the row's own vanilla buttons inspected.
        if (currentDialogAutomated != null) {
            automated = currentDialogAutomated.booleanValue();
        } else {
            automated = hasVanillaAIButtons(kids, st);
        }

        // The player's row only gets the global balance label and the subsidy toggle, and returns
        // before any officer handling.
        if (p.isPlayer()) {
            String bal = GLOBAL_BALANCE_PREFIX + fmtPoints(PoPersist.getGlobalPool().points);
            // The balance label is found by prefix because its text includes the current value.
            ButtonAPI existing = ourButton(kids, GLOBAL_BALANCE_PREFIX, st, true);
            if (existing == null) {
                injectBalanceLabel(elem, bal, 110f, 36f, 120f, st, false);
            } else {
                // The label text is refreshed on every pass, so pool changes show up within about
                // 0.1 s.
                if (!bal.equals(existing.getText())) PoReflect.invokeMethod(existing, "setText", bal);
            }

            // The toggle is added again after a rebuild, or when neither of its two labels appears
            // among the row's own buttons.
            if (recreated || (ourButton(kids, SUBSIDY_BTN_ON, st, false) == null
                    && ourButton(kids, SUBSIDY_BTN_OFF, st, false) == null)) {
                injectSubsidyToggle(elem, st);
            }
            return;
        }

        // Rows that PoEconomy does not treat as valid targets are left completely unchanged.
        if (!PoEconomy.isValidTarget(p)) return;

        // Pure AI cores are handled only in an automated-ship dialog; in any other dialog their
        // row is left exactly as vanilla made it.
        if (isPureAICore) {
            if (automated) processAICoreElement(elem, kids, p, od, st);
            return;
        }

        // The cap data is reconciled once per row generation; a failure there is ignored so that
        // injection still goes ahead.
        if (recreated) {
            try { PoCapManager.reconcile(p, PoPersist.getOfficerData(p.getId())); } catch (Throwable ignored) { }
        }

        injectStack(elem, kids, p, st);
        // The vanilla integrate button is always hidden on human and hybrid rows, in both its
        // Chinese and English forms.
        hideVanillaButton(kids, st, VANILLA_INTEGRATE_PREFIX);
        hideVanillaButton(kids, st, "Integrate");
        // The vanilla change-skills button is hidden for hybrid officers and on automated-ship
        // dialogs.
        if (isHybridFleetOfficer || automated) {
            hideVanillaButton(kids, st, VANILLA_AI_SKILLS_PREFIX);
            hideVanillaButton(kids, st, "Change Skills");
        }
        injectViewButton(elem, kids, p, st);
        passivateSkillIcons(elem, st);
        updateHumanMasteryBar(elem, p, st);
    }

    /** 自动化舰船上 AI 核心行的按钮注入；沙耶核心转交 processSayaCoreElement。 */
    private void processAICoreElement(final Object elem, final List<?> kids, final PersonAPI p, OfficerDataAPI od, ElemState st) {
        // A core whose ship cannot be found gets nothing injected.
        FleetMemberAPI member = PoAICoreManager.memberOf(p);
        if (member == null) return;

        if (PoAICoreManager.isSayaTrainedCore(p)) {
            processSayaCoreElement(elem, kids, p, od, member, st);
            return;
        }

        // Here unremovable stands for integrated: it decides whether the cap button is enabled,
        // which integrate/deintegrate button appears and how the tip and bar read.
        final boolean unremovable = Misc.isUnremovable(p);

        hideVanillaButton(kids, st, VANILLA_AI_SKILLS_PREFIX);
        hideVanillaButton(kids, st, "Change Skills");
        // The skills button sits at the top right, offset 7,7; its dialog callback rebuilds the
        // row afterwards.
        if (ourButton(kids, AI_SKILLS_BTN_TEXT, st, false) == null) {
            ButtonAPI b = PoButtonKit.makeRowButton(AI_SKILLS_BTN_TEXT, new PoButtonKit.Click() {
                public void onClick(Object btn, Object ev) {
                    PoAISkillPickDialog.open(p, new Runnable() {
                        public void run() { recreateElement(p); }
                    });
                }
            }, STACK_BTN_W, 20f);
            if (b != null && PoButtonKit.addToElementTR(elem, b, 7f, 7f)) st.ours.add(b);
        }

        // The cap button's enabled state is set only when it is created. After a successful
        // integration, doIntegrate calls recreateElement, which rebuilds the row and so creates a
        // fresh, enabled button.
        if (ourButton(kids, AI_CAP_BTN_TEXT, st, false) == null) {
            ButtonAPI b = PoButtonKit.makeRowButton(AI_CAP_BTN_TEXT, new PoButtonKit.Click() {
                public void onClick(Object btn, Object ev) {
                    PoAICoreCapDialog.open(p, new Runnable() {
                        public void run() { recreateElement(p); }
                    });
                }
            }, STACK_BTN_W, 20f);
            if (b != null) {
                if (!unremovable) {
                    b.setEnabled(false);
                    PoHostDialogs.hover(b, "请先点击完全集成，再提升等级上限。");
                } else {
                    PoHostDialogs.hover(b, "花费全局专精点提升等级上限，每升 1 级增加 1 个精英技能位。");
                }
                if (PoButtonKit.addToElementTR(elem, b, 7f, 30f)) st.ours.add(b);
            }
        }

        injectIntegrateOrDeintegrateButtons(elem, kids, p, st, unremovable, /* sayaCore= */ false);

        // The vanilla level bar text and the tooltip both show the current level against the
        // ceiling.
        int ceiling = PoAICoreManager.ceilingFor(p);
        int level = p.getStats().getLevel();
        // 同步原版等级条文字
        updateAILevelBarText(kids, level, ceiling);

        int nextCost = PoAICoreManager.nextAICost(PoPersist.findAICoreData(p.getId()));
        double pool = PoPersist.getGlobalPool().points;
        // Example: level 5, ceiling 8, integrated, next cost 40 gives "等级与技能上限：5 / 8（还可提升 3 次，下次
        // 40）". When not integrated, a note line comes first and the remaining-raises part is left
        // out.
        String tip = (unremovable ? "" : "未完全集成，集成后可提升上限。\n")
                + "等级与技能上限：" + level + " / " + ceiling
                + (level >= ceiling ? "（已达上限）" : (unremovable ? "（还可提升 " + (ceiling - level) + " 次，下次 " + nextCost + "）" : ""))
                + "\n全局专精点：" + PoEconomy.fmtPoints(pool);
        final boolean maxed = level >= ceiling;
        // Bar fill: full when maxed, empty when not integrated, otherwise pool divided by next
        // cost, capped at 1. For example, a pool of 30 and a cost of 40 gives 0.75; a cost of 0 or
        // below counts as full.
        final float ratio = maxed ? 1f
                : (!unremovable) ? 0f
                : (nextCost > 0 ? (float) Math.min(1.0, pool / nextCost) : 1f);
        updateMasteryBar(elem, st, tip, ratio, maxed);
    }

    /** 沙耶核心行：隐藏原版技能/精英按钮，注入「提升精英技能」与集成按钮，并更新精英进度条。仅对非战机联队的自动化舰船生效。 */
    private void processSayaCoreElement(final Object elem, final List<?> kids, final PersonAPI p, final OfficerDataAPI od, FleetMemberAPI member, ElemState st) {
        // Fighter wings and non-automated ships get nothing injected for a Saya core.
        if (member.isFighterWing() || !Misc.isAutomated(member)) return;

        final boolean unremovable = Misc.isUnremovable(p);

        hideVanillaButton(kids, st, VANILLA_AI_SKILLS_PREFIX);
        hideVanillaButton(kids, st, "Change Skills");

        // The vanilla elite button is found by exact, normalised text rather than by prefix; see
        // suppressSayaVanillaEliteButton.
        suppressSayaVanillaEliteButton(kids, st);

        // This uses the same label as the human elite button, but its click opens the Saya-core
        // version of the elite dialog.
        if (ourButton(kids, ELITE_PICK_BTN_TEXT, st, false) == null) {
            ButtonAPI b = PoButtonKit.makeRowButton(ELITE_PICK_BTN_TEXT, new PoButtonKit.Click() {
                public void onClick(Object btn, Object ev) {
                    PoElitePickDialog.openForSayaCore(p, od, new Runnable() {
                        public void run() { recreateElement(p); }
                    });
                }
            }, STACK_BTN_W, 20f);
            if (b != null) {
                PoHostDialogs.hover(b, "花费全局专精点升级沙耶核心的精英技能（替代原版故事点）。\n与本体沙耶各自独立，拆下、换船或读档后进度保留。");
                if (PoButtonKit.addToElementTR(elem, b, 7f, 7f)) st.ours.add(b);
            }
        }

        injectIntegrateOrDeintegrateButtons(elem, kids, p, st, unremovable, /* sayaCore= */ true);

        // The bar counts as maxed when no skill is left to upgrade or the elite count has reached
        // the core's maximum.
        int elite       = PoEconomy.countEliteSkills(p.getStats());
        int max         = PoAICoreManager.sayaCoreMaxElite(p);
        int upgradeable = PoAICoreManager.countSayaCoreUpgradableSkills(p);
        int cost        = PoAICoreManager.nextSayaCoreEliteCost(p);
        double pool     = PoPersist.getGlobalPool().points;
        boolean maxed = upgradeable <= 0 || elite >= max;
        String tip = "沙耶核心精英技能：" + elite + " / " + max
                + (maxed
                   ? "（已全部精英）"
                   : "（还可升级 " + upgradeable + " 项，下次 " + cost + "）")
                + "\n全局专精点：" + PoEconomy.fmtPoints(pool)
                + "\n与本体沙耶各自独立，拆下或换船保留精英进度。";
        // Example: cost 20 with a pool of 5 gives a ratio of 0.25; a cost of 0 or below counts as
        // full.
        final float ratio = maxed
                ? 1f
                : (cost > 0 ? (float) Math.min(1.0, pool / cost) : 1f);
        updateMasteryBar(elem, st, tip, ratio, maxed);
    }

    /** 完全集成／解除集成按钮：未集成时显示集成按钮，已集成且为白名单核心时显示解除集成按钮。双击确认，3s 超时恢复文案。 */
    private void injectIntegrateOrDeintegrateButtons(final Object elem, final List<?> kids, final PersonAPI p, final ElemState st,
                                                     boolean unremovable, final boolean sayaCore) {
        // Not yet integrated: any deintegrate state is dropped, an armed integrate button past its
        // deadline has its label restored, the vanilla integrate button is hidden and the injected
        // one is created if it is missing.
        if (!unremovable) {
            st.deintegrateArmed = false;
            st.deintegrateBtn = null;
            // The deadline is checked on each pass, so an unconfirmed arm reverts at most about
            // 0.1 s after its 3 s window ends.
            if (st.integrateArmed && System.currentTimeMillis() > st.integrateArmDeadline) {
                st.integrateArmed = false;
                if (st.integrateBtn != null) {
                    PoReflect.invokeMethod(st.integrateBtn, "setText", AI_INTEGRATE_BTN_TEXT + " (" + PoConstants.AI_INTEGRATE_COST + ")");
                }
            }
            hideVanillaButton(kids, st, VANILLA_INTEGRATE_PREFIX);

            if (st.integrateBtn == null) {
                ButtonAPI b = PoButtonKit.makeRowButton(AI_INTEGRATE_BTN_TEXT + " (" + PoConstants.AI_INTEGRATE_COST + ")", new PoButtonKit.Click() {
                    public void onClick(Object btn, Object ev) { doIntegrate(p, st); }
                }, STACK_BTN_W, 20f);
                if (b == null) return;
                st.integrateBtn = b;
                if (sayaCore) {
                    PoHostDialogs.hover(b, "花费 " + PoConstants.AI_INTEGRATE_COST + " 全局专精点完全集成沙耶核心（替代原版故事点）：永久绑定舰船、等级 +1 并赠送一项额外精英技能。"
                            + "沙耶核心的精英技能培养无需集成即可进行；"
                            + "解除集成需 " + PoConstants.AI_DEINTEGRATE_COST + " 全局专精点且舰船战备值受损。需再次点击确认。");
                } else {
                    boolean standard = PoAICoreManager.isStandardCore(p.getAICoreId());
                    PoHostDialogs.hover(b, "花费 " + PoConstants.AI_INTEGRATE_COST + " 全局专精点完全集成该 AI 核心（替代原版故事点）：永久绑定舰船、等级 +1 并赠送一项精英技能。"
                            + "集成后可购买等级上限，解除集成需 " + PoConstants.AI_DEINTEGRATE_COST + " 全局专精点且舰船战备值受损。需再次点击确认。"
                            + (standard ? "" : "\n注意：该核心不在解除集成白名单内（支持原版四核、沙耶、UAF、兽耳薄荷），集成后将无法用专精点解除。"));
                }
                // Saya cores put the button at top right 7,30, since their skills button occupies
                // 7,7. Other cores put it at bottom right 7,43. If adding fails the reference is
                // cleared, so the next pass tries again.
                if (!(sayaCore
                        ? PoButtonKit.addToElementTR(elem, b, 7f, 30f)
                        : PoButtonKit.addToElementBR(elem, b, 7f, 43f))) {
                    st.integrateBtn = null;
                    return;
                }
                st.ours.add(b);
            }
            return;
        }

        // Once integrated, the integrate button references are dropped; the old widget stays in
        // the row's set until the row is rebuilt.
        st.integrateArmed = false;
        st.integrateBtn = null;

        // 不在白名单内的核心不提供解除集成按钮。
        if (!PoAICoreManager.isStandardCore(p.getAICoreId())) {
            st.deintegrateArmed = false;
            st.deintegrateBtn = null;
            return;
        }

        // Same expiry rule as for integrate: an arm left unconfirmed past its 3 s deadline is
        // disarmed and its label restored.
        if (st.deintegrateArmed && System.currentTimeMillis() > st.deintegrateArmDeadline) {
            st.deintegrateArmed = false;
            if (st.deintegrateBtn != null) {
                PoReflect.invokeMethod(st.deintegrateBtn, "setText", AI_DEINTEGRATE_PREFIX + " (" + PoConstants.AI_DEINTEGRATE_COST + ")");
            }
        }

        // The reference is stored only after the button has been added, so a failed add leads to a
        // new attempt on the next pass.
        if (st.deintegrateBtn == null) {
            ButtonAPI b = PoButtonKit.makeRowButton(AI_DEINTEGRATE_PREFIX + " (" + PoConstants.AI_DEINTEGRATE_COST + ")", new PoButtonKit.Click() {
                public void onClick(Object btn, Object ev) { doDeintegrate(p, st, elem); }
            }, STACK_BTN_W, 20f);
            if (b == null) return;
            if (sayaCore) {
                // The CR loss is shown as a rounded percentage; a value of 0.1 shows as 10%.
                PoHostDialogs.hover(b, "花费 " + PoConstants.AI_DEINTEGRATE_COST + " 全局专精点解除集成：舰船战备值 -" + Math.round(PoConstants.AI_DEINTEGRATE_CR_LOSS * 100.0) + "%，核心返回货舱"
                        + "（已培养的沙耶核心精英技能进度会保留）。需再次点击确认。");
            } else {
                PoHostDialogs.hover(b, "花费 " + PoConstants.AI_DEINTEGRATE_COST + " 全局专精点解除集成：舰船战备值 -" + Math.round(PoConstants.AI_DEINTEGRATE_CR_LOSS * 100.0) + "%，"
                        + "退还已购等级花费及重置消耗的故事点，核心返回货舱。需再次点击确认。");
            }
            // The deintegrate button takes the integrate button's spot on Saya rows (30) and goes
            // below the two stacked buttons on other cores (53).
            int deintegrateY = sayaCore ? 30 : 53;
            if (!PoButtonKit.addToElementTR(elem, b, 7f, deintegrateY)) return;
            st.ours.add(b);
            st.deintegrateBtn = b;
        }
    }

    /** Saya-core：隐藏原版精英按钮（opacity=0 + setEnabled(false) + setClickable(false) + 清空文本 + 吞回调）。 */
    private void suppressSayaVanillaEliteButton(final List<?> kids, final ElemState st) {
        // Text is trimmed and a trailing "..." or "…" is removed before exact matching against the
        // known Chinese and English labels, so shortened labels still match.
        if (kids == null) return;
        for (Object k : kids) {
            if (!(k instanceof ButtonAPI)) continue;
            if (st.ours.contains(k)) continue;
            ButtonAPI b = (ButtonAPI) k;
            String raw = b.getText();
            if (raw == null) continue;
            String t = raw.trim();
            if (t.endsWith("...")) t = t.substring(0, t.length() - 3);
            if (t.endsWith("…")) t = t.substring(0, t.length() - 1);
            if (!VANILLA_ELITE_PREFIX.equals(t) && !"Learn Elite Skill".equals(t) && !"Learn Elite Skills".equals(t)) continue;

            try {
                b.setOpacity(0.0f);
                b.setEnabled(false);
                b.setClickable(false);
                // Blanking the text also keeps later prefix checks such as hasVanillaAIButtons
                // from matching this button again.
                PoReflect.invokeMethod(b, "setText", "");
            } catch (Throwable ignored) { }

            // The listener is swapped only the first time this widget is seen in this row
            // generation.
            if (st.noopTaken.add(k)) {
                PoReflect.setListener(k, new PoCallbackListener(new PoButtonKit.Click() {
                    public void onClick(Object b2, Object ev) { }
                }));
            }
        }
    }

    /** 我方进度条通用更新（AI 核心行与 Saya-core 行使用）。人类行有专属实现。 */
    private void updateMasteryBar(Object elem, ElemState st, String tip, float ratio, boolean maxed) {
        // The bar is injected once at a fixed spot (220,30, size 240×20); after that only its
        // tooltip and fill change.
        if (st.masteryBar == null) {
            st.masteryBar = PoMasteryBar.inject(elem, 220f, 30f, 240f, 20f, tip);
        } else {
            st.masteryBar.setTooltip(tip);
        }
        if (st.masteryBar != null) st.masteryBar.setRatio(ratio, maxed);
    }

    /** 把 AI 核心行原版等级条的文字改为当前等级（达上限时标注最大值）；只处理第一个等级条。 */
    private static void updateAILevelBarText(List<?> kids, int level, int ceiling) {
        // The text is changed only on the first child that is an instance of the resolved bar
        // class; the method returns right after it. Example: level 8 at ceiling 8 gives "等级 8
        // [最大值] ".
        if (NULL_BAR_CLASS == null || kids == null) return;
        final String newLabel = (level >= ceiling) ? "等级 " + level + " [最大值] " : "等级 " + level;
        try {
            for (Object k : kids) {
                if (!NULL_BAR_CLASS.isInstance(k)) continue;
                Object labelBtn = PoReflect.invokeGetter(k, "getLabel");
                // The bar's label may be a LabelAPI or some other object; the second case is read
                // and written through reflective getText and setText.
                if (labelBtn instanceof LabelAPI) {
                    LabelAPI lb = (LabelAPI) labelBtn;
                    if (!newLabel.equals(lb.getText())) lb.setText(newLabel);
                } else if (labelBtn != null) {
                    Object cur = PoReflect.invokeGetter(labelBtn, "getText");
                    if (!newLabel.equals(cur)) PoReflect.invokeMethod(labelBtn, "setText", newLabel);
                }
                return;
            }
        } catch (Throwable ignored) { }
    }

    /** 集成执行。双击确认：arm=false 时拦本次点击置 armed、按钮文案改「确认集成？」3s 超时回文案；arm=true 且未超时真集成。成功刷新行、失败重置按钮文案。 */
    private void doIntegrate(PersonAPI p, ElemState st) {
        // A disabled button ignores clicks. Sequence: the first click arms it and sets the 3 s
        // deadline; a second click in time integrates; a second click after the deadline only
        // disarms and restores the label, so a third click arms it again.
        ButtonAPI b = st.integrateBtn;
        if (b != null && !b.isEnabled()) return;
        long now = System.currentTimeMillis();

        if (!st.integrateArmed) {
            st.integrateArmed = true;
            st.integrateArmDeadline = now + AI_DEINTEGRATE_ARM_MS;
            if (b != null) PoReflect.invokeMethod(b, "setText", "确认集成？");
            return;
        }
        if (now > st.integrateArmDeadline) {
            st.integrateArmed = false;
            if (b != null) PoReflect.invokeMethod(b, "setText", AI_INTEGRATE_BTN_TEXT + " (" + PoConstants.AI_INTEGRATE_COST + ")");
            return;
        }

        // The armed flag is cleared before the action, so a failed attempt needs two new clicks.
        st.integrateArmed = false;
        PoCapManager.ActionResult r = PoAICoreManager.integrate(p);
        PoHostDialogs.message(r);
        // On success the row is rebuilt; on failure, or a null result, the label returns to its
        // normal text.
        if (r != null && r.ok) {
            recreateElement(p);
        } else if (b != null) {
            PoReflect.invokeMethod(b, "setText", AI_INTEGRATE_BTN_TEXT + " (" + PoConstants.AI_INTEGRATE_COST + ")");
        }
    }

    /** 双击确认：arm=false 时拦本次点击置 armed、按钮文案改「确认解除？」3s 超时回文案；arm=true 且未超时真解除。成功则立即从 officerList 移除该 elem 并 collapseEmptySlots；
     *  业务失败不动列表、重置按钮文案。 */
    private void doDeintegrate(PersonAPI p, ElemState st, Object elem) {
        // Arming works as in doIntegrate. On success the row is removed from the current list,
        // empty slots are closed up and its state is dropped, since the core has left the ship and
        // will not come back to this list.
        ButtonAPI b = st.deintegrateBtn;
        if (b != null && !b.isEnabled()) return;
        long now = System.currentTimeMillis();

        if (!st.deintegrateArmed) {
            st.deintegrateArmed = true;
            st.deintegrateArmDeadline = now + AI_DEINTEGRATE_ARM_MS;
            if (b != null) PoReflect.invokeMethod(b, "setText", AI_DEINTEGRATE_ARMED);
            return;
        }
        if (now > st.deintegrateArmDeadline) {
            st.deintegrateArmed = false;
            if (b != null) PoReflect.invokeMethod(b, "setText", AI_DEINTEGRATE_PREFIX + " (" + PoConstants.AI_DEINTEGRATE_COST + ")");
            return;
        }

        st.deintegrateArmed = false;
        PoCapManager.ActionResult r = PoAICoreManager.deintegrate(p);
        PoHostDialogs.message(r);
        if (r != null && r.ok) {
            try {
                if (currentList != null && elem != null) {
                    PoReflect.invokeMethod(currentList, "removeItem", elem);
                    PoReflect.invokeMethod(currentList, "collapseEmptySlots", Boolean.TRUE);
                }
            } catch (Throwable ignored) { }
            elemStates.remove(elem);
        } else if (b != null) {
            PoReflect.invokeMethod(b, "setText", AI_DEINTEGRATE_PREFIX + " (" + PoConstants.AI_DEINTEGRATE_COST + ")");
        }
    }

    /** 注入「共用全局:开/关」切换按钮（全局专精点面板行）。点击翻转 humanSubsidy 并同步按钮文案。 */
    private void injectSubsidyToggle(final Object elem, ElemState st) {
        // The one-element array lets the click listener reach the button, which only exists after
        // the listener has been built.
        final ButtonAPI[] ref = new ButtonAPI[1];
        ButtonAPI b = PoButtonKit.makeRowButton(
                PoPersist.getGlobalPool().isHumanSubsidy() ? SUBSIDY_BTN_ON : SUBSIDY_BTN_OFF,
                new PoButtonKit.Click() {
                    public void onClick(Object btn, Object ev) {
                        // The flag is read from persistence at click time, so each click inverts
                        // whatever is stored now.
                        boolean on = PoPersist.getGlobalPool().isHumanSubsidy();
                        PoPersist.getGlobalPool().setHumanSubsidy(!on);
                        if (ref[0] != null) PoReflect.invokeMethod(ref[0], "setText",
                                !on ? SUBSIDY_BTN_ON : SUBSIDY_BTN_OFF);
                        PoHostDialogs.message(PoCapManager.ActionResult.success(
                                !on ? "已开启共用全局专精点：个人不足时自动使用全局专精点"
                                    : "已关闭共用全局专精点：人类军官仅使用个人专精点"));
                    }
                }, 120f, 18f);
        ref[0] = b;
        if (b == null) return;
        PoHostDialogs.hover(b, "开启：军官个人专精点不足时，自动使用全局专精点。\n关闭：人类军官仅使用个人专精点（不影响 AI 核心）。");
        // The button joins the row's set only if it was added; otherwise processElement adds it
        // again on the next pass.
        if (!PoButtonKit.addToElementTR(elem, b, 235f, 36f)) return;
        st.ours.add(b);
    }

    /** 人类军官进度条：进度 = 可用专精点 / 下次等级上限花费，满级标满；等级轴锁定时进度为 0。
     *  悬浮提示显示等级上限、精英上限、精英技能与专精点。 */
    private void updateHumanMasteryBar(Object elem, PersonAPI p, ElemState st) {
        // The level axis counts as blocked for mercenaries, fixed-system locks, mod-blocked
        // officers, native level limits, or when the level-up plugin ignores the keys; the elite
        // axis only checks mercenary, mod block and native elite limit.
        PoOfficerData od = PoPersist.getOfficerData(p.getId());
        // 等级轴锁定：雇佣军官、固定体系锁定、模组禁止、原版上限限制，或升级插件不遵循键值。
        boolean merc = Misc.isMercenary(p);
        boolean modOfficerBlocked = PoCapManager.modOfficerModBlocked(p);
        boolean nativeCap = PoCapManager.isNativeLimited(p, false);
        boolean levelRuleBlocked = merc || PoCapManager.fixedSystemLocked(p) || modOfficerBlocked || nativeCap
                || !PoCapManager.officerLevelupPluginHonorsKeys();
        boolean nativeEliteCap = PoCapManager.isNativeLimited(p, true);
        boolean eliteRuleBlocked = merc || modOfficerBlocked || nativeEliteCap;
        // When a native limit applies, the native maximum is shown instead of the effective one.
        int curMax = nativeCap ? PoCapManager.nativeMaxLevel(p) : PoCapManager.effectiveMaxLevel(p);
        int ceiling = PoCapManager.ceilingLevel(p, od);
        boolean atCap = curMax >= ceiling;
        int nextCost = PoCapManager.nextLevelCapCost(od);
        double localPool = od.points;      // 个人专精点（标签里显示）
        double pool = PoPersist.getGlobalPool().points;       // 全局专精点
        // The bar uses this combined effective balance, while the tooltip shows the personal and
        // global pools separately.
        double availPts = PoPersist.effectiveBalance(p.getId());
        // 精英技能上限进度
        int eliteEffMax   = nativeEliteCap ? PoCapManager.nativeMaxElite(p) : PoCapManager.effectiveMaxElite(p);
        int eliteCeiling  = PoCapManager.ceilingElite(p, od);
        int eliteCostNext = PoCapManager.nextEliteCapCost(od);
        int eliteUpgradeable = PoCapManager.nextEliteSkillCost(p);
        int eliteOwned       = PoEconomy.countEliteSkills(p.getStats());
        // 状态文案
        String mercNote   = merc         ? "（雇佣军官不可修改）" : (levelRuleBlocked ? "（已锁定）" : "");

        // Example: current maximum 6, ceiling 8, next cost 25 gives "等级上限：6（还可提升 2 次，下次 25）"; a
        // blocked level axis shows only the lock note.
        String tip = "等级上限：" + curMax + (levelRuleBlocked ? mercNote : (atCap
                ? "（已达上限）"
                : "（还可提升 " + (ceiling - curMax) + " 次，下次 " + nextCost + "）"))
                + "\n精英上限：" + eliteEffMax + (merc
                ? "（雇佣军官不可修改）"
                : (eliteRuleBlocked ? "（已锁定）" : (eliteEffMax >= eliteCeiling
                ? "（已达上限）"
                : "（还可提升 " + Math.max(0, eliteCeiling - eliteEffMax) + " 次，下次 " + eliteCostNext + "）")))
                + "\n精英技能：已有 " + eliteOwned + " 个，下次升级 " + eliteUpgradeable
                + "\n个人专精点：" + PoEconomy.fmtPoints(localPool) + (PoPersist.getGlobalPool().isHumanSubsidy()
                        ? "，全局专精点：" + PoEconomy.fmtPoints(pool)
                        : "（仅使用个人）");

        if (st.masteryBar == null) {
            st.masteryBar = PoMasteryBar.inject(elem, 220f, 30f, 240f, 20f, tip);
        } else {
            st.masteryBar.setTooltip(tip);
        }
        if (st.masteryBar != null) {
            // A blocked axis shows an empty bar that is not marked maxed. Otherwise the fill is
            // the balance over the next cost, so a balance of 10 against a cost of 25 gives 0.4.
            if (levelRuleBlocked) st.masteryBar.setRatio(0f, false);
            else st.masteryBar.setRatio(atCap ? 1f : (nextCost > 0 ? (float) Math.min(1.0, availPts / nextCost) : 1f), atCap);
        }
    }

    /**
     * Three buttons are stacked at bottom right at heights 44, 22 and 0. The vanilla elite, respec
     * and mentor buttons are hidden only when all three injected ones exist, so a failed add
     * leaves the vanilla controls usable.
     */
    private boolean injectStack(Object elem, List<?> kids, final PersonAPI p, ElemState st) {
        boolean allOk = true;

        if (ourButton(kids, CAP_BTN_TEXT, st, false) == null) {
            ButtonAPI b = PoButtonKit.makeRowButton(CAP_BTN_TEXT, new PoButtonKit.Click() {
                public void onClick(Object btn, Object ev) {
                    PoCapDialog.open(p, new Runnable() {
                        public void run() { recreateElement(p); }
                    });
                }
            }, STACK_BTN_W, 20f);
            if (b == null || !PoButtonKit.addToElementBR(elem, b, 7f, 44f)) {
                allOk = false;
            } else {
                st.ours.add(b);
            }
        }
        if (ourButton(kids, ELITE_PICK_BTN_TEXT, st, false) == null) {
            ButtonAPI b = PoButtonKit.makeRowButton(ELITE_PICK_BTN_TEXT, new PoButtonKit.Click() {
                public void onClick(Object btn, Object ev) {
                    PoElitePickDialog.open(p, new Runnable() {
                        public void run() { recreateElement(p); }
                    });
                }
            }, STACK_BTN_W, 20f);
            if (b == null || !PoButtonKit.addToElementBR(elem, b, 7f, 22f)) {
                allOk = false;
            } else {
                st.ours.add(b);
            }
        }
        if (ourButton(kids, MENTOR_BTN_TEXT, st, false) == null) {
            ButtonAPI b = PoButtonKit.makeRowButton(MENTOR_BTN_TEXT, new PoButtonKit.Click() {
                public void onClick(Object btn, Object ev) {
                    PoMentorDialog.open(p, new Runnable() {
                        public void run() { recreateElement(p); }
                    });
                }
            }, STACK_BTN_W, 20f);
            if (b == null || !PoButtonKit.addToElementBR(elem, b, 7f, 0f)) {
                allOk = false;
            } else {
                st.ours.add(b);
            }
        }
        if (allOk) {
            hideVanillaButton(kids, st, VANILLA_ELITE_PREFIX);
            hideVanillaButton(kids, st, VANILLA_RESPEC_PREFIX);
            hideVanillaButton(kids, st, VANILLA_MENTOR_PREFIX);
        }
        return allOk;
    }


    /** 隐藏原版称号按钮并注入「专精」按钮：点击后显示个人/全局专精点及可提升的上限次数。 */
    private void injectViewButton(Object elem, List<?> kids, final PersonAPI p, ElemState st) {
        // The vanilla title button is hidden on every pass, but the view button is created only
        // once per row generation.
        hideVanillaButton(kids, st, OE_TAG_PREFIX);
        if (ourButton(kids, VIEW_BTN_TEXT, st, false) != null) return;
        ButtonAPI b = PoButtonKit.makeRowButton(VIEW_BTN_TEXT, new PoButtonKit.Click() {
            public void onClick(Object btn, Object ev) {
                PoOfficerData od = PoPersist.getOfficerData(p.getId());
                // The balance is rounded down before counting how many raises it can pay for.
                double avail = Math.floor(PoPersist.effectiveBalance(p.getId()));
                int levelReset = od.levelPriceReset;
                int eliteCapReset = od.eliteCapPriceReset;
                boolean merc = Misc.isMercenary(p);
                boolean lockLevel = merc || PoCapManager.fixedSystemLocked(p)
                        || PoCapManager.modOfficerModBlocked(p) || PoCapManager.isNativeLimited(p, false)
                        || !PoCapManager.officerLevelupPluginHonorsKeys();
                boolean lockElite = merc || PoCapManager.modOfficerModBlocked(p) || PoCapManager.isNativeLimited(p, true);
                // Pending raises are the gap between ceiling and current maximum, at least 0, and
                // forced to 0 when that axis is locked.
                int pendingLv = lockLevel ? 0 : Math.max(0, PoCapManager.ceilingLevel(p, od) - PoCapManager.effectiveMaxLevel(p));
                int pendingEc = lockElite ? 0 : Math.max(0, PoCapManager.ceilingElite(p, od) - PoCapManager.effectiveMaxElite(p));
                // The next tier to price is purchases minus price resets plus one, at least 1. For
                // example, 3 purchases with 1 reset starts at tier 3.
                int lvStart = Math.max(1, od.levelsPurchased - levelReset + 1);
                int affordLv = pendingLv > 0 ? countRaises(lvStart, lvStart + pendingLv - 1, avail, /* elite= */ 0) : 0;
                int ecStart = Math.max(1, od.elitePurchases - eliteCapReset + 1);
                int affordEc = pendingEc > 0 ? countRaises(ecStart, ecStart + pendingEc - 1, avail, /* elite= */ 1) : 0;
                message(p.getRank() + " " + p.getNameString()
                        + "：个人专精点 " + fmtPoints(od.points)
                        + "，全局专精点 " + fmtPoints(PoPersist.getGlobalPool().points)
                        + (PoPersist.getGlobalPool().isHumanSubsidy() ? "" : "（仅使用个人）")
                        + "，可提升 " + affordLv + " 次等级上限、" + affordEc + " 次精英上限", true);
            }
        }, VIEW_BTN_W, 20f);
        if (b == null) return;
        if (!PoButtonKit.addToElementTR(elem, b, VIEW_BTN_X, 7f)) return;
        st.ours.add(b);
    }

    /** 从 fromTier 到 toInclusive 逐级扣费，返回 avail 足够连续支付的次数；axis 0=等级上限，1=精英上限。avail 非有限或非正时返回 0。 */
    private static int countRaises(int fromTier, int toInclusive, double avail, int axis) {
        // Example: 100 available with tier costs 30, 40 and 50 pays 30 (70 left) and 40 (30 left),
        // then stops at 50, returning 2. The 1e-6 slack absorbs rounding error, and a NaN cost
        // fails the comparison and stops the loop.
        if (!Double.isFinite(avail) || avail <= 0) return 0;
        int n = 0;
        double remain = avail;
        for (int tier = fromTier; tier <= toInclusive; tier++) {
            double cost = axis == 0 ? PoEconomy.levelCost(tier) : PoEconomy.eliteCapCost(tier);
            if (!Double.isFinite(remain) || !(remain + 1e-6 >= cost)) break;
            remain -= cost;
            n++;
        }
        return n;
    }


    /** 失活原版技能图标：按按钮尺寸识别，并把点击回调替换为空操作。 */
    private void passivateSkillIcons(Object elem, ElemState st) {
        // Matching icons are gathered again on every pass; the passivated set ensures each icon's
        // listener is replaced only once.
        List<ButtonAPI> hits = new ArrayList<ButtonAPI>();
        collectSkillSizedButtons(elem, hits, 0);
        for (final ButtonAPI b : hits) {
            if (!st.passivated.add(b)) continue;
            PoReflect.setListener(b, new PoCallbackListener(new PoButtonKit.Click() {
                public void onClick(Object btn, Object ev) { }
            }));
        }
    }

    /** 收集 elem 子树内所有 54~58 px 的按钮（原版技能图标特征）。depth>MAX_DFS_DEPTH 时截断。 */
    private void collectSkillSizedButtons(Object element, List<ButtonAPI> out, int depth) {
        // Depths 0 through 6 are searched. Buttons are matched by size and never descended into;
        // other children are searched recursively.
        if (depth > MAX_DFS_DEPTH || element == null) return;
        List<?> kids = childrenOf(element);
        if (kids == null) return;
        for (Object o : kids) {
            if (o instanceof ButtonAPI) {
                ButtonAPI b = (ButtonAPI) o;
                try {
                    float w = b.getPosition().getWidth();
                    float h = b.getPosition().getHeight();
                    if (w >= SKILL_BTN_MIN && w <= SKILL_BTN_MAX && h >= SKILL_BTN_MIN && h <= SKILL_BTN_MAX) {
                        out.add(b);
                    }
                } catch (Throwable ignored) { }
                // 不递归入按钮内部
                continue;
            }
            // 非按钮：递归查找
            if (o != null) collectSkillSizedButtons(o, out, depth + 1);
        }
    }

    /** 注入只读的「全局专精点」显示按钮；brAnchor 为 true 时贴右下，否则贴右上。 */
    private void injectBalanceLabel(Object elem, String text, float x, float y, float width, ElemState st, boolean brAnchor) {
        // A disabled button with a no-op listener serves as a read-only label.
        ButtonAPI b = PoButtonKit.makeRowButton(text, new PoButtonKit.Click() {
            public void onClick(Object btn, Object ev) { }
        }, width, 18f);
        if (b == null) return;
        try { b.setEnabled(false); } catch (Throwable ignored) { }
        boolean ok = brAnchor
                ? PoButtonKit.addToElementBR(elem, b, x, y)
                : PoButtonKit.addToElementTR(elem, b, x, y);
        if (!ok) return;
        st.ours.add(b);
    }

    private static String fmtPoints(double p) {
        return PoEconomy.fmtPoints(p);
    }

    /**
     * Only the row's own injected buttons are checked, by exact text or by prefix. Callers pass a
     * non-null child list, since the loop does not check for null.
     */
    private ButtonAPI ourButton(List<?> kids, String prefix, ElemState st, boolean isPrefixMatch) {
        for (Object k : kids) {
            if (!(k instanceof ButtonAPI)) continue;
            if (!st.ours.contains(k)) continue;
            ButtonAPI b = (ButtonAPI) k;
            String t = b.getText();
            if (t == null) continue;
            if (isPrefixMatch ? t.startsWith(prefix) : t.equals(prefix)) return b;
        }
        return null;
    }

    private static List<?> childrenOf(Object uiComp) {
        if (uiComp == null) return null;
        // Any result that is not a List, including a failed reflective call, is reported as null.
        Object c = PoReflect.invokeGetter(uiComp, "getChildrenNonCopy");
        return c instanceof List<?> ? (List<?>) c : null;
    }

    private void recreateElement(PersonAPI p) {
        try {
            // Rows are searched in the dialog stored in cpdRef. Every row whose person is the same
            // object as p is recreated and processed again right away. processElement then sees a
            // new first child and resets that row's state.
            Object list = PoReflect.invokeGetter(cpdRef, "getListOfficers");
            Object raw = list == null ? null : PoReflect.invokeGetter(list, "getItems");
            if (!(raw instanceof List)) return;
            for (Object elem : (List<?>) raw) {
                OfficerDataAPI od = (OfficerDataAPI) PoReflect.invokeGetter(elem, "getOfficerData");
                if (od == null || od.getPerson() != p) continue;
                // 直接 recreate() 然后立刻同步重注入，避免「下一帧 advance 才注入」的一帧空窗。
                PoReflect.invokeMethod(elem, "recreate");
                try { processElement(elem); } catch (Throwable t) {
                        log.error("军官专精：重建后立即重注入失败", t);
                    }
            }
        } catch (Throwable t) {
            log.error("军官专精：元素重建失败", t);
        }
    }

    private static boolean isLevelUpText(String t) {
        // Buttons with level-up text are never hidden, even when their text also begins with a
        // hidden prefix.
        return t != null && (t.contains("升级") || t.contains("等级提高") || t.contains("等级提升"));
    }

    /** 接管原版升级选技能弹窗（com.fs.starfarer.coreui.B，标题含"学习"/"to learn"）：打开我方 PoLevelPickDialog 并关闭原版弹窗。
     *  lastHijackedDialog 防止同一弹窗被重复接管。 */
    private void hijackLevelUpDialog(UIPanelAPI coreUI) {
        // While the mod's own level-pick dialog is open nothing is taken over. Candidates are core
        // UI children of the named class whose labels contain "学习" or "to learn".
        if (PoLevelPickDialog.isOpen()) return;
        List<?> kids = childrenOf(coreUI);
        if (kids == null) return;
        for (Object o : kids) {
            if (o == null) continue;
            if (!o.getClass().getName().equals("com.fs.starfarer.coreui.B")) continue;
            if (!isLevelUpPickDialog(o)) continue;
            if (o == lastHijackedDialog) continue;
            // The popup is recorded before the officer is read, so a popup whose officer cannot be
            // read is not attempted again on later passes.
            lastHijackedDialog = o;

            final PersonAPI officer = officerOfDialog(o);
            if (officer == null) {
                log.warn("军官专精：升级弹窗劫持失败（读不出军官），保留原版弹窗");
                return;
            }
            PoLevelPickDialog.open(officer, new Runnable() {
                public void run() { recreateElement(officer); }
            });
            // If the mod's dialog did not open because there was nothing to pick, the vanilla
            // popup is still dismissed; on any other failure it is left in place so the player can
            // still level up.
            if (!PoLevelPickDialog.isOpen()) {
                // 我方面板因无可选项未打开时仍关闭原版弹窗；其它构建失败保留原版弹窗
                if (PoLevelPickDialog.wasLastOpenEmptyEligible()) {
                    try { PoReflect.invokeMethod(o, "dismiss", 1); } catch (Throwable ignored) { }
                    return;
                }
                log.warn("军官专精：我方升级弹窗构建失败，保留原版弹窗");
                return;
            }
            try {
                PoReflect.invokeMethod(o, "dismiss", 1);
            } catch (Throwable t) {
                log.error("军官专精：原版升级弹窗关闭失败", t);
            }
            log.info("军官专精：升级弹窗已接管原版弹窗（军官=" + officer.getNameString() + "）");
            return;
        }
    }

    /**
     * A popup qualifies if any LabelAPI among its field values has String text containing "学习" or
     * "to learn".
     */
    private static boolean isLevelUpPickDialog(Object dialog) {
        List<?> values = PoReflect.fieldValues(dialog);
        if (values == null) return false;
        for (Object v : values) {
            if (!(v instanceof LabelAPI)) continue;
            Object txt = PoReflect.invokeGetter(v, "getText");
            if (!(txt instanceof String)) continue;
            String s = (String) txt;
            if (s.contains("学习") || s.contains("to learn")) return true;
        }
        return false;
    }

    /**
     * Only the first OfficerDataAPI field decides the result; its person is returned even if null,
     * and only an exception moves the search on to the next field.
     */
    private static PersonAPI officerOfDialog(Object dialog) {
        List<?> values = PoReflect.fieldValues(dialog);
        if (values == null) return null;
        for (Object v : values) {
            if (!(v instanceof OfficerDataAPI)) continue;
            try {
                return ((OfficerDataAPI) v).getPerson();
            } catch (Throwable ignored) { }
        }
        return null;
    }

    /**
     * Hiding (zero opacity, disabled, not clickable) is applied again on every pass, while the
     * listener swap happens once per widget through noopTaken. The row's own buttons and level-up
     * buttons are always skipped.
     */
    private void hideVanillaButton(List<?> kids, ElemState st, String prefix) {
        for (Object k : kids) {
            if (!(k instanceof ButtonAPI)) continue;
            if (st.ours.contains(k)) continue;
            ButtonAPI b = (ButtonAPI) k;
            String t = b.getText();
            if (isLevelUpText(t)) continue;
            if (t == null || !t.startsWith(prefix)) continue;

            try {
                b.setOpacity(0.0f);
                b.setEnabled(false);
                b.setClickable(false);
            } catch (Throwable ignored) { }

            if (st.noopTaken.add(k)) {
                PoReflect.setListener(k, new PoCallbackListener(new PoButtonKit.Click() {
                    public void onClick(Object b2, Object ev) { }
                }));
            }
        }
    }

    private void message(String s, boolean success) {
        try {
            CampaignUIAPI ui = Global.getSector().getCampaignUI();
            if (ui == null || ui.getMessageDisplay() == null) return;
            // Success messages use the positive highlight colour and failures the negative one;
            // when the campaign UI or its message display is missing, nothing is shown.
            Color color = success ? Misc.getPositiveHighlightColor() : Misc.getNegativeHighlightColor();
            ui.getMessageDisplay().addMessage(s, color);
        } catch (Throwable t) {
            log.error("军官专精：消息显示失败", t);
        }
    }
}
