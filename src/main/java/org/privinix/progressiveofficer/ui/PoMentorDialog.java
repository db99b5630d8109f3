/*
 * Mentors one officer in exchange for mastery points instead of story points, through a modal
 * confirmation panel. open checks that the officer can be mentored and can afford the price,
 * stores the officer in static session fields and shows the host. Delegate then builds the
 * description with a personality picker and the cost, and confirm charges the points, applies the
 * change and refunds on failure. Only one session exists at a time, and a generation counter keeps
 * close callbacks from an old host from clearing a newer session.
 */
package org.privinix.progressiveofficer.ui;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BaseStoryPointActionDelegate;
import com.fs.starfarer.api.campaign.FactionAPI;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.characters.PersonalityAPI;
import com.fs.starfarer.api.ui.ButtonAPI;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.rpg.OfficerData;
import com.fs.starfarer.ui.interfacenew;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;
import org.privinix.progressiveofficer.PoCapManager;
import org.privinix.progressiveofficer.PoEconomy;
import org.privinix.progressiveofficer.PoOfficerData;
import org.privinix.progressiveofficer.PoPersist;

/**
 * 指导弹窗：花费专精点（不消耗故事点）指导指定军官。
 *
 * - UI: 性格倾向选择（当前性格及相邻档位）
 * - 效果: 调整性格、标记为已指导并获得额外经验，重新生成技能候选
 */
final class PoMentorDialog {
    private static final Logger log = Global.getLogger(PoMentorDialog.class);

    /**
     * Static session state for the single open dialog: open fills these before showing the host,
     * and cleanup nulls them. Delegate reads person from here, so its methods assume a session is
     * active.
     */
    private static PersonAPI person;
    private static Runnable onRowChange;
    /**
     * The host returned by PoHostDialogs.show; isOpen reports true exactly while this is non-null.
     */
    private static Object host;
    private static Delegate delegate;
    /** 每次 open/close 自增：旧弹窗的关闭回调只在代际未变时才执行清理，避免清掉新会话。 */
    private static int hostGeneration;

    /** 当前人格选择行：按钮与 personalityIds 中的人格 id 按下标一一对应。 */
    private static final List<ButtonAPI> personalityButtons = new ArrayList<>();
    private static final List<String> personalityIds = new ArrayList<>();
    /**
     * Starts as the officer's current personality in open, changes through pick, and is read by
     * confirm. cleanup does not reset it, but open always overwrites it.
     */
    private static String selectedId;

    /** 性格阶梯：timid / cautious / steady / aggressive / reckless。 */
    private static final String[] LADDER = {
            "timid", "cautious", "steady", "aggressive", "reckless"
    };

    /** 性格显示名与说明的兜底；若 getPersonaltySpec(id) 能返回内容，则优先使用引擎的文本。 */
    private static final String[] P_NAMES = {
            "胆小", "谨慎", "沉着", "激进", "鲁莽"
    };
    /**
     * P_NAMES and P_DESC are indexed in step with LADDER, so all three arrays must keep the same
     * order and length.
     */
    private static final String[] P_DESC = {
            "该军官会规避风险，倾向于保持距离，受损时果断撤离。",
            "该军官与敌人保持距离，避免过度前压，受损时会主动拉开。",
            "该军官攻守平衡，依战局稳步推进，是最稳妥的选择。",
            "该军官作风强硬，会主动逼近敌人、抓住战机猛攻。",
            "该军官极其莽撞，会不顾伤亡追击敌人，几乎不会撤退。"
    };

    /** 指导弹窗是否打开。 */
    public static boolean isOpen() {
        return host != null;
    }

