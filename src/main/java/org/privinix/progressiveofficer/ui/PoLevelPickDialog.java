/*
 * Runs a modal skill-pick dialog that levels up one officer in the chosen combat skill. open()
 * collects the eligible skills and shows a story-point-style dialog whose description area is
 * built by buildGrid, and whose confirm button runs applySelection. The grid uses native icon
 * buttons with hover fading where it can, and otherwise plain images under transparent hit
 * buttons. All state is static and shared by one dialog at a time. close() and clearState() reset
 * it, and hostGeneration makes close callbacks from earlier dialogs do nothing.
 */
package org.privinix.progressiveofficer.ui;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BaseStoryPointActionDelegate;
import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.characters.SkillSpecAPI;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.ui.ButtonAPI;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;
import com.fs.starfarer.rpg.Person;
import com.fs.starfarer.ui.impl.W;
import com.fs.starfarer.ui.interfacenew;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.privinix.progressiveofficer.PoAICoreManager;
import org.privinix.progressiveofficer.PoCapManager;
import org.privinix.progressiveofficer.PoEconomy;

/**
 * 军官专精：手动升级选技能弹窗。
 *
 * 借 BaseStoryPointActionDelegate 经 PoHostDialogs.show 显示标准选择窗，选出目标技能后
 * 直接对该军官调用 OfficerDataAPI.levelUp(skillId)。
 *
 * 图标优先使用原生技能图标（W.o00000），构建失败时 buildGrid 以 catch(Throwable)
 * 降级为图片网格。
 */

public final class PoLevelPickDialog {

    private static final Logger LOG = Global.getLogger(PoLevelPickDialog.class);

    // === 图标尺寸等参数 ===
    private static final float ICON = 64f; // 图标边长
    private static final float CELL_H = ICON + 2f; // 单元格高
    /**
     * With 8 columns of 64 plus 8 gap, the grid is 8*72-8 = 568 wide, which fits inside DIALOG_W.
     */
    private static final int COLS = 8; // 每行 8 个
    private static final float GAP = 8f; // 图标之间的间距
    private static final float DIALOG_W = 640f;

    // 未选中的图标透明度
    private static final float UNSELECTED_OPACITY = 0.5f;
    // 悬停时透明度
    private static final float HOVER_OPACITY = 1.0f;

    // 图标按钮的辉光/高亮亮度
    private static final float VANILLA_GLOW_BRIGHTNESS = 0.25f;
    private static final float VANILLA_HIGHLIGHT_BRIGHTNESS = 0.5f;

    private static final String SOUND_CLICK = "ui_button_pressed";
    /**
     * Used both as the delegate's confirm sound and played again after levelUp succeeds.
     */
    private static final String SOUND_CONFIRM = "ui_char_level_up";

    /**
     * Fully transparent fill for the fallback hit buttons, so the skill image under each one stays
     * visible.
     */
    private static final Color TRANSPARENT = new Color(0, 0, 0, 0);

    // === UI 运行时状态 ===
    private static PersonAPI person;
    /**
     * May be null. It runs after a level-up, or when confirm is pressed with nothing picked, and
     * it is passed on when the dialog reopens itself.
     */
    private static Runnable onRowChange;
    //弹窗容器(show 返回的不透明引用)、当前选中技能 id
    private static Object host;
    /**
     * Holds the skill id, not an index. Both grid modes map it back to a slot with
     * eligible.indexOf.
     */
    private static String selected;
    // 当前显示的可选技能列表
    private static final List<String> eligible = new ArrayList<>();
    // 候选技能图标按钮
    private static final List<ButtonAPI> iconButtons = new ArrayList<>();
    // 每个 iconButtons 当前实际设过的透明度
    private static float[] opacityCache = new float[0];
    // 降级路径图标元素
    private static final List<TooltipMakerAPI> iconElements = new ArrayList<>();

