/*
 * Lets the player choose skills for a managed ship AI core in a modal picker. open() checks the
 * person, collects the candidate skill ids and clones the person into a preview copy. It then
 * shows a host dialog whose description callback builds the icon grid. Clicks only change the
 * preview's skill levels. Confirm copies the preview's skill set onto the real person, then
 * refreshes the fleet member and the caller's row. All state is static, so one picker exists at a
 * time: open() always calls close() first, and a generation counter stops a stale close callback
 * from wiping a newer dialog's state.
 */
package org.privinix.progressiveofficer.ui;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BaseStoryPointActionDelegate;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.characters.MutableCharacterStatsAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.characters.SkillSpecAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.ButtonAPI;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.rpg.Person;
import com.fs.starfarer.ui.impl.StandardTooltipV2Expandable;
import com.fs.starfarer.ui.impl.W;
import com.fs.starfarer.ui.interfacenew;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.privinix.progressiveofficer.PoAICoreManager;

/**
 * AI 核心选技能窗。
 */
final class PoAISkillPickDialog {

    private static final Logger log = Global.getLogger(PoAISkillPickDialog.class);

    // 默认每行技能数。
    private static final int COLS = 8;
    /** 技能总数 > 32 时列数增到 9。 */
    private static int activeCols = COLS;
    /**
     * Tile edge in pixels; the grid pitch is ICON + GAP, so eight columns make a grid 72*8 + 10*7
     * = 646 wide.
     */
    private static final float ICON = 72f;
    private static final float GAP = 10f;
    /**
     * Applied only to fallback images; native icons show selection through their own rendering.
     */
    private static final float UNSELECTED_OPACITY = 0.5f;
    /**
     * Glow and highlight brightness set on native icon buttons so hover looks like the stock skill
     * screen.
     */
    private static final float VANILLA_GLOW = 0.25f;
    private static final float VANILLA_HL = 0.50f;
    /**
     * Used as both foreground and background of the fallback click button, so only the image under
     * it is visible.
     */
    private static final Color TRANSPARENT = new Color(0, 0, 0, 0);
    /** 取消技能时播放的音效。 */
    private static final String SOUND_DECREASE = "ui_char_decrease_skill";
    /** 越过上限时播放的拒绝音效。 */
    private static final String SOUND_CANNOT = "ui_char_can_not_increase_skill_or_aptitude";
    /** 确认时的中性按下音。 */
    private static final String SOUND_CONFIRM = "ui_button_pressed";

    // 原生图标内部组件的字段名，经反射写为 false。
    private static final String VOIDSUPER_BUILT_FIELD = "ÓÓ0O00";

    /**
     * Real core being edited; set by open() only after every check passes, read by applyCommit(),
     * cleared by clearState().
     */
    private static PersonAPI person;
    /**
     * Scratch copy edited by clicks; a skill counts as selected exactly when its level here is
     * above 0.
     */
    private static PersonAPI preview;
    /**
     * Selection cap, equal to the core's level but at least 1.
     */
    private static int maxSkills;
    /**
     * Caller's refresh hook, run after a successful commit.
     */
    private static Runnable onRowChange;
    /**
     * Opaque handle from PoHostDialogs.show; non-null means a picker is showing.
     */
    private static Object host;

    // 每次打开/关闭递增，使过期的 onClose 回调失效。
    private static int hostGeneration;

    /**
     * Ordered skill ids; entry i is drawn at column i % cols and row i / cols.
     */
    private static final List<String> candidates = new ArrayList<>();
    // 逐项降级用的普通图标及其技能 id。
    // 透明度与选中态绑定，由 updateFallbackVisuals() 在勾选变化时统一刷新。
    private static final List<String> fallbackIds = new ArrayList<>();
    /**
     * Parallel to fallbackIds: the same index holds the image for that id.
     */
    private static final List<TooltipMakerAPI> fallbackImgs = new ArrayList<>();
    /**
     * Stays null when the badge cannot be mounted; update and flash calls then skip it.
     */
    private static LabelAPI counterLabel;

    private PoAISkillPickDialog() {}

    public static boolean isOpen() {
        return host != null;
    }

