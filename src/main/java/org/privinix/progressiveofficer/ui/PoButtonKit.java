/*
 * Creates game buttons with Q.o00000, passing a PoCallbackListener that forwards clicks to a
 * Click. It sizes each button and attaches it to a UIPanelAPI, or to any object with an add
 * method, anchored at a chosen corner. It also derives colors from the story option color.
 * Builders return null, and the add helpers return false, when anything fails, so callers can fall
 * back.
 */
package org.privinix.progressiveofficer.ui;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.ButtonAPI;
import com.fs.starfarer.api.ui.CutStyle;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;
import com.fs.starfarer.api.util.Misc;
import com.fs.starfarer.ui.Q;
import com.fs.starfarer.ui.n;

import java.awt.Color;

import org.apache.log4j.Logger;

/**
 * 按钮构造与挂载工具。点击经 {@link PoCallbackListener} 转发到 {@link Click}。
 */
public final class PoButtonKit {

    private static final Logger log = Global.getLogger(PoButtonKit.class);

    private PoButtonKit() {
    }

    /** story 强调色。走 {@link Misc#getStoryOptionColor()}。 */
    public static Color storyBase() {
        return Misc.getStoryOptionColor();
    }

    /**
     * 描述区背景底色：由当前 story 强调色压暗得到。每次现算返回当前值。
     */
    public static Color storyBg() {
        // Example: a story color of (100, 200, 50) gives (40, 80, 20, 175); truncation turns 255
        // into 102.
        final Color storyBase = Misc.getStoryOptionColor();

        // RGB 整体乘 0.4 压暗、保留色相，alpha 175 半透明。
        return new Color((int) (storyBase.getRed() * 0.4f),
                (int) (storyBase.getGreen() * 0.4f),
                (int) (storyBase.getBlue() * 0.4f),
                175);
    }

    /**
     * 构造指定前景/背景色的按钮并设尺寸；失败返回 null。
     */
    public static ButtonAPI makeButton(final String text, final Click cb,
                                       final Color fg, final Color bg, final float w, final float h) {
        try {
            // The font is fixed and the text is centered; bg is passed before fg in this argument
            // order.
            final n b = Q.o00000(
                    text,
                    "graphics/fonts/orbitron12condensed.fnt",
                    bg,
                    fg,
                    Alignment.MID,
                    CutStyle.ALL,
                    new PoCallbackListener(cb));
            if (b == null) {
                return null;
            }
            b.getPosition().setSize(w, h);
            return b;
        } catch (final Throwable t) {
            // Any failure is logged and returns null.
            log.error("军官专精：按钮创建失败（" + text + "）", t);
            return null;
        }
    }

    /** 便捷：使用玩家基色 / 暗色。 */
    public static ButtonAPI makeRowButton(final String text, final Click cb, final float w, final float h) {
        // Player base color as foreground and dark player color as background.
        return makeButton(text, cb, Misc.getBasePlayerColor(), Misc.getDarkPlayerColor(), w, h);
    }

    /**
     * 开关按钮：构造并设尺寸；失败返回 null。
     */
    public static ButtonAPI makeToggleButton(final String label, final Color activeColor,
                                             final Color inactiveColor, final Color outlineColor,
                                             final Click cb, final float w, final float h) {
        try {
            // This overload takes the active, inactive and outline colors and no font.
            final n b = Q.o00000(label, activeColor, inactiveColor, outlineColor, new PoCallbackListener(cb));
            if (b == null) {
                return null;
            }
            b.getPosition().setSize(w, h);
            return b;
        } catch (final Throwable t) {
            log.error("军官专精：开关按钮创建失败（" + label + "）", t);
            return null;
        }
    }

    /**
     * 把按钮挂到 UIPanelAPI 或带 add 方法的对象上，返回其位置；失败返回 null。
     */
    private static PositionAPI attach(final Object host, final ButtonAPI btn) {
        try {
            // Tries addComponent first; a non-panel host or a null position falls through to a
            // reflective add, and only a PositionAPI result counts.
            if (host instanceof UIPanelAPI) {
                final PositionAPI pos = ((UIPanelAPI) host).addComponent(btn);
                if (pos != null) {
                    return pos;
                }
            }
            final Object r = PoReflect.invokeMethod(host, "add", btn);
            if (r instanceof PositionAPI) {
                return (PositionAPI) r;
            }
        } catch (final Throwable t) {
            log.error("军官专精：按钮挂载失败", t);
        }
        return null;
    }

    /** 挂载并锚到右上角。 */
    public static boolean addToElementTR(final Object host, final ButtonAPI btn,
                                         final float dx, final float dy) {
        // False when the button was not attached; the anchor offsets are then ignored.
        final PositionAPI pos = attach(host, btn);
        if (pos == null) {
            return false;
        }
        pos.inTR(dx, dy);
        return true;
    }

    /** 挂载并锚到右下角。 */
    public static boolean addToElementBR(final Object host, final ButtonAPI btn,
                                         final float dx, final float dy) {
        final PositionAPI pos = attach(host, btn);
        if (pos == null) {
            return false;
        }
        pos.inBR(dx, dy);
        return true;
    }

    /** 挂载并锚到左下角。 */
    public static boolean addToElementBL(final Object host, final ButtonAPI btn,
                                         final float dx, final float dy) {
        final PositionAPI pos = attach(host, btn);
        if (pos == null) {
            return false;
        }
        pos.inBL(dx, dy);
        return true;
    }

    /** 默认锚到右上角。 */
    public static boolean addToElement(final Object host, final ButtonAPI btn, final float dx, final float dy) {
        // dx and dy are insets from the top-right corner.
        return addToElementTR(host, btn, dx, dy);
    }

    /**
     * 按钮点击回调，接受 (Object,Object)。
     */
    public interface Click {
        /**
         * Sender and data come from the listener as they are; the callers shown ignore both.
         */
        void onClick(Object sender, Object data);
    }
}