    /**
     * Set true only after buildNativeGrid finishes without throwing. HoverPlugin does nothing
     * while it is false.
     */
    private static boolean nativeMode; // 原生 UI 组装成功
    private static boolean lastOpenEmptyEligible; // 最近一次打开：是否因“无可选技能”而放弃
    /**
     * open and close both increment this. A close callback compares its captured value against it,
     * so a late callback from an earlier host cannot clear a newer dialog.
     */
    private static int hostGeneration; // 每次打开/关闭递增，使旧 host 的关闭回调失效

    private PoLevelPickDialog() {
    }

    /**
     * 此弹窗是否正在显示。host 为 null 表示已关闭/未开——show() 返回 null 时
     * 不会锁死重开。
     */
    public static boolean isOpen() {
        return host != null;
    }

    /**
     * 最近一次 {@link #open} 是否因“该军官可选技能已全部学完”而放弃打开。
     */
    public static boolean wasLastOpenEmptyEligible() {
        return lastOpenEmptyEligible;
    }

    /**
     * 打开弹窗（先关闭已有的）。person 为目标军官，onRowChange 为可空回调，
     * 在升级或取消后调用。
     * CoreUI 为空或宿主构造失败时直接返回，isOpen() 仍为 false，可再次打开。
     */
    public static void open(PersonAPI person, Runnable onRowChange) {
        close();
        // Reset after close() so the flag describes only this call. clearState never touches it.
        lastOpenEmptyEligible = false;

        // 本军官对象为空或军官无法被选择，则直接返回
        if (person == null || !PoEconomy.isValidTarget(person)) {
            LOG.info("军官专精：升级弹窗未打开（目标无效）");
            return;
        }

        // AI核心军官绝不进入升级弹窗
        if (PoAICoreManager.isPureAICore(person)) {
            // AI core officers are turned away silently, with no log and no message, and the
            // empty-eligible flag stays false.
            return;
        }

        // 取 CoreUI 作弹窗宿主
        UIPanelAPI coreUI = PoReflect.getCoreUI();
        if (coreUI == null) {
            LOG.info("军官专精：升级弹窗未打开（CoreUI 为空）");
            return;
        }

        // 正式开始打开弹窗，初始化相关状态
        PoLevelPickDialog.person = person;
        PoLevelPickDialog.onRowChange = onRowChange;
        selected = null;
        eligible.clear();

        // 获取军官当前等级，为空则默认为1级
        MutableCharacterStatsAPI stats = person.getStats();
        // With no stats object, level 1 is used and no skill counts as already learned.
        int level = stats == null ? 1 : stats.getLevel();

        // 候选技能：在 respecCleanSkills 内 → 战斗官技能 → 未学 → 等级满足 tier 要求
        Set<String> cleanSkills = PoCapManager.respecCleanSkills();
        // The order of getSortedSkillIds becomes the grid order, left to right and then row by
        // row.
        for (String id : Global.getSettings().getSortedSkillIds()) {
            if (!cleanSkills.contains(id)) {
                continue;
            }

            // Each skill is checked in its own try, so one bad id is skipped without ending the
            // scan.
            try {
                SkillSpecAPI spec = Global.getSettings().getSkillSpec(id);

                // 不是战斗官技能 或 该军官技能已学 或 军官等级低于技能所需等级，就跳过
                if (spec == null || !spec.isCombatOfficerSkill()
                        || (stats != null && stats.getSkillLevel(id) > 0f)
                        || !PoCapManager.tierEligible(level, spec.getTier())) {
                    // A skill is kept only if it passes all four tests: present in
                    // respecCleanSkills, a combat officer skill, skill level 0 for this officer,
                    // and tierEligible for the officer's level against the skill's tier.
                    continue;
                }

                // 该军官能学该技能
                eligible.add(id);
            } catch (Throwable ignored) {
                // 跳过无效的技能ID，继续
            }
        }

        // 无可选技能：不打开空弹窗
        if (eligible.isEmpty()) {
            // 标记为空可选
            lastOpenEmptyEligible = true;
            // The flag is set before clearState, and clearState leaves it alone, so callers can
            // read it through wasLastOpenEmptyEligible after this return.
            PoHostDialogs.message(PoCapManager.ActionResult.fail("该军官已学完全部可选战斗技能，经验已保留。"));
            LOG.info("军官专精：升级弹窗未打开（无可选技能，军官=" + person.getNameString() + "）");
            clearState();
            return;
        }

        // 标准选择窗：标题「选择要学习的技能」+ 图标网格 + 「确认」钮
        BaseStoryPointActionDelegate delegate = new BaseStoryPointActionDelegate() {
            public String getTitle() {
                return "选择要学习的技能";
            }

            public int getRequiredStoryPoints() {
                return 0;
            }

            // 标题栏不显示「故事点数」余额
            public boolean withSPInfo() {
                return false;
            }

            // 确认音效
            public String getConfirmSoundId() {
                return SOUND_CONFIRM;
            }

            public TextPanelAPI getTextPanel() {
                return PoHostDialogs.DUMMY_PANEL; // 占位文本面板
            }

            public String getLogText() {
                return null;
            }

            public void createDescription(TooltipMakerAPI tooltip) {
                PoLevelPickDialog.buildGrid(tooltip);
            }

            public void confirm() {
                PoLevelPickDialog.applySelection();
            }
        };

        // 显示弹窗；关闭回调仅对本次打开有效
        final int gen = ++hostGeneration;
        host = PoHostDialogs.show(DIALOG_W, delegate, coreUI, new Runnable() {
            public void run() {
                if (gen != hostGeneration) {
                    return;
                }

                // host is cleared first so isOpen() is false before the other fields are reset.
                host = null;
                clearState();
            }
        });

        // 弹窗未能弹开则退出
        if (host == null) {
            LOG.warn("军官专精：升级弹窗宿主构造失败（show 返回 null）");

            // 清掉军官引用
            PoLevelPickDialog.person = null;
            // Only person is cleared here. The other fields are reset by the next open or close.
            return;
        }

        LOG.info("军官专精：升级弹窗已打开（军官=" + person.getNameString() + "，候选=" + eligible.size()
                + " 项，原生图标=" + nativeMode + "）");

        // 将原生「确认」按钮文字改为「确定」，并静音其按下音效
        Object confirm = PoHostDialogs.vanillaButton(host, "确认");
        if (confirm != null) {
            PoReflect.invokeMethod(confirm, "setText", "确定");
            PoReflect.invokeMethod(confirm, "setPressSoundVolume", 0f);
        }
    }