    /**
     * Every failed check returns without showing anything; because close() already ran, no state
     * from an earlier picker survives an early return.
     */
    public static void open(final PersonAPI person, final Runnable onRowChange) {
        close();
        if (!PoAICoreManager.isManagedShipAI(person)) {
            return;
        }
        if (person.getStats() == null) {
            return;
        }
        if (PoAICoreManager.isSayaTrainedCore(person)) {
            return;
        }
        if (PoAICoreManager.memberOf(person) == null) {
            return;
        }
        final UIPanelAPI coreUI = PoReflect.getCoreUI();
        if (coreUI == null) {
            return;
        }

        // Candidates are refilled from scratch; an empty list means nothing is shown.
        candidates.clear();
        candidates.addAll(PoAICoreManager.collectSelectableSkillIds(person));
        if (candidates.isEmpty()) {
            // 既无可选技能、也无既有已学可显示。
            return;
        }

        // 技能较多时增到 9 列。
        activeCols = candidates.size() > 32 ? COLS + 1 : COLS;

        // 配额等于当前等级。
        maxSkills = Math.max(1, person.getStats().getLevel());

        // 预览：克隆等级/身份/已学技能/标签（已学技能视作初始态），只改此份。
        final PersonAPI copy = Global.getFactory().createPerson();
        // Identity copy is best effort: a failure leaves the copy with defaults, and the skill
        // copy below still runs.
        try {
            if (person.getAICoreId() != null) {
                copy.setAICoreId(person.getAICoreId());
            }
            if (person.getFaction() != null) {
                copy.setFaction(person.getFaction().getId());
            }
            for (final String tag : person.getTags()) {
                copy.addTag(tag);
            }
        } catch (final Throwable t) {
            // 尽力克隆，失败不阻塞
        }
        // The preview gets the cap as its level and only skills with level above 0, so it starts
        // with exactly the core's currently learned set, which counts toward the cap.
        final MutableCharacterStatsAPI ps = copy.getStats();
        ps.setLevel(maxSkills);
        for (final MutableCharacterStatsAPI.SkillLevelAPI sl : person.getStats().getSkillsCopy()) {
            try {
                if (sl.getLevel() > 0f && sl.getSkill() != null) {
                    ps.setSkillLevel(sl.getSkill().getId(), sl.getLevel());
                }
            } catch (final Throwable t) {
                // 尽力复制，失败跳过该单项
            }
        }

        // Statics are assigned only here, after all checks, so every earlier return leaves them
        // cleared.
        PoAISkillPickDialog.person = person;
        PoAISkillPickDialog.preview = copy;
        PoAISkillPickDialog.onRowChange = onRowChange;

        // 窗口宽度随实际列数，至少 550。
        final float w = Math.max(PoHostDialogs.VANILLA_WIDTH, (ICON * activeCols + GAP * (activeCols - 1)) + GAP);

        // Width from above: eight columns give 72*8 + 10*7 + 10 = 656, nine give 738, both over
        // the 550 floor. The delegate turns the story point dialog into a free picker with no SP
        // info: its description is the grid and confirm runs applyCommit.
        final BaseStoryPointActionDelegate delegate = new BaseStoryPointActionDelegate() {
            public String getTitle() {
                return "选择技能 " + (PoAISkillPickDialog.person != null ? PoAISkillPickDialog.person.getNameString() : "");
            }

            public int getRequiredStoryPoints() {
                return 0;
            }

            public boolean withSPInfo() {
                return false;
            }

            public String getConfirmSoundId() {
                return SOUND_CONFIRM;
            }

            public TextPanelAPI getTextPanel() {
                return PoHostDialogs.DUMMY_PANEL;
            }

            public String getLogText() {
                return null;
            }

            public void createDescription(final TooltipMakerAPI tt) {
                buildGrid(tt);
            }

            public void confirm() {
                applyCommit();
            }
        };

        // Each show gets its own number; close() and later opens bump the counter, so this
        // callback acts only for the newest dialog.
        final int generation = ++hostGeneration;
        host = PoHostDialogs.show(w, delegate, coreUI, new Runnable() {
            public void run() {
                // 旧 generation 不能越过 close() 清掉已经打开的新对话框。
                if (generation != hostGeneration) {
                    return;
                }
                // Reached only when this dialog is still the current one.
                host = null;
                clearState();
            }
        });
        // Without a host there is no onClose, so state is cleared here instead.
        if (host == null) {
            // host 为空不会触发 onClose 收尾，需这里显式清理，否则静态态残留。
            clearState();
            return;
        }
        // 左下角挂技能计数徽章。
        mountCounterBadge();

        // 定位原生确认按钮。
        final Object ok = PoHostDialogs.vanillaButton(host, "确认");
        // A missing confirm button only means the confirm sound is not overridden.
        if (ok != null) {
            // 确认按钮固定用中性 ui_button_pressed。
            PoReflect.invokeMethod(ok, "setButtonPressedSound", SOUND_CONFIRM);
        }
    }

