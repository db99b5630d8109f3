/*
 * Wraps the reflective steps needed to open, close and decorate a dialog run by the engine class
 * named in HOST_CLASS, so a caller only supplies a story-point delegate, a width and a parent
 * panel. show builds the host through PoReflect with a PoHostCb wrapping the close callback, then
 * starts it; the returned object is the handle that dismiss and vanillaButton take afterwards.
 * flowFirst and flowNext lay out button rows inside a TooltipMakerAPI, hover attaches text
 * tooltips, and message forwards an action result to the campaign message area. Each reflective
 * step catches Throwable and logs, so a failure yields null or no effect instead of an exception.
 */
package org.privinix.progressiveofficer.ui;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.BaseStoryPointActionDelegate;
import com.fs.starfarer.api.campaign.InteractionDialogAPI;
import com.fs.starfarer.api.campaign.ResourceCostPanelAPI;
import com.fs.starfarer.api.campaign.StoryPointActionDelegate;
import com.fs.starfarer.api.campaign.TextPanelAPI;
import com.fs.starfarer.api.characters.PersonAPI;
import com.fs.starfarer.api.ui.ButtonAPI;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.ui.UIComponentAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;
import com.fs.starfarer.api.util.Highlights;
import com.fs.starfarer.ui.PoHostCb;
import com.fs.starfarer.ui.impl.StandardTooltipV2Expandable;
import com.fs.starfarer.ui.interfacenew;

import java.awt.Color;
import java.util.List;

import org.apache.log4j.Logger;
import org.privinix.progressiveofficer.PoCapManager;

/**
 * 军官专精自绘弹窗的引擎宿主工具。
 * 
 * 弹窗借用 com.fs.starfarer.coreui.super 这个宿主面板显示。它不是公共类，
 * 这里把打开、关闭、查找原版按钮、按钮排布、挂 tooltip、发反馈消息这些反射操作统一收口。
 */
public final class PoHostDialogs {

	private static final Logger log = Global.getLogger(PoHostDialogs.class);

	/**
	 * 宿主类名。
	 */
	public static final String HOST_CLASS = "com.fs.starfarer.coreui.super";

	/**
	 * 原版弹窗宽度。
	 */
	public static final float VANILLA_WIDTH = 550f;

	/**
	 * 假文字面板。宿主的 delegate 要提供一个 TextPanelAPI，但正文全自绘，
	 * 这里给一个各方法全为空操作的壳。
	 */
	public static final TextPanelAPI DUMMY_PANEL = new DummyPanel();

	/**
	 * 构造宿主弹窗并显示，弹窗关闭时执行 onClose。
	 * 
	 * @param width    弹窗宽度。
	 * @param delegate 提供标题、内容与 confirm()。
	 * @param panel    挂载弹窗的父面板。
	 * @param onClose  关闭时执行。
	 * @return 宿主对象，构造失败返回 null。
	 */
	public static Object show(float width, BaseStoryPointActionDelegate delegate, UIPanelAPI panel,
			final Runnable onClose) {
		try {
			// The argument types must match the host constructor exactly: delegate, width, parent
			// panel, then whatever callback type PoHostCb reports; onClose reaches the host only
			// through that PoHostCb wrapper.
			Object host = PoReflect.construct(HOST_CLASS,
					new Class<?>[]{StoryPointActionDelegate.class, float.class, interfacenew.class,
							PoHostCb.callbackType()},
					new Object[]{delegate, width, panel, new PoHostCb(onClose)});
			// PoReflect.construct can return null without throwing; callers read null as "not
			// opened", so show is never invoked on it.
			if (host == null) {
				return null;
			}
			// The two float arguments go unchanged to the host's own show method.
			PoReflect.invokeMethod(host, "show", 0.3f, 0.2f);
			return host;
		} catch (Throwable t) {
			// A missing class, constructor or show method all end here: logged with the host class
			// name and reported as null.
			log.error("军官专精：宿主弹窗构造失败（" + HOST_CLASS + "）", t);
			return null;
		}
	}