    /**
     * 主网格构造：每行最多 8 个。先走原生技能图标，失败整体
     * 降级为纯图片网格。
     */
    private static void buildGrid(TooltipMakerAPI tooltip) {
        // Any buttons and elements left from an earlier build are dropped, and native mode stays
        // off until the native build completes.
        iconButtons.clear();
        iconElements.clear();
        nativeMode = false;

        try {
            buildNativeGrid(tooltip);
            nativeMode = true;
        } catch (Throwable t) {
            LOG.warn("军官专精：原生技能图标构建失败，降级图片方案", t);

            // 清理可能的残留
            iconButtons.clear();
            iconElements.clear();

            // 清理选择结果
            selected = null;

            // 回落到图片方案
            buildFallbackGrid(tooltip);
        }
    }

    /**
     * 原生网格：逐技能用 {@code W.o00000} 生成原生技能图标，取出其中的按钮，
     * 统一尺寸、设亮度与初始透明度并安装点击监听，再按绝对坐标排入容器。
     * 任何一步失败即抛出，由 buildGrid 降级。
     */
    private static void buildNativeGrid(TooltipMakerAPI tooltip) {
        // W.o00000 takes the concrete Person, so any other PersonAPI implementation forces the
        // fallback grid.
        if (!(PoLevelPickDialog.person instanceof Person)) {
            throw new IllegalStateException("person 非 rpg.Person：" + PoLevelPickDialog.person.getClass().getName());
        }

        Person crew = (Person) PoLevelPickDialog.person;
        // Ceiling division. For example, 9 skills give (9+7)/8 = 2 rows. The max keeps at least
        // one row.
        int rows = Math.max(1, (eligible.size() + COLS - 1) / COLS);

        // 网格宽 = 8 列图标加间距
        final float gridW = COLS * (ICON + GAP) - GAP;

        // For 2 rows the height is 2*66 + 1*8 = 140. The HoverPlugin attached here supplies the
        // hover fading.
        CustomPanelAPI container = Global.getSettings().createCustom(gridW, rows * CELL_H + (rows - 1) * GAP, new HoverPlugin());

        // Sized to eligible so every index in the loop below has a cache slot.
        opacityCache = new float[eligible.size()];

        for (int i = 0; i < eligible.size(); i++) {
            final String skillId = eligible.get(i);

            // Example: i = 9 gives column 1, row 1, so gx = 72 and gy = 1*(66+8) = 74.
            float gx = (i % COLS) * (ICON + GAP); // x
            float gy = (i / COLS) * (CELL_H + GAP); // y

            // 原生技能图标组件
            interfacenew wrap = W.o00000(crew, skillId, ICON, false);

            // 取其中的按钮组件（同时摘掉标签）
            ButtonAPI button = iconButtonOf(wrap);
            if (button == null) {
                throw new IllegalStateException("图标组件无按钮（" + skillId + "）");
            }

            // 统一按钮尺寸
            button.getPosition().setSize(ICON, ICON);

            // 缩放按钮内部显示层
            resizeNativeDisplay(button, ICON);
            // The wrap gets the full cell height, CELL_H, while the button inside stays square at
            // ICON.
            wrap.getPosition().setSize(ICON, CELL_H); // X Y

            // 取按钮渲染器中的显示层
            Object voidsuper = digVoidSuper(button);

            // setBonus(1) is applied only when getBonus returns an Integer. Any other result, null
            // included, just logs a warning, and the icon is still used.
            if (PoReflect.invokeMethod(voidsuper, "getBonus") instanceof Integer) {
                PoReflect.invokeMethod(voidsuper, "setBonus", 1);
            } else {
                LOG.warn("军官专精：升级图标 voidsuper/Oooo 挖取或反射失败（" + skillId
                        + "），亮度修正未生效");
            }
            button.setGlowBrightness(PoLevelPickDialog.VANILLA_GLOW_BRIGHTNESS);
            button.setHighlightBrightness(PoLevelPickDialog.VANILLA_HIGHLIGHT_BRIGHTNESS);

            // The starting opacity and its cache entry match, so the first hover comparison in
            // processInput starts in sync.
            button.setChecked(false); // 初始未选中
            button.setOpacity(UNSELECTED_OPACITY);
            opacityCache[i] = UNSELECTED_OPACITY;

            // 监听器：点击选择
            if (!PoReflect.setListener(button, new PoCallbackListener(
                    new PoButtonKit.Click() {
                        public void onClick(Object sender, Object payload) {
                            selectNative(skillId, button);
                        }
                    }))) {
                throw new IllegalStateException("setListener 安装失败（" + skillId + "）");
            }

            iconButtons.add(button);

            // If addComponent returns null, the wrap is left at its default position.
            PositionAPI added = container.addComponent(wrap);

            if (added != null) {
                added.inTL(gx, gy);
            }
        }

        // 将容器加入弹窗描述区，末尾留一行空白
        tooltip.addCustom(container, 6f);
        // A blank paragraph adds space below the grid.
        tooltip.addPara(" ", 4f);
    }

