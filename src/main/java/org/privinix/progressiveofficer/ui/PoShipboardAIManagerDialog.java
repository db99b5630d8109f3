/*
 * Builds a modal panel that lists every shipboard AI entry collected from the fleet, one row per
 * entry, with rows for the focus person first. open tears down any previous host, stores the focus
 * person and change callback in static fields, and hands a story-point style delegate to
 * PoHostDialogs, which draws the rows when it renders the description. Row buttons open
 * sub-dialogs or run integrate and deintegrate actions. On success they call a refresh runnable
 * that fires the external callback and then reopens this dialog with the same focus, so every row
 * is rebuilt from fresh data. hostGeneration keeps a dismiss callback from an already replaced
 * host from clearing the state of the newer one.
 */
package org.privinix.progressiveofficer.ui;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BaseStoryPointActionDelegate;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.characters.OfficerDataAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.fleet.FleetMemberAPI;
import com.fs.starfarer.api.ui.ButtonAPI;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.rpg.OfficerData;
import com.fs.starfarer.rpg.Person;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.privinix.progressiveofficer.PoAICoreManager;
import org.privinix.progressiveofficer.PoCapManager;
import org.privinix.progressiveofficer.PoConstants;
import org.privinix.progressiveofficer.PoEconomy;
import org.privinix.progressiveofficer.PoPersist;

/**
 * 舰载 AI 核心与内置军官管理面板。
 * <p>
 * 统一管理舰队中的所有在舰 AI 核心与舰船内置 AI 军官。
 * 行内直接提供：
 * - 已集成核心或内置 AI：提升等级上限、变更技能、解除集成（若允许）。
 * - 沙耶独立核心：花费全局专精点提升精英技能。
 * - 未集成核心：完全集成、变更技能。
 */
public final class PoShipboardAIManagerDialog {

    /**
     * Used only to log a failure to build the officer data wrapper for the elite skill picker.
     */
    private static final Logger log = Global.getLogger(PoShipboardAIManagerDialog.class);

    private static final float DIALOG_W = 730f;
    private static final float BOX_W = 700f;
    private static final float ROW_W = 682f;
    private static final float ROW_H = 68f;
    /**
     * Upper bound on the scrolling list height; once the rows need more, the list scrolls instead
     * of growing the dialog.
     */
    private static final float MAX_LIST_H = 420f;
    /**
     * Length of the window in which a second click on an armed integrate or deintegrate button
     * counts as confirmation.
     */
    private static final long ARM_MS = 3000L;

    /**
     * Handle returned by PoHostDialogs.show; non-null exactly while this dialog is considered
     * open.
     */
    private static Object host = null;
    /**
     * Bumped on every close and every open; each dismiss callback captures the value current at
     * its show call and acts only if it still matches.
     */
    private static int hostGeneration = 0;

    /**
     * Read while rows are built to mark the current ship, and captured into each row's refresh
     * runnable so a reopen keeps the same focus.
     */
    private static PersonAPI focusPerson = null;
    private static Runnable onExternalChange = null;

    public static boolean isOpen() {
        return host != null;
    }

    /**
     * The generation is bumped before dismissing, so if dismissing fires the old host's callback,
     * that callback sees a mismatch and does nothing; state is then cleared here instead.
     */
    public static void close() {
        hostGeneration++;
        PoHostDialogs.dismiss(host);
        host = null;
        focusPerson = null;
        onExternalChange = null;
    }