	/**
	 * 主动关闭宿主。宿主为 null 时静默。
	 */
	public static void dismiss(Object host) {
		if (host == null) {
			return;
		}
		try {
			// Exceptions from the host are logged and swallowed, so callers can reset their own
			// state unconditionally after this call.
			PoReflect.invokeMethod(host, "dismiss", 1);
		} catch (Throwable t) {
			log.error("军官专精：宿主弹窗关闭失败", t);
		}
	}

	/**
	 * 在宿主的字段里按按钮文字找原版按钮。"确认"/"取消" 也接受英文 "Confirm"/"Cancel"，
	 * 文字完全相同者优先。
	 * @return 找到的按钮，找不到返回 null。
	 */
	public static Object vanillaButton(Object host, String text) {
		if (host == null || text == null) {
			return null;
		}
		// Only these two labels get an English alternative; for any other text keyword stays null
		// and only exact matches count.
		String keyword = null;
		if ("确认".equals(text)) {
			keyword = "Confirm";
		} else if ("取消".equals(text)) {
			keyword = "Cancel";
		}
		Object byKeyword = null;
		List<?> fields = PoReflect.fieldValues(host);
		if (fields == null) {
			return null;
		}
		// An exact text match returns at once, while a keyword match is only remembered (the last
		// one wins) and returned if no exact match follows. Example: text "确认" with buttons
		// labelled "Confirm" then "确认" returns the second.
		for (Object field : fields) {
			if (!(field instanceof ButtonAPI)) {
				continue;
			}
			// The label is compared with equals on the fixed text, so a null label never matches.
			Object label = PoReflect.invokeMethod(field, "getText");
			if (text.equals(label)) {
				return field;
			}
			if (keyword != null && keyword.equals(label)) {
				byKeyword = field;
			}
		}
		return byKeyword;
	}

	/**
	 * 把一行的第一个按钮加进 tooltip 并右移 23，随后加一个空组件把横向偏移复位。
	 */
	public static void flowFirst(TooltipMakerAPI tip, ButtonAPI btn) {
		// Use this for the first button of a row, then flowNext for each further button with the
		// preceding one as prev.
		tip.addCustom(btn, 10f).getPosition().setXAlignOffset(23);
		tip.addCustom(new interfacenew(), 0f).getPosition().setXAlignOffset(-23);
	}

	/**
	 * 把按钮加到 tooltip 的面板上，用 rightOfTop 放在前一个按钮右侧 10 处；
	 * 取不到面板时退回普通加入。
	 * @param prev 前一个按钮。
	 */
	public static void flowNext(TooltipMakerAPI tip, ButtonAPI btn, UIComponentAPI prev) {
		// The button is attached to the tooltip's underlying panel and positioned against prev
		// with rightOfTop instead of flowing below; with no panel it falls back to a plain
		// addCustom.
		Object panel = PoReflect.invokeGetter(tip, "getPanel");
		if (panel == null) {
			tip.addCustom(btn, 10f);
			return;
		}
		Object pos = PoReflect.invokeMethod(panel, "add", btn);
		// If add yields no PositionAPI, the button is attached but left unpositioned.
		if (pos instanceof PositionAPI) {
			((PositionAPI) pos).rightOfTop(prev, 10f);
		}
	}

	/**
	 * 给按钮挂一个显示在上方的文字 tooltip。按钮或文字为空时不做任何事。
	 */
	public static void hover(ButtonAPI btn, String text) {
		if (btn == null || text == null || text.length() == 0) {
			return;
		}
		try {
			// Width is fixed at 400; creation and the reflective static call share one try, so any
			// failure just leaves the button without a tooltip.
			StandardTooltipV2Expandable tip = StandardTooltipV2Expandable.createTextTooltip(400f, text);
			PoReflect.invokeStatic(StandardTooltipV2Expandable.class, "addTooltipAbove", btn, tip);
		} catch (Throwable t) {
			logFailure("hover", t);
		}
	}

