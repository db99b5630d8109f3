/*
 * Checks the rules shared by the officer dialogs, mostly by clicking through a PoSession. Two
 * tests reach into the UI instead: they open dialogs directly with PoCapDialog.open and
 * PoMentorDialog.open, take the newest child of the core UI, and fire an older dialog's close
 * after a newer one has replaced it. Purchases go through buy from PoOfficerScreenTest so that
 * they clear the double-click guard. Results are read back from the ui, fleet and po_listpoints
 * outputs.
 */
package org.privinix.progressiveofficer.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.privinix.progressiveofficer.ui.PoOfficerScreenTest.alice;
import static org.privinix.progressiveofficer.ui.PoOfficerScreenTest.buy;
import static org.privinix.progressiveofficer.ui.PoOfficerScreenTest.has;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.impl.campaign.ids.MemFlags;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.ui.interfacenew;
import com.fs.starfarer.ui.oo0O;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.privinix.progressiveofficer.PoSession;

/** The rules the officer dialogs rest on: confirm clicks within five seconds, one live dialog of a kind, locks that disable buttons. */
class PoDialogRulesTest {
    @Test
    void aConfirmClickCountsOnlyWithinFiveSeconds() throws Exception {
        PoSession s = PoSession.start("officer Alice 3", "po_addpoints 500", "captains", "click 提升等级与");
        buy(s, "提升等级上限");
        // Arms three confirms in a row: the respec, then the price-reset dialog, then the
        // level-cap price reset inside it.
        s.run("click 洗点", "click 重置价格", "click 重置等级上限价格");
        // The 5.2-second wait lets every armed confirm pass its five-second window.
        Thread.sleep(5200);
        // late second clicks only disarm: the reset dialog and the respec under it spend nothing
        assertFalse(s.run("click 确认重置").contains("已重置"));
        has(s.run("ui"), "[重置等级上限价格]");
        s.run("click 关闭");
        assertFalse(s.run("click 确认洗点").contains("洗点完成"));
        has(s.run("ui"), "[洗点 (1 故事点)]");
        // Level 3 and 5 story points confirm that neither the respec nor the reset was carried
        // out.
        has(s.run("fleet"), "Alice: level 3", "story points: 5");
    }

    @Test
    void aQuickSecondClickIsNoSecondPurchaseAndANewPickerClosesTheModsDialog() {
        PoSession s = PoSession.start("officer Alice 3", "po_addpoints 1000", "captains", "click 提升等级与");
        has(buy(s, "提升精英上限"), "精英技能上限提升至 2");
        // The same click repeated at once, without the wait, buys nothing.
        assertFalse(s.run("click 提升精英上限").contains("精英技能上限提升至"));
        s.run("captains");
        // Opening the picker again closes the caps dialog.
        assertFalse(s.run("ui").contains("提升等级与精英技能上限 -"));
        s.run("click 提升等级与");
        has(buy(s, "提升等级上限"), "等级上限提升至 6");
        // Exactly one level raise and one elite raise are on record.
        has(s.run("po_listpoints"), "已购上限+1 精英+1");
    }

    /** The replaced dialog reports its close late, as a host that fades out would. */
    private static void lateClose(Object host) {
        // Calls dialogDismissed with 1 on each of the host's field values that is an oo0O.o,
        // firing the close callbacks only after the next dialog is open.
        for (Object v : PoReflect.fieldValues(host)) if (v instanceof oo0O.o) ((oo0O.o) v).dialogDismissed((oo0O) host, 1);
    }

    private static Object topDialog() {
        // The test takes the last child of the core UI as the dialog opened most recently.
        List<UIComponentAPI> kids = ((interfacenew) PoReflect.getCoreUI()).getChildrenCopy();
        return kids.get(kids.size() - 1);
    }

    @Test
    void aReplacedDialogsLateCloseLeavesTheNewOneAlone() {
        PoSession s = PoSession.start("officer Alice 3", "officer Bob 3", "po_addpoints 500", "captains");
        // Bob is the second officer in the fleet.
        PersonAPI bob = Global.getSector().getPlayerFleet().getFleetData().getOfficersCopy().get(1).getPerson();
        PoCapDialog.open(alice(), null);
        Object old = topDialog();
        PoCapDialog.open(bob, null);
        lateClose(old);
        // Alice's old dialog reports its close after Bob's dialog replaced it; Bob's must stay
        // open, so the buy still goes to Bob and lifts his cap to 6.
        has(buy(s, "提升等级上限"), "等级上限提升至 6");
        has(s.run("po_listpoints"), "Bob Lv3/上限6");
        s.run("click 关闭");
        PoMentorDialog.open(alice(), null);
        old = topDialog();
        PoMentorDialog.open(bob, null);
        lateClose(old);
        has(s.run("click 确认"), "指导完成：花费 250 专精点");
        // Bob paid 50 for the cap and 250 for mentoring, so 500 - 300 leaves 200.
        has(s.run("po_listpoints"), "Bob Lv3/上限6 精英0/上限1 | 余额 200");
    }

    @Test
    void locksDisableTheirButtonsAndSayWhy() {
        // A max level of 6 means one raise from the base 5 reaches the limit.
        PoSession s = PoSession.start("officer Alice 3", "po_addpoints 500", "set po_max_level 6", "captains", "click 提升等级与");
        has(s.run("click 重置价格"), "disabled: 重置价格 (各项花费均处于初始价格，无需重置。)");
        buy(s, "提升等级上限");
        has(s.run("ui"), "等级上限：6（已达上限）", "[提升等级上限 (100)] (disabled)");
        s.run("click 洗点", "click 确认洗点");
        // After one respec, another is locked until points are earned in combat.
        has(s.run("click 洗点"), "disabled: 洗点 (1 故事点) (上次洗点后尚未在战斗中获取专精点，暂无法再次洗点。)");
        s.run("click 转化全局点", "click 免费转化", "click 确认转化");
        // Converting all of her personal points leaves nothing to convert, so that button is
        // disabled.
        has(s.run("click 转化全局点"), "disabled: 转化全局点 (该军官暂无可转化的个人专精点。)");
        s.run("click 关闭", "set po_reset_price_enabled false", "po_addpoints 500", "click 提升等级与");
        has(s.run("click 重置价格"), "disabled: 重置价格 (已在设置中关闭重置价格功能。)");
        // a mercenary's caps and skills are not the mod's to sell
        alice().getMemoryWithoutUpdate().set(MemFlags.MERCENARY, true);
        s.run("click 关闭", "click 提升等级与");
        has(s.run("ui"), "等级上限：5（雇佣军官不可修改）", "精英技能上限：1（雇佣军官不可修改）");
        has(s.run("click 提升精英上限"), "disabled: 提升精英上限 (50) (雇佣军官无法提升上限。)");
        s.run("click 关闭");
        has(s.run("click 提升精英技能"), "雇佣军官无法使用专精功能");
        has(s.run("click 指导"), "雇佣军官无法指导。");
    }
}