    /**
     * Calling close first means at most one instance is ever shown; if the core UI is unavailable,
     * the method returns with all state already cleared.
     */
    public static void open(PersonAPI focus, Runnable changeCallback) {
        close();

        UIPanelAPI ui = PoReflect.getCoreUI();
        if (ui == null) {
            return;
        }

        focusPerson = focus;
        onExternalChange = changeCallback;

        // Entries and the pool balance are captured once here; the delegate reads only these
        // snapshots, so the title count and the rows agree, and later changes appear only after a
        // reopen.
        final List<PoAICoreManager.ShipboardAIEntry> entries = orderedEntries(focus);
        final double poolBalance = PoPersist.getGlobalPool().points;

        BaseStoryPointActionDelegate delegate = new BaseStoryPointActionDelegate() {
            @Override
            public String getTitle() {
                return "舰载 AI 核心与内置军官管理（共 " + entries.size() + " 名）";
            }

            @Override
            public int getRequiredStoryPoints() {
                return 0;
            }

            @Override
            public boolean withSPInfo() {
                return false;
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
            public void createDescription(TooltipMakerAPI info) {
                String poolStr = PoEconomy.fmtPoints(poolBalance);
                info.addPara("全局专精点余额：%s（所有 AI 核心与舰船内置 AI 共用全局池支付）",
                        0f, Misc.getHighlightColor(), poolStr);
                info.addPara("内置 AI 军官无需完全集成即可直接提升等级上限与配置技能，且禁止解除集成（防止刷核或损坏剧情）。",
                        Misc.getGrayColor(), 4f);

                if (entries.isEmpty()) {
                    info.addPara("当前舰队没有在舰 AI 核心或舰船内置 AI 军官。", 12f);
                    return;
                }

                // Height grows with the entry count and is clamped to [96, MAX_LIST_H]: 3 entries
                // give 3*(68+6)+12 = 234; 1 entry gives 86, raised to 96; 6 entries give 456, cut
                // to 420, and the scroller takes over.
                float listH = Math.min(MAX_LIST_H, Math.max(96f, entries.size() * (ROW_H + 6f) + 12f));
                CustomPanelAPI listPanel = Global.getSettings().createCustom(BOX_W, listH, null);
                TooltipMakerAPI list = listPanel.createUIElement(BOX_W, listH, true);

                for (PoAICoreManager.ShipboardAIEntry entry : entries) {
                    // Here the focus match is by identity only, while orderedEntries also matches
                    // by id, so a row can sort first without getting the current-ship tag.
                    CustomPanelAPI row = buildRowPanel(entry,
                            focusPerson != null && entry.person == focusPerson);
                    list.addCustom(row, 4f);
                }
                listPanel.addUIElement(list).inTL(0, 0);
                info.addCustom(listPanel, 8f);
            }

            @Override
            public void confirm() {
                // The confirm button is relabeled to close in open, and pressing it only closes
                // the dialog.
                close();
            }
        };

        // The generation is taken before show, so the dismiss callback can tell whether its host
        // is still the current one.
        final int gen = ++hostGeneration;
        host = PoHostDialogs.show(DIALOG_W, delegate, ui, new Runnable() {
            @Override
            public void run() {
                if (gen != hostGeneration) {
                    return;
                }
                host = null;
                focusPerson = null;
                onExternalChange = null;
            }
        });

        // If no host could be shown, focus and callback are dropped; the generation stays
        // advanced, which no later check depends on.
        if (host == null) {
            focusPerson = null;
            onExternalChange = null;
            return;
        }

        // The vanilla confirm button is looked up by its label and renamed by reflection; if it is
        // not found, the label stays unchanged.
        Object confirmBtn = PoHostDialogs.vanillaButton(host, "确认");
        if (confirmBtn != null) {
            PoReflect.invokeMethod(confirmBtn, "setText", "关闭");
        }
    }

    /**
     * Does a stable partition of the collected entries: those whose person is the focus, by
     * identity or by equal non-null id, come first in collection order, then the rest in their
     * original order. For example, [A, B, C] with focus matching B gives [B, A, C]. A null focus
     * or an empty list is returned unchanged.
     */
    private static List<PoAICoreManager.ShipboardAIEntry> orderedEntries(PersonAPI focus) {
        List<PoAICoreManager.ShipboardAIEntry> all = PoAICoreManager.collectFleetManagedAIs();
        if (focus == null || all.isEmpty()) {
            return all;
        }

        List<PoAICoreManager.ShipboardAIEntry> out = new ArrayList<PoAICoreManager.ShipboardAIEntry>(all.size());
        for (PoAICoreManager.ShipboardAIEntry entry : all) {
            // A null id on the entry's person just fails equals, so such entries can only match by
            // identity.
            if (entry.person == focus || (focus.getId() != null && focus.getId().equals(entry.person.getId()))) {
                out.add(entry);
            }
        }
        for (PoAICoreManager.ShipboardAIEntry entry : all) {
            if (!out.contains(entry)) {
                out.add(entry);
            }
        }
        return out;
    }

    private static CustomPanelAPI buildRowPanel(final PoAICoreManager.ShipboardAIEntry entry, boolean isCurrentShip) {
        final PersonAPI person = entry.person;
        final FleetMemberAPI member = entry.member;
        CustomPanelAPI row = Global.getSettings().createCustom(ROW_W, ROW_H, null);

        // Any failure while loading the portrait is swallowed so the row still shows its text; the
        // text block is placed at x=62 whether or not an image was added.
        try {
            String portrait = person.getPortraitSprite();
            if (portrait != null && !portrait.isEmpty()) {
                TooltipMakerAPI imgElement = row.createUIElement(56f, 56f, false);
                imgElement.addImage(portrait, 52f, 52f, 0f);
                row.addUIElement(imgElement).inTL(4f, 8f);
            }
        } catch (Throwable ignored) {
        }

        // Persons without stats are shown as level 1.
        int level = person.getStats() != null ? person.getStats().getLevel() : 1;
        int ceiling;
        String tag;
        Color tagColor;
        
        // Flags are tested in the order saya-trained, builtin, integrated, so an entry with
        // several flags gets the first matching tag. Only the saya-trained case uses the elite
        // skill maximum as its ceiling instead of a level ceiling.
        if (entry.sayaTrained) {
            ceiling = PoAICoreManager.sayaCoreMaxElite(person);
            tag = "沙耶独立核心";
            tagColor = Misc.getHighlightColor();
        } else if (entry.builtin) {
            ceiling = PoAICoreManager.ceilingFor(person);
            tag = "舰船内置AI·免集成";
            tagColor = Misc.getPositiveHighlightColor();
        } else if (entry.integrated) {
            ceiling = PoAICoreManager.ceilingFor(person);
            tag = "已集成核心";
            tagColor = Misc.getHighlightColor();
        } else {
            ceiling = PoAICoreManager.ceilingFor(person);
            tag = "未集成核心";
            tagColor = Misc.getGrayColor();
        }

        String currentShipTag = isCurrentShip ? "【当前舰船】" : "";
        String shipNameSafe = member.getShipName() != null ? member.getShipName() : "";
        String hullNameSafe = member.getHullSpec() != null ? member.getHullSpec().getHullName() : "";
        String shipLine = shipNameSafe + " (" + hullNameSafe + ")";

        TooltipMakerAPI info = row.createUIElement(335f, ROW_H - 6f, false);
        String nameSafe = person.getNameString() != null ? person.getNameString() : "";
        // The name is put into a format string whose %s is highlighted, so a literal % is doubled;
        // for example "A%B" becomes "A%%B".
        String displayNameTag = (currentShipTag + nameSafe).replace("%", "%%");

        info.addPara(displayNameTag + "  [%s]", 0f, tagColor, tag);
        
        if (entry.sayaTrained) {
            int eliteCount = person.getStats() != null ? PoEconomy.countEliteSkills(person.getStats()) : 0;
            info.addPara("所在舰：" + shipLine, 3f);
            info.addPara("等级 " + level + "  |  精英技能 " + eliteCount + " / " + ceiling, 2f);
        } else {
            // The price comes from persisted core data and is shown only for integrated rows below
            // their ceiling.
            int price = PoAICoreManager.nextAICost(PoPersist.findAICoreData(person.getId()));
            String growth;
            // Reaching the ceiling wins over the integration state, so level 5 with ceiling 5
            // shows the full label even on an unintegrated core.
            if (level >= ceiling) {
                growth = "Lv" + level + "/" + ceiling + " (满级)";
            } else if (entry.integrated) {
                growth = "Lv" + level + "/" + ceiling + " (下次 " + price + ")";
            } else {
                growth = "Lv" + level + "/" + ceiling + " (未集成)";
            }
            info.addPara("所在舰：" + shipLine, 3f);
            info.addPara("成长：" + growth, 2f);
        }
        row.addUIElement(info).inTL(62f, 5f);

        // The statics are copied now because open, called by the refresh, starts with close, which
        // nulls them; the runnable must not read them later.
        final PersonAPI reopenFocus = focusPerson;
        final Runnable extChange = onExternalChange;
        final Runnable refreshAll = new Runnable() {
            @Override
            public void run() {
                if (extChange != null) {
                    extChange.run();
                }
                open(reopenFocus, extChange);
            }
        };

        // Layout: the main button sits 6 from the right edge; the second one sits at 144, which is
        // 6 plus a 130 wide button plus an 8 gap; integrate or deintegrate drops to top 36, under
        // the main button (8 + 24 + 4).
        if (entry.sayaTrained) {
            ButtonAPI eliteBtn = PoButtonKit.makeRowButton("提升精英技能", new PoButtonKit.Click() {
                @Override
                public void onClick(Object dialog, Object inputData) {
                    // The wrapper may be null; it is passed to PoElitePickDialog as it is.
                    OfficerDataAPI od = createOfficerDataWrapper(person);
                    PoElitePickDialog.openForSayaCore(person, od, refreshAll);
                }
            }, 130f, 24f);
            if (eliteBtn != null) {
                PoHostDialogs.hover(eliteBtn, "花费全局专精点升级沙耶核心的精英技能。");
                PositionAPI pos = row.addComponent(eliteBtn);
                if (pos != null) {
                    pos.inTR(6f, 8f);
                }
            }

            if (PoAICoreManager.canIntegrate(person)) {
                mountIntegrateButton(row, person, refreshAll, 6f, 36f);
            }
        } else if (entry.integrated) {
            ButtonAPI capBtn = PoButtonKit.makeRowButton("提升等级上限", new PoButtonKit.Click() {
                @Override
                public void onClick(Object dialog, Object inputData) {
                    PoAICoreCapDialog.open(person, refreshAll);
                }
            }, 130f, 24f);
            if (capBtn != null) {
                PoHostDialogs.hover(capBtn, entry.builtin
                        ? "舰船内置 AI 无需集成，点击即可花费全局专精点提升等级上限与重置价格。"
                        : "花费全局专精点提升等级上限或重置价格曲线。");
                PositionAPI pos = row.addComponent(capBtn);
                if (pos != null) {
                    pos.inTR(6f, 8f);
                }
            }

            ButtonAPI pickBtn = PoButtonKit.makeRowButton("变更技能", new PoButtonKit.Click() {
                @Override
                public void onClick(Object dialog, Object inputData) {
                    PoAISkillPickDialog.open(person, refreshAll);
                }
            }, 130f, 24f);
            if (pickBtn != null) {
                PoHostDialogs.hover(pickBtn, "配置当前已解锁技能槽的精英技能（保留固有专属技能）。");
                PositionAPI pos = row.addComponent(pickBtn);
                if (pos != null) {
                    pos.inTR(144f, 8f);
                }
            }

            if (PoAICoreManager.canDeintegrate(person)) {
                mountDeintegrateButton(row, person, refreshAll, 6f, 36f);
            }
        } else {
            // Unintegrated rows always get the integrate button, with no canIntegrate check,
            // unlike saya-trained rows.
            mountIntegrateButton(row, person, refreshAll, 6f, 8f);

            ButtonAPI pickBtn = PoButtonKit.makeRowButton("变更技能", new PoButtonKit.Click() {
                @Override
                public void onClick(Object dialog, Object inputData) {
                    PoAISkillPickDialog.open(person, refreshAll);
                }
            }, 130f, 24f);
            if (pickBtn != null) {
                PoHostDialogs.hover(pickBtn, "配置当前已解锁技能槽的精英技能。");
                PositionAPI pos = row.addComponent(pickBtn);
                if (pos != null) {
                    pos.inTR(144f, 8f);
                }
            }
        }

        return row;
    }

    /**
     * A two-click confirmation. The first click arms the button for ARM_MS and relabels it, and
     * only a click inside that window integrates. For example, a click at t=1000 arms until 4000;
     * a click at 3500 integrates, while a click at 4200 just re-arms until 7200. The state lives
     * in one-element arrays so the anonymous listener can change it; each rebuilt row starts
     * unarmed.
     */
    private static void mountIntegrateButton(CustomPanelAPI row, final PersonAPI person,
                                              final Runnable refreshAll, float rightEdge, float topEdge) {
        final String baseLbl = "完全集成 (" + PoConstants.AI_INTEGRATE_COST + ")";
        final ButtonAPI[] ref = new ButtonAPI[1];
        final boolean[] armed = new boolean[1];
        final long[] armedAt = new long[1];

        ButtonAPI btn = PoButtonKit.makeRowButton(baseLbl, new PoButtonKit.Click() {
            @Override
            public void onClick(Object d, Object o) {
                long now = System.currentTimeMillis();
                // The armed flag is cleared before the action runs, so a failed attempt needs two
                // fresh clicks to retry.
                if (armed[0] && now <= armedAt[0]) {
                    armed[0] = false;
                    PoCapManager.ActionResult r = PoAICoreManager.integrate(person);
                    PoHostDialogs.message(r);
                    // On success the whole dialog is rebuilt, so the label needs no reset; on
                    // failure the original label is put back.
                    if (r != null && r.ok) {
                        refreshAll.run();
                    } else if (ref[0] != null) {
                        PoReflect.invokeMethod(ref[0], "setText", baseLbl);
                    }
                } else {
                    armed[0] = true;
                    armedAt[0] = now + ARM_MS;
                    if (ref[0] != null) {
                        PoReflect.invokeMethod(ref[0], "setText", "确认集成？");
                    }
                }
            }
        }, 130f, 24f);
        // The reference is filled only after creation because the listener is built before the
        // button exists; clicks made before this point would skip relabeling.
        ref[0] = btn;
        if (btn != null) {
            PoHostDialogs.hover(btn, "花费 " + PoConstants.AI_INTEGRATE_COST + " 全局专精点完全集成该 AI 核心（需点击两次确认）。");
            PositionAPI pos = row.addComponent(btn);
            if (pos != null) {
                pos.inTR(rightEdge, topEdge);
            }
        }
    }

    /**
     * Uses the same two-click arming scheme as the integrate button, but calls deintegrate; rows
     * get it only when canDeintegrate allows it.
     */
    private static void mountDeintegrateButton(CustomPanelAPI row, final PersonAPI person,
                                                final Runnable refreshAll, float rightEdge, float topEdge) {
        final String baseLbl = "解除集成 (" + PoConstants.AI_DEINTEGRATE_COST + ")";
        final ButtonAPI[] ref = new ButtonAPI[1];
        final boolean[] armed = new boolean[1];
        final long[] armedAt = new long[1];

        ButtonAPI btn = PoButtonKit.makeRowButton(baseLbl, new PoButtonKit.Click() {
            @Override
            public void onClick(Object d, Object o) {
                long now = System.currentTimeMillis();
                if (armed[0] && now <= armedAt[0]) {
                    armed[0] = false;
                    PoCapManager.ActionResult r = PoAICoreManager.deintegrate(person);
                    PoHostDialogs.message(r);
                    if (r != null && r.ok) {
                        refreshAll.run();
                    } else if (ref[0] != null) {
                        PoReflect.invokeMethod(ref[0], "setText", baseLbl);
                    }
                } else {
                    armed[0] = true;
                    armedAt[0] = now + ARM_MS;
                    if (ref[0] != null) {
                        PoReflect.invokeMethod(ref[0], "setText", "确认解除？");
                    }
                }
            }
        }, 130f, 24f);
        ref[0] = btn;
        if (btn != null) {
            // The combat readiness loss fraction is shown as a rounded percentage; a value of 0.15
            // would show as 15.
            PoHostDialogs.hover(btn, "花费 " + PoConstants.AI_DEINTEGRATE_COST + " 全局专精点解除集成"
                    + "（战备值 -" + Math.round(PoConstants.AI_DEINTEGRATE_CR_LOSS * 100.0) + "%，退还已购花费与故事点，核心回货舱；需点击两次确认）。");
            PositionAPI pos = row.addComponent(btn);
            if (pos != null) {
                pos.inTR(rightEdge, topEdge);
            }
        }
    }

    /**
     * Only the concrete Person implementation can be wrapped; any other PersonAPI, or any
     * throwable while wrapping, gives null, and the throwable is logged.
     */
    private static OfficerDataAPI createOfficerDataWrapper(PersonAPI person) {
        try {
            if (!(person instanceof Person)) {
                return null;
            }
            return new OfficerData((Person) person);
        } catch (Throwable t) {
            log.warn("军官专精：包装 OfficerData 失败，将使用降级文本列表", t);
            return null;
        }
    }

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private PoShipboardAIManagerDialog() {
    }
}