	/**
	 * 把动作结果消息发到战役界面的消息区。result 为 null 时静默，失败记日志。
	 */
	public static void message(PoCapManager.ActionResult result) {
		if (result == null) {
			return;
		}
		try {
			// Any failure on the way to the message display is caught and logged rather than
			// thrown to the dialog code.
			Global.getSector().getCampaignUI().getMessageDisplay().addMessage(result.message);
		} catch (Throwable t) {
			log.error("军官专精：弹窗消息发送失败", t);
		}
	}

	/**
	 * Shared error log for best-effort helpers, tagged with the failing helper's name.
	 */
	private static void logFailure(String where, Throwable t) {
		log.error("军官专精：PoHostDialogs." + where + " 失败", t);
	}

	/**
	 * Static helpers only; not instantiable.
	 */
	private PoHostDialogs() {
	}

	/**
	 * 假文字面板。所有方法空操作、返回值的方法返回 null / false。
	 */
	private static final class DummyPanel implements TextPanelAPI {
		/**
		 * Because every TextPanelAPI method is implemented, the host may call any of them on
		 * DUMMY_PANEL; code reading a returned LabelAPI, TooltipMakerAPI or cost panel from it
		 * gets null.
		 */
		@Override
		public void setFontInsignia() {
		}

		@Override
		public void setFontOrbitron() {
		}

		@Override
		public void setFontVictor() {
		}

		@Override
		public void setFontSmallInsignia() {
		}

		@Override
		public LabelAPI addPara(String text) {
			return null;
		}

		@Override
		public LabelAPI addPara(String text, Color hl) {
			return null;
		}

		@Override
		public LabelAPI addParagraph(String text) {
			return null;
		}

		@Override
		public LabelAPI addParagraph(String text, Color color) {
			return null;
		}

		@Override
		public void replaceLastParagraph(String text) {
		}

		@Override
		public void replaceLastParagraph(String text, Color color) {
		}

		@Override
		public void appendToLastParagraph(String text) {
		}

		@Override
		public void appendToLastParagraph(int charsToCut, String text) {
		}

		@Override
		public void highlightFirstInLastPara(String text, Color hl) {
		}

		@Override
		public void highlightLastInLastPara(String text, Color hl) {
		}

		@Override
		public void highlightInLastPara(Color hl, String... text) {
		}

		@Override
		public void highlightInLastPara(String... text) {
		}

		@Override
		public void setHighlightColorsInLastPara(Color... colors) {
		}

		@Override
		public void clear() {
		}

		@Override
		public InteractionDialogAPI getDialog() {
			return null;
		}

		@Override
		public boolean isOrbitronMode() {
			return false;
		}

		@Override
		public void setOrbitronMode(boolean orbitronMode) {
		}

		@Override
		public ResourceCostPanelAPI addCostPanel(String label, float height, Color color, Color dark) {
			return null;
		}

		@Override
		public void setHighlightsInLastPara(Highlights highlights) {
		}

		@Override
		public LabelAPI addPara(String text, Color c, Color hl, String... highlights) {
			return null;
		}

		@Override
		public LabelAPI addPara(String text, Color hl, String... highlights) {
			return null;
		}

		@Override
		public void advance(float amount) {
		}

		@Override
		public TooltipMakerAPI beginTooltip() {
			return null;
		}

		@Override
		public void addTooltip() {
		}

		@Override
		public void updateSize() {
		}

		@Override
		public boolean addCostPanel(String label, Color color, Color dark, Object... costs) {
			return false;
		}

		@Override
		public boolean addCostPanel(String label, Object... costs) {
			return false;
		}

		@Override
		public void addSkillPanel(PersonAPI person, boolean withTitle) {
		}

		@Override
		public void setFontOrbitronUnnecessarilyLarge() {
		}

		@Override
		public void addImage(String spriteCategory, String spriteName) {
		}

		@Override
		public void addImage(String spriteName) {
		}
	}
}