    /** 技能图标网格：优先原生技能图标，失败时逐项降级为普通图标按钮。 */
    private static void buildGrid(final TooltipMakerAPI tt) {
        // Reset so the parallel fallback lists describe only tiles of this grid build.
        fallbackIds.clear();
        fallbackImgs.clear();

        final int cols = activeCols;
        final int n = candidates.size();
        // Ceiling division: 33 candidates at 9 columns give (33 + 8) / 9 = 4 rows, so the height
        // is 72*4 + 10*3 = 318; zero candidates still reserve one row.
        final int rows = Math.max(1, (n + cols - 1) / cols);
        final float gridW = ICON * cols + GAP * (cols - 1);
        final CustomPanelAPI grid = Global.getSettings().createCustom(gridW, ICON * rows + GAP * (rows - 1), null);

        // 原生图标需要具体的 Person 实现。
        final Person previewPerson = (preview instanceof Person)
                ? (Person) preview
                : null;

        // Example: i = 10 with 8 columns lands in column 2, row 1, at x = 164, y = 82.
        for (int i = 0; i < n; i++) {
            final String id = candidates.get(i);
            final float x = (i % cols) * (ICON + GAP);
            final float y = (i / cols) * (ICON + GAP);

            // Stays false when the preview is not a Person or any native step throws, which routes
            // this tile to the fallback.
            boolean done = false;
            if (previewPerson != null) {
                try {
                    // 构建原生技能图标。
                    final interfacenew ico =
                            W.o00000(previewPerson, id, ICON, false);
                    // Without a button the icon cannot take clicks, so it is abandoned for the
                    // fallback.
                    final ButtonAPI btn = PoLevelPickDialog.iconButtonOf(ico);
                    if (btn == null) {
                        throw new IllegalStateException("AI 技能图标无按钮：" + id);
                    }
                    final Object voidSuper = PoLevelPickDialog.digVoidSuper(btn);
                    // Sizing path depends on whether the field write worked: if it did, the inner
                    // component and the button are set to ICON; otherwise the button is sized and
                    // the native display is resized to match.
                    if (voidSuper != null && PoReflect.setField(voidSuper, VOIDSUPER_BUILT_FIELD, Boolean.FALSE)) {
                        // 字段写入成功：内部组件与按钮统一设为图标尺寸。
                        if (voidSuper instanceof UIComponentAPI) {
                            ((UIComponentAPI) voidSuper).getPosition().setSize(ICON, ICON);
                        } else {
                            PoReflect.invokeMethod(voidSuper, "setSize", ICON, ICON);
                        }
                        btn.getPosition().setSize(ICON, ICON);
                    } else {
                        // 字段写失败：按钮 setSize + 显示器重设尺寸。
                        btn.getPosition().setSize(ICON, ICON);
                        PoLevelPickDialog.resizeNativeDisplay(btn, ICON);
                    }
                    ico.getPosition().setSize(ICON, ICON);

                    // hover 走原生，点击经 setListener 接到本类回调。
                    btn.setQuickMode(true);
                    // Quick mode is set on the line above; these brightness values match the stock
                    // look.
                    btn.setGlowBrightness(VANILLA_GLOW);
                    btn.setHighlightBrightness(VANILLA_HL);
                    // The id captured for this iteration is what the click toggles.
                    final boolean listenerSet = PoReflect.setListener(btn, new PoCallbackListener(new PoButtonKit.Click() {
                        public void onClick(final Object s, final Object ev) {
                            toggleSkill(id);
                        }
                    }));
                    // The icon has not been added yet, so throwing here leaves no dead native tile
                    // beside the fallback.
                    if (!listenerSet) {
                        // setListener 失败时抛出，走下方单项降级并记日志。
                        throw new IllegalStateException("AI 技能图标 setListener 失败：" + id);
                    }

                    // The tile is added only after the listener is attached, then placed at its
                    // cell's top-left corner.
                    final PositionAPI pos = grid.addComponent(ico);
                    if (pos != null) {
                        pos.inTL(x, y);
                    }
                    done = true;
                } catch (final Throwable t) {
                    // Any failure in the native path, including a thrown listener error, is logged
                    // and handled per tile.
                    done = false;
                    // 单项降级，异常记日志。
                    log.warn("军官专精：AI 技能原生图标构建失败，单项降级（" + id + "）", t);
                }
            }

            if (!done) {
                // The fallback is drawn in the same cell, so the grid layout is the same either
                // way.
                addFallbackTile(grid, id, x, y);
            }
        }

        // A blank paragraph below the grid gives it bottom spacing inside the dialog.
        tt.addCustom(grid, 4f);
        // 此处仅留间隙。
        tt.addPara(" ", 2f);
    }