    /**
     * 打开指导弹窗。Mod 固定等级、雇佣军官、已达等级上限或专精点不足时拦截。
     */
    public static void open(PersonAPI p, Runnable onRowChangeCb) {
        // Any earlier session is torn down first, so the early returns below leave no state
        // behind.
        close();
        if (p == null || p.getStats() == null) {
            return;
        }
        if (PoCapManager.fixedSystemLocked(p)) {
            message("该军官等级由所属 Mod 固定，无法指导。");
            return;
        }
        try {
            if (Misc.isMercenary(p)) {
                message("雇佣军官无法指导。");
                return;
            }
            // Natively limited officers are checked against their native maximum; all others are
            // checked against the effective maximum from PoCapManager.
            int max = PoCapManager.isNativeLimited(p, false)
                    ? PoCapManager.nativeMaxLevel(p)
                    : PoCapManager.effectiveMaxLevel(p);
            if (p.getStats().getLevel() >= max) {
                message("该军官已达等级上限，无法指导。");
                return;
            }

            PoOfficerData data = PoPersist.getOfficerData(p.getId());
            int purchasesSoFar = (data != null ? data.mentorPurchases : 0);
            // The price tier is one more than the purchases so far, so the first mentoring uses
            // tier 1. An officer without a record is always at tier 1.
            long cost = PoEconomy.mentorCost(purchasesSoFar + 1);
            double bal = PoPersist.effectiveBalance(p.getId());
            // A non-finite balance is rejected. The 1e-6 slack lets a balance that matches the
            // cost up to rounding pass, for example cost 5 with balance 4.9999995.
            if (!Double.isFinite(bal) || bal + 1e-6 < cost) {
                message("专精点不足（需要 " + cost + "，当前 " + PoEconomy.fmtPoints(bal)
                        + (PoPersist.getGlobalPool().isHumanSubsidy() ? "）。" : "，未共用全局专精点）。"));
                return;
            }

            // This is set before the host is shown, because the delegate's getTitle and
            // createDescription read person and selectedId while building.
            person = p;
            onRowChange = onRowChangeCb;
            selectedId = currentId();
            delegate = new Delegate();
            UIPanelAPI coreUi = PoReflect.getCoreUI();
            if (coreUi == null) {
                message("指导弹窗打开失败，请查看日志。");
                cleanup();
                return;
            }
            // The callback captures this generation; a later close or open increments the counter,
            // which turns the callback into a no-op.
            final int gen = ++hostGeneration;
            host = PoHostDialogs.show(PoHostDialogs.VANILLA_WIDTH, delegate, coreUi, new Runnable() {
                @Override
                public void run() {
                    if (gen != hostGeneration) return;
                    cleanup();
                }
            });
            // If show returned null, no host exists, so only the session fields need clearing.
            if (host == null) {
                message("指导弹窗打开失败，请查看日志。");
                cleanup();
                return;
            }
            log.info("军官专精：指导弹窗打开"
                    + "（军官=" + p.getNameString()
                    + "，价梯档=" + (purchasesSoFar + 1)
                    + "，花费=" + cost
                    + "，余额=" + PoEconomy.fmtDiagPoints(bal) + "）");
        } catch (Throwable t) {
            log.error("军官专精：指导弹窗打开异常", t);
            message("指导弹窗打开失败，请查看日志。");
            // The failure may come after show succeeded, so any visible host is dismissed before
            // the state is cleared.
            PoHostDialogs.dismiss(host);
            cleanup();
        }
    }

    /**
     * 点击一个人格按钮时调用：更新选择并刷新按钮勾选状态。
     */
    private static void pick(String id) {
        selectedId = id;
        applySelection();
    }

    /** 在 delegate.createDescription 中构建人格行。 */
    private static void buildPersonalityRow(TooltipMakerAPI options) {
        // Both lists are rebuilt on every build, so the indexes match only the buttons of the
        // current row.
        personalityButtons.clear();
        personalityIds.clear();

        // 显示当前性格及阶梯上相邻的两档；位于两端时只显示一侧。
        String currentId = currentId();
        // An unknown id maps to index 2. The row then shows cautious, the unknown id, and
        // aggressive.
        int idx = indexOf(currentId);

        List<String> visible = new ArrayList<String>();
        // Example: for timid (index 0) there is no left neighbour, so the row is [timid,
        // cautious]. For steady the row is [cautious, steady, aggressive].
        if (idx > 0) visible.add(LADDER[idx - 1]);
        visible.add(currentId);
        if (idx < LADDER.length - 1) visible.add(LADDER[idx + 1]);
        if (visible.isEmpty()) {
            return;
        }

        float btnW = 120f, btnH = 25f, gap = 10f;
        // Width is buttons plus the gaps between them: two buttons give 2*120+10 = 250, and three
        // give 380.
        float rowW = visible.size() * btnW + Math.max(0, visible.size() - 1) * gap;
        // Without a sector, the player-colour defaults from Misc are used instead of the faction's
        // UI colours.
        FactionAPI fac = Global.getSector() != null ? Global.getSector().getPlayerFaction() : null;
        Color base = fac != null ? fac.getBaseUIColor() : Misc.getBasePlayerColor();
        Color dark = fac != null ? fac.getDarkUIColor() : Misc.getDarkPlayerColor();
        Color bright = fac != null ? fac.getBrightUIColor() : Misc.getBrightPlayerColor();

        CustomPanelAPI row = Global.getSettings().createCustom(rowW, btnH, null);
        for (int i = 0; i < visible.size(); i++) {
            final String pid = visible.get(i);
            ButtonAPI b = PoButtonKit.makeToggleButton(displayName(pid), base, dark, bright, new PoButtonKit.Click() {
                        @Override
                        public void onClick(Object sourceButton, Object data) {
                            pick(pid);
                        }
                    }, btnW, btnH);
            // A null button is skipped. slot comes from the list size rather than i, so the
            // remaining buttons are placed at 0, 130, 260 without holes.
            if (b == null) continue;
            PoHostDialogs.hover(b, desc(pid));
            int slot = personalityButtons.size();
            personalityButtons.add(b);
            personalityIds.add(pid);
            PositionAPI pa = row.addComponent(b);
            if (pa != null) pa.inTL(slot * (btnW + gap), 0f);
        }
        if (!personalityButtons.isEmpty()) {
            // The row is shifted right by 23. The second zero-padding component carries the
            // opposite -23 offset after it.
            options.addCustom(row, 10f).getPosition().setXAlignOffset(23f);
            options.addCustom(new interfacenew(), 0f).getPosition().setXAlignOffset(-23f);
        }
        // Sets the initial checked state from selectedId once the buttons exist.
        applySelection();
    }