    /**
     * 取图标组件中的技能按钮（ButtonAPI），顺手摘掉标签（LabelAPI）。
     * 无按钮返回 null，由调用方判错。
     */
    static ButtonAPI iconButtonOf(Object parent) {
        ButtonAPI found = null;
        // Children are read by reflection. If the result is not a List, nothing is removed and
        // null is returned.
        Object copy = PoReflect.invokeGetter(parent, "getChildrenCopy");
        List<?> kids = (copy instanceof List) ? (List<?>) copy : null;

        if (kids != null) {
            // 摘掉标签会改变子组件列表，故先快照，遍历快照。
            for (Object kid : new ArrayList<Object>(kids)) {
                if (kid instanceof LabelAPI) {
                    PoReflect.invokeMethod(parent, "removeComponent", kid);
                } else if (kid instanceof ButtonAPI) {
                    found = (ButtonAPI) kid;
                }
            }
        }
        return found;
    }

    /**
     * 把按钮渲染器中的显示层面板设为 size×size，其中的图像缩为 size-8。
     */
    static void resizeNativeDisplay(ButtonAPI button, float size) {
        Object renderer = PoReflect.invokeGetter(button, "getRenderer");
        if (renderer == null) {
            return;
        }

        // The display layer is read from the renderer by field name. If it is missing or not a
        // UIPanelAPI, nothing is resized.
        Object display = PoReflect.getField(renderer, "O\u00d60000");
        if (!(display instanceof UIPanelAPI)) {
            return;
        }

        UIPanelAPI panel = (UIPanelAPI) display;

        panel.getPosition().setSize(size, size);

        // Both the image from getImage and the second field are shrunk inside the panel. For size
        // 64, each becomes 56x56.
        resizeImage(PoReflect.invokeGetter(display, "getImage"), size);
        resizeImage(PoReflect.getField(display, "\u00f8\u00d20O00"), size);
    }