    /** 普通图标 + 透明全尺寸点击按钮。 */
    private static void addFallbackTile(final CustomPanelAPI grid, final String id,
                                        final float x, final float y) {
        try {
            final SkillSpecAPI spec = Global.getSettings().getSkillSpec(id);
            // A skill without a spec gets no tile and is not recorded, so it cannot be toggled.
            if (spec == null) {
                return;
            }
            // Initial opacity comes from the preview, so already learned skills start fully
            // opaque.
            final boolean selected = preview != null && preview.getStats() != null
                    && preview.getStats().getSkillLevel(id) > 0f;
            // The image is inset 4 px per side: 64x64 at (x+4, y+4), under a full 72x72 click
            // button.
            final TooltipMakerAPI img = grid.createUIElement(ICON - 8f, ICON - 8f, false);
            img.addImage(spec.getSpriteName(), ICON - 8f, ICON - 8f, 0f);
            img.setOpacity(selected ? 1f : UNSELECTED_OPACITY);
            grid.addUIElement(img).inTL(x + 4f, y + 4f);
            // Recorded right after the image is added, which keeps both lists index-aligned.
            fallbackIds.add(id);
            fallbackImgs.add(img);

            // Transparent button covering the whole tile; it takes the clicks and the hover text.
            final ButtonAPI click = PoButtonKit.makeButton(" ", new PoButtonKit.Click() {
                public void onClick(final Object s, final Object ev) {
                    toggleSkill(id);
                }
            }, TRANSPARENT, TRANSPARENT, ICON, ICON);
            if (click == null) {
                return;
            }
            // Nearly invisible, so the image underneath shows through.
            click.setOpacity(0.01f);
            final String desc = spec.getDescription();
            // Hover shows the name alone when the description is empty, otherwise the name and
            // description on separate lines.
            PoHostDialogs.hover(click,
                    (desc == null || desc.isEmpty()) ? spec.getName() : (spec.getName() + "\n" + desc));
            final PositionAPI pos = grid.addComponent(click);
            if (pos != null) {
                pos.inTL(x, y);
            }
        } catch (final Throwable t) {
            log.warn("军官专精：AI 技能降级图标失败（" + id + "）", t);
        }
    }

    /**
     * Deselecting is always allowed. Selecting checks the cap first and then sets level 2, which
     * applyCommit later copies to the real core.
     */
    private static void toggleSkill(final String id) {
        if (preview == null || preview.getStats() == null) {
            return;
        }
        final MutableCharacterStatsAPI s = preview.getStats();
        if (s.getSkillLevel(id) > 0f) {
            s.setSkillLevel(id, 0f);
            playUISound(SOUND_DECREASE);
        } else {
            // Example: a level 5 core with five non-aptitude skills selected rejects a sixth click
            // and flashes the counter; the preview is left unchanged.
            if (countSelected() >= maxSkills) {
                // 已达上限：拒绝音并闪烁计数。
                playUISound(SOUND_CANNOT);
                if (counterLabel != null) {
                    counterLabel.flash(0f, 0.5f);
                }
                return;
            }
            s.setSkillLevel(id, 2f);
            playAptitudeIncreaseSound(id);
        }
        // Both refreshes run after any accepted toggle; native icons are not touched here.
        updateFallbackVisuals();
        updateCounterLabel();
    }

    /** 降级图标透明度随勾选变化刷新。 */
    private static void updateFallbackVisuals() {
        if (preview == null || preview.getStats() == null) {
            return;
        }
        final MutableCharacterStatsAPI s = preview.getStats();
        // Bounded by both lists so a length mismatch cannot index past either.
        for (int i = 0; i < fallbackIds.size() && i < fallbackImgs.size(); i++) {
            try {
                final boolean sel = s.getSkillLevel(fallbackIds.get(i)) > 0f;
                fallbackImgs.get(i).setOpacity(sel ? 1f : UNSELECTED_OPACITY);
            } catch (final Throwable t) {
                // 尽力渲染，失败跳过
            }
        }
    }