    private static void applySelection() {
        // The loop is bounded by both lists. Exceptions from setChecked are ignored for each
        // button, so one failure does not stop the rest from updating.
        for (int i = 0; i < personalityButtons.size() && i < personalityIds.size(); i++) {
            ButtonAPI b = personalityButtons.get(i);
            boolean on = personalityIds.get(i).equals(selectedId);
            try {
                b.setChecked(on);
            } catch (Throwable ignored) {
            }
        }
    }

    private static String currentId() {
        // Without a session or personality, this falls back to steady, which also serves as the
        // initial selection.
        if (person == null || person.getPersonalityAPI() == null) return "steady";
        return person.getPersonalityAPI().getId();
    }

    private static int indexOf(String id) {
        for (int i = 0; i < LADDER.length; i++) {
            if (LADDER[i].equals(id)) return i;
        }
        return 2; // default to 沉着
    }

    private static String displayName(String id) {
        try {
            // The engine's personality spec text wins when it is non-empty. Otherwise the built-in
            // P_NAMES entry is used, and finally the raw id.
            PersonalityAPI spec = Global.getSettings().getPersonaltySpec(id);
            if (spec != null && spec.getDisplayName() != null && spec.getDisplayName().length() > 0) {
                return spec.getDisplayName();
            }
        } catch (Throwable ignored) {
        }
        for (int i = 0; i < LADDER.length; i++) {
            if (LADDER[i].equals(id)) return P_NAMES[i];
        }
        return id;
    }

    private static String desc(String id) {
        try {
            // Same order as displayName: engine description first, then P_DESC, then a generic
            // text for ids outside LADDER.
            PersonalityAPI spec = Global.getSettings().getPersonaltySpec(id);
            if (spec != null && spec.getDescription() != null && spec.getDescription().length() > 0) {
                return spec.getDescription();
            }
        } catch (Throwable ignored) {
        }
        for (int i = 0; i < LADDER.length; i++) {
            if (LADDER[i].equals(id)) return P_DESC[i];
        }
        return "性格说明（未知性格类型）。";
    }

    /** 关闭弹窗。 */
    public static void close() {
        // The counter is bumped before dismiss, so the close callback that dismiss may trigger
        // sees a stale generation and skips. cleanup then runs here directly.
        hostGeneration++;
        PoHostDialogs.dismiss(host);
        cleanup();
    }

    private static void cleanup() {
        host = null;
        delegate = null;
        person = null;
        onRowChange = null;
        personalityButtons.clear();
        personalityIds.clear();
    }

    private static void message(String text) {
        PoHostDialogs.message(PoCapManager.ActionResult.success(text));
    }

    /**
     * 指导面板代理：createDescription 中构建人格按钮并显示成本，confirm 中扣费并执行指导。
     */
    private static final class Delegate extends BaseStoryPointActionDelegate {
        /**
         * This is set true only at the end of a confirm that completes without an exception.
         */
        boolean confirmed;

        @Override
        public String getTitle() {
            // Relies on person being non-null; open assigns it before the host is shown.
            return "指导 " + person.getRank() + " " + person.getNameString();
        }