    /**
     * 将图像组件设为 (n-8)×(n-8)，最小为 1。
     */
    private static void resizeImage(Object image, float n) {
        if (!(image instanceof UIComponentAPI)) {
            return;
        }

        ((UIComponentAPI) image).getPosition().setSize(Math.max(1f, n - 8f), Math.max(1f, n - 8f));
    }

    /**
     * 取按钮渲染器中的显示层字段（与 resizeNativeDisplay 同一字段）。
     */
    static Object digVoidSuper(ButtonAPI button) {
        Object renderer = PoReflect.invokeGetter(button, "getRenderer");
        if (renderer == null) {
            return null;
        }

        // Returns the same field that resizeNativeDisplay reads. The result may be null, which the
        // getBonus check in buildNativeGrid tolerates.
        return PoReflect.getField(renderer, "O\u00d60000");
    }

    // 作用：处理鼠标移动事件，进行悬浮高亮
    private static final class HoverPlugin implements CustomUIPanelPlugin {
        public void positionChanged(PositionAPI p) {
        }

        public void renderBelow(float a) {
        }

        public void render(float a) {
        }

        public void advance(float a) {
        }

        public void buttonPressed(Object btn) {
        }

        // 原生模式下按光标是否在按钮内调整透明度；选中项恒亮
        public void processInput(List<InputEventAPI> events) {
            // Hover fading runs only for a native grid in an open dialog. The fallback grid has no
            // plugin and changes opacity only on click.
            if (!nativeMode || host == null) {
                return;
            }
            if (events == null || events.isEmpty()) {
                return;
            }

            try {
                // Bounded by all three lengths, so lists of different sizes cannot cause an index
                // out of range.
                for (int i = 0; i < eligible.size() && i < iconButtons.size() && i < opacityCache.length; i++) {
                    ButtonAPI btn = iconButtons.get(i);

                    boolean inside = false;
                    for (InputEventAPI ev : events) {
                        // 跳过已消费或非鼠标事件
                        if (ev.isConsumed() || !ev.isMouseEvent()) {
                            continue;
                        }
                        if (btn.getPosition().containsEvent(ev)) {
                            inside = true;
                            break;
                        }
                    }
                    // The selected icon always stays at full opacity. Any other icon is full while
                    // the cursor is over it and 0.5 otherwise.
                    float targetOpacity = eligible.get(i).equals(selected)
                            ? HOVER_OPACITY
                            : (inside ? HOVER_OPACITY : UNSELECTED_OPACITY); // 目标透明度
                    if (opacityCache[i] != targetOpacity) {
                        btn.setOpacity(targetOpacity);
                        opacityCache[i] = targetOpacity;
                    }
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * 原生模式的点击：再次点击取消选择；否则熄灭旧选中项、点亮新项并记录。
     */
    private static void selectNative(String skillId, ButtonAPI btn) {
        playClick();

        try {
            // idx can be -1 if skillId is no longer in eligible. In that case the cache updates
            // below are skipped.
            int idx = eligible.indexOf(skillId);

            // Clicking the selected icon again unchecks it, fades it and clears the selection, so
            // confirming then just closes the dialog.
            if (skillId.equals(selected)) {
                // 再次点击 → 取消选择
                btn.setChecked(false);
                btn.unhighlight();
                btn.setOpacity(UNSELECTED_OPACITY);
                if (idx >= 0 && idx < opacityCache.length) {
                    opacityCache[idx] = UNSELECTED_OPACITY;
                }
                selected = null;
                return;
            }

            // 去除旧图标的亮点
            int old = (selected == null) ? -1 : eligible.indexOf(selected);
            if (old >= 0 && old < iconButtons.size()) {
                iconButtons.get(old).setChecked(false);
                iconButtons.get(old).unhighlight();
                iconButtons.get(old).setOpacity(UNSELECTED_OPACITY);
                if (old < opacityCache.length) {
                    opacityCache[old] = UNSELECTED_OPACITY;
                }
            }

            // 给新图标加上亮点，记录选择项
            btn.setChecked(true);
            btn.highlight();
            btn.setOpacity(HOVER_OPACITY);
            if (idx >= 0 && idx < opacityCache.length) {
                opacityCache[idx] = HOVER_OPACITY;
            }
            selected = skillId;
        } catch (Throwable t) {
            LOG.error("军官专精：升级图标选择异常", t);
        }
    }

    /**
     * 降级图标网格(原生图标不可用时)：逐技能放图片，并在其上叠一个
     * 透明按钮接收点击。
     */
    private static void buildFallbackGrid(TooltipMakerAPI tooltip) {
        try {
            // Uses the same ceiling-division rows and the same geometry as the native grid, so
            // both layouts match.
            int rows = Math.max(1, (eligible.size() + COLS - 1) / COLS); // 行数（向上取整）

            // No panel plugin is attached, so there is no hover handling in this mode.
            CustomPanelAPI container = Global.getSettings().createCustom(
                    COLS * (ICON + GAP) - GAP,
                    rows * CELL_H + (rows - 1) * GAP,
                    null); // 容器

            // 将图标网格铺到容器中
            for (int i = 0; i < eligible.size(); i++) {
                final String skillId = eligible.get(i);

                SkillSpecAPI spec = Global.getSettings().getSkillSpec(skillId);
                // A missing spec is skipped, but gx and gy still come from i, so that slot is left
                // empty.
                if (spec == null) {
                    continue; // 跳过非法技能
                }

                float gx = (i % COLS) * (ICON + GAP);
                float gy = (i / COLS) * (CELL_H + GAP);

                TooltipMakerAPI img = container.createUIElement(ICON, ICON, false);
                img.addImage(spec.getSpriteName(), ICON, ICON, 0f);
                img.setOpacity(UNSELECTED_OPACITY); // 未选中时淡化
                container.addUIElement(img).inTL(gx, gy);
                iconElements.add(img);

                // An invisible button the size of the icon is placed at the same coordinates as
                // the image and takes its clicks.
                ButtonAPI hit = PoButtonKit.makeButton(" ", new PoButtonKit.Click() {
                    public void onClick(Object s, Object d) {
                        selectFallback(skillId);
                    }
                }, TRANSPARENT, TRANSPARENT, ICON, ICON);

                if (hit != null) {
                    PositionAPI pp = container.addComponent(hit);

                    if (pp != null) {
                        pp.inTL(gx, gy);
                    }
                }
            }

            tooltip.addCustom(container, 6f);
            tooltip.addPara(" ", 4f); // 末尾留空行
        } catch (Throwable fe) {
            LOG.error("军官专精：升级选技能网格构造失败（降级路径）", fe);
        }
    }

    /**
     * 图标点击回调:切选中、重刷各图标不透明度(选中亮,其余淡)。
     */
    private static void selectFallback(String skillId) {
        playClick();
        // Clicking the selected skill again clears the selection. Any other click replaces it.
        selected = skillId.equals(selected) ? null : skillId;

        for (int i = 0; i < eligible.size() && i < iconElements.size(); i++) {
            try {
                // Each element is updated in its own try, so one failing element does not stop the
                // rest.
                iconElements.get(i).setOpacity(
                        eligible.get(i).equals(selected) ? HOVER_OPACITY : UNSELECTED_OPACITY);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * 确认回调：无选中或无军官时关闭并回调；否则校验后对军官升级所选技能，
     * 仍可继续升级则重新打开弹窗。异常时记录日志并关窗。
     */
    private static void applySelection() {
        // Confirming with nothing selected still closes the dialog and runs the callback, read
        // before close() clears it.
        if (person == null || selected == null) {
            Runnable cb = onRowChange;
            close();
            if (cb != null) {
                cb.run();
            }
            return;
        }

        // close() 会清空字段，先取本地副本
        final String pick = selected;
        final PersonAPI crew = person;
        final Runnable cb = onRowChange;
        try {
            // 取军官数据，军官已不在舰队则关窗
            OfficerDataAPI data = PoCapManager.findOfficerData(crew);
            if (data == null) {
                LOG.warn("军官专精：升级应用失败（军官已不在舰队）");
                close();
                return;
            }

            // 确认前重查：所选技能可能已被学会
            if (crew.getStats() != null && crew.getStats().getSkillLevel(pick) > 0f) {
                LOG.warn("军官专精：确认时所选技能已被学习，本次不落地（军官=" + crew.getNameString()
                        + "，技能=" + pick + "）");
                close();
                return;
            }

            // 校验等级上限与经验够不够
            if (!PoCapManager.canLevelUpNow(crew)) {
                LOG.warn("军官专精：确认时升级校验未过（上限/经验已变化），本次不落地（军官=" + crew.getNameString()
                        + "）");
                close();
                return;
            }

            // 升级所选技能
            data.levelUp(pick);
            try {
                Global.getSoundPlayer().playUISound(SOUND_CONFIRM, 1f, 1f);
            } catch (Throwable st) {
                LOG.error("军官专精：升级确认音效播放失败", st);
            }
            
            LOG.info("军官专精：手动升级（军官=" + crew.getNameString()
                    + "，技能=" + pick + "，等级=" + crew.getStats().getLevel() + "）");

            // 回调外部，刷新界面
            if (cb != null) {
                // The callback runs before any reopen, so the caller refreshes with the new skill
                // applied.
                cb.run();
            }

            // 仍可继续升级则重新打开弹窗
            if (PoCapManager.canLevelUpNow(crew)) {
                open(crew, cb);
                return;
            }
            
            // 无需 auto-open，关窗
            close();
        } catch (Throwable t) {
            // Any exception from levelUp or the checks is logged, and the dialog is closed without
            // running the callback.
            LOG.error("军官专精：手动升级失败", t);
            close();
        }
    }

    /**
     * 关闭弹窗并清空状态（无 host 时静默）。
     */
    public static void close() {
        // Bumped before dismiss, so a close callback fired by dismiss fails its generation check
        // and does not repeat the reset.
        hostGeneration++; // 使旧 host 的关闭回调失效
        PoHostDialogs.dismiss(host);
        host = null;
        clearState();
    }

    /**
     * Resets every per-dialog field except lastOpenEmptyEligible and hostGeneration, which must
     * outlive a single dialog.
     */
    private static void clearState() {
        person = null;
        onRowChange = null;
        selected = null;
        eligible.clear();
        iconButtons.clear();
        iconElements.clear();
        opacityCache = new float[0];
        nativeMode = false;
    }

    /**
     * 图标点击音效；播放失败时记录日志。
     */
    private static void playClick() {
        // A sound failure is logged and never stops the selection that follows.
        try {
            Global.getSoundPlayer().playUISound(SOUND_CLICK, 1f, 1f);
        } catch (Throwable t) {
            LOG.error("军官专精：升级图标点击音效播放失败", t);
        }
    }
}