    /**
     * Counts preview skills with level above 0, excluding aptitude effects; entries that throw are
     * skipped. With no preview the count is 0.
     */
    private static int countSelected() {
        if (preview == null || preview.getStats() == null) {
            return 0;
        }
        int c = 0;
        for (final MutableCharacterStatsAPI.SkillLevelAPI sl : preview.getStats().getSkillsCopy()) {
            try {
                if (sl.getLevel() > 0f && sl.getSkill() != null && !sl.getSkill().isAptitudeEffect()) {
                    c++;
                }
            } catch (final Throwable t) {
                // 尽力统计，失败跳过该项
            }
        }
        return c;
    }

    /**
     * 在对话框左下角挂一个“技能：已选 / 上限”的计数标签，带悬停说明。
     */
    private static void mountCounterBadge() {
        // Cleared first so any early return leaves the badge absent rather than pointing at a
        // stale label.
        counterLabel = null;
        // Reflective lookup; without the inner panel neither the story point row hiding nor the
        // badge happens.
        final Object innerPanel = PoReflect.invokeMethod(host, "getInnerPanel");
        if (innerPanel == null) {
            return;
        }
        // 隐藏宿主对话框的“故事点”行。仅改透明度，布局不变。
        final Object children = PoReflect.invokeGetter(innerPanel, "getChildrenCopy");
        if (children instanceof List<?>) {
            for (final Object child : (List<?>) children) {
                if (child instanceof LabelAPI) {
                    final LabelAPI l = (LabelAPI) child;
                    final String txt = l.getText();
                    // 只把“故事点”行设透明，其它行不受影响。
                    if (txt != null && (txt.contains("故事点") || txt.toLowerCase().contains("story"))) {
                        l.setOpacity(0f);
                    }
                }
            }
        }
        // 外层 CustomPanel，内容经 createUIElement 创建的 TooltipMakerAPI 渲染。
        final CustomPanelAPI panel = Global.getSettings().createCustom(200f, 25f, null);
        // A 200x25 panel holding one paragraph that becomes the counter.
        final TooltipMakerAPI tt = panel.createUIElement(200f, 25f, false);
        tt.setParaSmallInsignia();
        // The placeholder text is replaced by updateCounterLabel() once mounting ends.
        final LabelAPI pl = tt.addPara("技能：", Misc.getTextColor(), 0f);
        if (pl != null) {
            // Label 铺满面板，左对齐、垂直居中。
            pl.setAlignment(Alignment.LMID);
            pl.getPosition().setSize(200f, 25f);
            pl.getPosition().inTL(0f, 0f);
            pl.getPosition().setXAlignOffset(0f);
            pl.setHighlightOnMouseover(true);
            try {
                // 宽度 400 的文本 tooltip，描述为额度说明。
                final StandardTooltipV2Expandable extip = StandardTooltipV2Expandable.createTextTooltip(
                        400f,
                        "该 AI 核心一次可拥有的最大技能数量。");
                // 经反射调用 addTooltipAbove，挂上悬停 tooltip。
                PoReflect.invokeStatic(StandardTooltipV2Expandable.class, "addTooltipAbove", pl, extip);
            } catch (final Throwable t) {
                // 反射失败仅失去悬停 tooltip，不影响计数显示。
            }
            // The label is kept only when the paragraph exists, even if the tooltip could not be
            // attached.
            counterLabel = pl;
        }
        panel.addUIElement(tt).inTL(0f, 0f);

        // Placed 10 px from the bottom-left through addComponent, or through a reflective add
        // whose returned position is used.
        if (innerPanel instanceof UIPanelAPI) {
            // 左下角挂载；故事点行已隐藏（透明度 0）。
            final PositionAPI pos = ((UIPanelAPI) innerPanel).addComponent(panel);
            if (pos != null) {
                pos.inBL(10f, 10f);
            }
        } else {
            final Object added = PoReflect.invokeMethod(innerPanel, "add", panel);
            if (added instanceof PositionAPI) {
                // 左下角：故事点行已隐藏（透明度 0）。
                ((PositionAPI) added).inBL(10f, 10f);
            }
        }

        // Fills in the initial count.
        updateCounterLabel();
    }