        @Override
        public int getRequiredStoryPoints() {
            // No story points are required; the actual price is charged in mastery points inside
            // confirm.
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
        public String getConfirmSoundId() {
            return "ui_char_spent_story_point_leadership";
        }

        @Override
        public void createDescription(TooltipMakerAPI tp) {
            float padTop = 10f;
            tp.addPara("将这名军官带到你的身边，为其提供指导，并帮助他们发展专业技能。", 0f);
            tp.addPara("- 战斗获得双倍经验，直至额外经验耗尽", padTop);
            tp.addPara("- 升级时候选技能从 4 个增加到 6 个", 0f);
            tp.addPara("你的影响也会使他们在战斗中表现得更加谨慎或激进。", padTop);

            tp.addPara("选择性格倾向：", padTop);

            // personality row
            PoMentorDialog.buildPersonalityRow(tp);

            // The cost is recomputed with the same formula as open and confirm, so the shown price
            // matches the charge as long as the purchase count does not change in between.
            PoOfficerData data = PoPersist.getOfficerData(person.getId());
            int purchasesSoFar = (data != null ? data.mentorPurchases : 0);
            long cost = PoEconomy.mentorCost(purchasesSoFar + 1);
            tp.addPara("本次指导消耗 {%s}，不消耗故事点。", padTop, Misc.getStoryOptionColor(),
                    new String[]{cost + " 专精点"});
        }

        @Override
        public void confirm() {
            // These are declared outside the try so the catch block knows whether a charge
            // happened and which count to restore.
            PoPersist.SpendResult spent = null;
            int purchasesBefore = 0;
            // The officer as it stands before the change, so a refund also restores it.
            String personalityBefore = currentId();
            boolean mentoredBefore = Misc.isMentored(person);
            long bonusXpBefore = person.getStats().getBonusXp();
            double bonusPoolBefore = PoPersist.getOfficerData(person.getId()).xpBonusPool;
            try {
                PoOfficerData data = PoPersist.getOfficerData(person.getId());
                purchasesBefore = (data != null ? data.mentorPurchases : 0);
                long cost = PoEconomy.mentorCost(purchasesBefore + 1);

                // A null result means the charge failed. Nothing has been changed yet, so
                // returning here needs no rollback.
                spent = PoPersist.trySpend(person.getId(), cost);
                if (spent == null) {
                    message("专精点不足，需要 " + cost
                            + "，当前可用 " + PoEconomy.fmtPoints(PoPersist.effectiveBalance(person.getId()))
                            + (PoPersist.getGlobalPool().isHumanSubsidy() ? "。" : "（未共用全局专精点，仅可使用个人专精点）。"));
                    return;
                }
                // The counter advances only when a record exists; without one, the next price
                // stays at tier 1.
                if (data != null) {
                    data.mentorPurchases = purchasesBefore + 1;
                }

                // 写入所选性格；未选择时保持当前性格。
                String finalId = selectedId != null ? selectedId : currentId();
                // The points are charged before any change to the officer, so a refusal above
                // leaves the officer untouched.
                person.setPersonality(finalId);
                Misc.setMentored(person, true);
                PoCapManager.addMentorBonusXP(person);

                // 重新生成技能候选。
                OfficerData od = PoElitePickDialog.findOfficerData(person);
                if (od != null) {
                    // Skill picks are regenerated with a fresh unseeded Random, so the new
                    // candidates differ from call to call.
                    od.makeSkillPicks(new Random());
                } else {
                    log.info("军官专精：无原版 OfficerData，跳过 makeSkillPicks");
                }

                confirmed = true;
                log.info("军官专精：指导完成（军官=" + person.getNameString()
                        + "，花费=" + cost
                        + "，性格=" + finalId + "）");
                message("指导完成：花费 " + cost + " 专精点，性格调整为 " + displayName(finalId)
                        + "，战斗获得双倍经验直至额外经验耗尽。");
                // The caller's refresh runs last, after the personality, mentored flag, XP and
                // picks have all been updated.
                if (onRowChange != null) onRowChange.run();
            } catch (Throwable t) {
                // 已扣费但后续失败：退还专精点，回滚购买次数与军官的性格、指导标记和额外经验。
                if (spent != null) {
                    try {
                        // The charged amounts are returned. The purchase count is restored only if
                        // it had already advanced past its value before the purchase.
                        PoPersist.compensate(person.getId(), spent);
                        PoOfficerData data = PoPersist.getOfficerData(person.getId());
                        if (data != null && data.mentorPurchases > purchasesBefore) {
                            data.mentorPurchases = purchasesBefore;
                        }
                        person.setPersonality(personalityBefore);
                        Misc.setMentored(person, mentoredBefore);
                        person.getStats().setBonusXp(bonusXpBefore);
                        if (data != null) data.xpBonusPool = bonusPoolBefore;
                        // The reported refund is the sum of the personal and global parts cast to
                        // long, so 3.0 + 2.0 is shown as 5.
                        message("指导失败，已退还 " + ((long) (spent.fromPersonal + spent.fromGlobal))
                                + " 专精点。");
                    } catch (Throwable ignored) {
                    }
                }
                // Errors during the refund are swallowed, so this log line is still reached.
                log.error("军官专精：指导 confirm 异常", t);
            }
        }
    }
}