    /** “技能：已选 / 上限”，计数部分高亮着色。 */
    private static void updateCounterLabel() {
        if (counterLabel == null) {
            return;
        }
        // Example: three selected with a cap of 5 gives "技能：3 / 5", and highlightLast colors the
        // "3 / 5" part.
        final int sel = countSelected();
        final String countText = sel + " / " + maxSkills;
        counterLabel.setText("技能：" + countText);
        counterLabel.setHighlightColor(Misc.getHighlightColor());
        counterLabel.highlightLast(countText);
    }

    private static void applyCommit() {
        // Without a person and a preview, nothing is written.
        if (person == null || person.getStats() == null || preview == null || preview.getStats() == null) {
            return;
        }
        // 静态 person/preview/onRowChange 可能随后被 clearState() 清空，先快照。
        final PersonAPI committedPerson = person;
        final PersonAPI committedPreview = preview;
        final Runnable committedOnRowChange = onRowChange;
        try {
            // 把预览状态复制到真实 AI 核心。
            // 禁用刷新，就地改完后单次刷新。
            final MutableCharacterStatsAPI stats = committedPerson.getStats();
            // The previous skip flag is restored in finally, and refresh runs once even if the
            // copy throws.
            final boolean prevSkip = stats.isSkipRefresh();
            stats.setSkipRefresh(true);
            try {
                // The core's skills are all zeroed first so deselected skills are dropped; then
                // every preview skill above 0 is copied at its preview level.
                for (final MutableCharacterStatsAPI.SkillLevelAPI sl : stats.getSkillsCopy()) {
                    if (sl.getSkill() != null) {
                        stats.setSkillLevel(sl.getSkill().getId(), 0f);
                    }
                }
                for (final MutableCharacterStatsAPI.SkillLevelAPI sl : committedPreview.getStats().getSkillsCopy()) {
                    if (sl.getLevel() > 0f && sl.getSkill() != null) {
                        stats.setSkillLevel(sl.getSkill().getId(), sl.getLevel());
                    }
                }
            } finally {
                stats.setSkipRefresh(prevSkip);
                stats.refreshCharacterStatsEffects();
            }
            // 刷新舰船属性，使技能变更生效。
            final FleetMemberAPI member = PoAICoreManager.memberOf(committedPerson);
            if (member != null) {
                member.updateStats();
            }
            // 面板刷新。
            if (committedOnRowChange != null) {
                committedOnRowChange.run();
            }
        } catch (final Throwable t) {
            // Errors are logged and not rethrown, so the dialog's confirm flow finishes.
            log.error("军官专精：AI 核心变更技能写回异常", t);
        }
    }

    private static void playAptitudeIncreaseSound(final String skillId) {
        try {
            final SkillSpecAPI spec = Global.getSettings().getSkillSpec(skillId);
            final String aptitudeId = spec != null ? spec.getGoverningAptitudeId() : null;
            // The tier is clamped to 1..5: tier 0 becomes 1 and tier 7 becomes 5.
            final int tier = spec != null ? Math.max(1, Math.min(5, spec.getTier())) : 1;
            // Known aptitudes play their own id plus the tier, for example "technology3"; an
            // unknown aptitude or a missing spec plays "combat1".
            final String soundId = ("combat".equals(aptitudeId) || "leadership".equals(aptitudeId)
                    || "technology".equals(aptitudeId) || "industry".equals(aptitudeId))
                    ? aptitudeId + tier : "combat1";
            Global.getSoundPlayer().playUISound(soundId, 1f, 1f);
        } catch (final Throwable t) {
            // 音效失败不影响选择逻辑。
        }
    }

    private static void playUISound(final String soundId) {
        try {
            // Plays at volume 1 and pitch 1; failures are swallowed.
            Global.getSoundPlayer().playUISound(soundId, 1f, 1f);
        } catch (final Throwable t) {
            // 音效失败不影响选择逻辑
        }
    }

    public static void close() {
        // 使已经交给旧 delegate 的 onClose 回调失效。
        hostGeneration++;
        PoHostDialogs.dismiss(host);
        host = null;
        clearState();
    }

    /** 统一收尾，清掉静态句柄与缓存。 */
    private static void clearState() {
        // activeCols and hostGeneration are left as they are; every other static handle and list
        // is reset.
        person = null;
        preview = null;
        maxSkills = 0;
        onRowChange = null;
        counterLabel = null;
        candidates.clear();
        fallbackIds.clear();
        fallbackImgs.clear();
    }
}
