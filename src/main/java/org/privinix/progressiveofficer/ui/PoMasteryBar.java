/*
 * Draws a horizontal progress bar with a centred percentage label, as a custom panel plugin
 * attached to a host panel. inject builds the panel, the label and a nearly invisible button that
 * covers the bar and carries the tooltip, attaches them to the host and returns the plugin.
 * Callers then push progress through setRatio and tooltip text through setTooltip. The panel
 * callbacks share state: processInput sets hovered, advance eases hoverFade toward it, and
 * renderBelow reads ratio, full and hoverFade to draw the bar with immediate-mode GL.
 */
package org.privinix.progressiveofficer.ui;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.campaign.CustomUIPanelPlugin;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.api.ui.Alignment;
import com.fs.starfarer.api.ui.ButtonAPI;
import com.fs.starfarer.api.ui.CustomPanelAPI;
import com.fs.starfarer.api.ui.LabelAPI;
import com.fs.starfarer.api.ui.PositionAPI;
import com.fs.starfarer.api.ui.TooltipMakerAPI;
import com.fs.starfarer.api.ui.UIPanelAPI;
import com.fs.starfarer.api.util.Misc;

import java.awt.Color;
import java.util.List;

import org.apache.log4j.Logger;
import org.lwjgl.opengl.GL11;

public final class PoMasteryBar implements CustomUIPanelPlugin {

    private static final Logger log = Global.getLogger(PoMasteryBar.class);

    /**
     * Fill colour while the bar is not full: a cyan darkened 10% toward black.
     */
    private static final Color BASE_COLOR = Misc.interpolateColor(new Color(0, 181, 216, 255), Color.black, 0.1f);
    private static final Color FULL_COLOR = Misc.getStoryOptionColor();
    private static final Color TEXT_COLOR = new Color(220, 220, 220, 255);
    /**
     * Fully transparent colours, so the hit button draws nothing of its own.
     */
    private static final Color TRANSPARENT = new Color(0, 0, 0, 0);

    /**
     * Always kept within 0..1 by setRatio; it scales the filled width in renderBelow.
     */
    private float ratio = 0f;
    private boolean full = false;
    /**
     * Last label text applied, so the label is only rewritten when the text actually changes.
     */
    private String lastText = null;
    private boolean hovered = false;
    /**
     * Hover blend from 0 to 1, driven by advance and read by renderBelow.
     */
    private float hoverFade = 0f;
    /**
     * Null until positionChanged runs; while null, renderBelow and processInput do nothing.
     */
    private PositionAPI pos;
    /**
     * label and hit stay null if inject could not create them, and every use checks for that.
     */
    private LabelAPI label;
    private ButtonAPI hit;
    private String lastTooltip;

    private PoMasteryBar() {}

    public void setRatio(float ratio) { setRatio(ratio, false); }

    /**
     * With max set, the bar is forced full and gets its own label. Otherwise the ratio is clamped
     * to 0..1 and only exactly 1 counts as full. Non-full percentages are floored and capped at
     * 99, so 0.999 shows 99% rather than 100%.
     */
    public void setRatio(float ratio, boolean max) {
        String text;
        if (max) {
            this.ratio = 1f;
            this.full = true;
            text = "专精进度100%[最大上限值]";
        } else {
            if (ratio < 0f) ratio = 0f;
            if (ratio > 1f) ratio = 1f;
            this.ratio = ratio;
            this.full = (ratio >= 1f);
            if (this.full) {
                text = "专精进度100%";
            } else {
                int pct = Math.min(99, Math.max(0, (int) Math.floor(ratio * 100f + 1e-6f)));
                text = "专精进度 " + pct + "%";
            }
        }
        // Skips the setText call when the text is unchanged, which keeps repeated per-frame calls
        // with the same value cheap.
        if (!text.equals(lastText)) {
            lastText = text;
            if (label != null) label.setText(text);
        }
    }

    /**
     * Ignores null or unchanged text. Calls made before inject assigns hit return without
     * recording anything.
     */
    public void setTooltip(String text) {
        if (hit == null || text == null) return;
        if (text.equals(lastTooltip)) return;
        PoHostDialogs.hover(hit, text);
        lastTooltip = text;
    }

    @Override
    public void positionChanged(PositionAPI position) { this.pos = position; }

    @Override
    public void renderBelow(float alphaMult) {
        PositionAPI p = pos;
        if (p == null || alphaMult <= 0f) return;

        try {
            float x = p.getX(), y = p.getY(), w = p.getWidth(), h = p.getHeight();
            // Everything is inset 2px on each side, so a bar of 4px or less in either direction
            // has no interior to draw.
            if (w <= 4f || h <= 4f) return;

            float a = Math.min(1f, alphaMult);
            Color fill = full ? FULL_COLOR : BASE_COLOR;
            // Hover brightens the bar by at most 75% of its full effect.
            float hf = hoverFade * 0.75f;

            // Interior rectangle; for example, w=204 gives iw=200, so ratio 0.3 gives fillW=60 and
            // emptyW=140.
            float ix = x + 2f, iy = y + 2f;
            float iw = w - 4f,  ih = h - 4f;
            float iMidY = iy + ih * 0.5f;
            float fillW  = iw * ratio;
            float emptyW = iw - fillW;

            // Saves the texture, blend and colour state so that the finally block restores it,
            // even if a draw call throws.
            GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_ENABLE_BIT | GL11.GL_COLOR_BUFFER_BIT);
            try {
                GL11.glDisable(GL11.GL_TEXTURE_2D);
                GL11.glEnable(GL11.GL_BLEND);

                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
                // Dark translucent backing, inset 1px, drawn under both the filled and the empty
                // part.
                quad(x + 1f, y + 1f, w - 2f, h - 2f, Color.black, 0.67f * a);

                if (fillW > 0.5f) {
                    GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
                    quad(ix, iy, fillW, ih, fill, a);

                    // An additive highlight is brightest along the vertical middle of the filled
                    // part. Its peak alpha is 0.5 when idle and 0.875 at full hover.
                    GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
                    float hiA = Math.min(1f, 0.5f + 0.5f * hf) * a;
                    vGradQuad(ix, iy,    fillW, ih * 0.5f, fill, 0f, hiA);
                    vGradQuad(ix, iMidY, fillW, ih * 0.5f, fill, hiA, 0f);
                }

                if (emptyW > 0.5f) {
                    GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
                    // The empty part is tinted toward white and grows more opaque under hover.
                    // Idle gives shade 0.30 and pow 0.35; full hover gives shade 0.5475 and pow
                    // about 0.226.
                    float shade = 0.30f + 0.33f * hf;
                    float pow = (1f - shade) * 0.5f;
                    Color crushed = Misc.interpolateColor(fill, Color.white, pow);
                    quad(ix + fillW, iy, emptyW, ih, crushed, shade * a);

                    // A dark band peaking at alpha 127/255 along the middle of the empty part.
                    float darkA = 127f / 255f * a;
                    vGradQuad(ix + fillW, iy,    emptyW, ih * 0.5f, Color.black, 0f,     darkA);
                    vGradQuad(ix + fillW, iMidY, emptyW, ih * 0.5f, Color.black, darkA, 0f);
                }

                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
                // Each end gets a 2px half-alpha edge, then an additive 2px strip 1px further in.
                quad(x,            y, 2f, h, fill, 0.5f * a);
                quad(x + w - 2f,   y, 2f, h, fill, 0.5f * a);

                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE);
                quad(x + 1f,       y, 2f, h, fill, a);
                quad(x + w - 3f,   y, 2f, h, fill, a);
                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

                // Caps along the top and bottom edges fade out from each end toward the centre.
                // Their width is at most 14px or a quarter of the bar; for example, w=40 gives
                // capW=10 and hw=5.
                float capW = Math.min(14f, w * 0.25f);
                float hw = capW * 0.5f;
                float ch = 1.5f;
                hGradQuad(x + 1f,       y,          hw, ch, fill, a,      0.5f * a);
                hGradQuad(x + 1f + hw,  y,          hw, ch, fill, 0.5f*a, 0f);
                hGradQuad(x + 1f,       y + h - ch, hw, ch, fill, a,      0.5f * a);
                hGradQuad(x + 1f + hw,  y + h - ch, hw, ch, fill, 0.5f*a, 0f);
                hGradQuad(x + w - 1f - capW, y,          hw, ch, fill, 0f, 0.5f * a);
                hGradQuad(x + w - 1f - hw,   y,          hw, ch, fill, 0.5f*a, a);
                hGradQuad(x + w - 1f - capW, y + h - ch, hw, ch, fill, 0f, 0.5f * a);
                hGradQuad(x + w - 1f - hw,   y + h - ch, hw, ch, fill, 0.5f*a, a);
            } finally {
                GL11.glPopAttrib();
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void render(float alphaMult) {}

    @Override
    public void advance(float amount) {
        // hoverFade rises to 1 in 0.05s and falls to 0 in 0.25s. At about 60fps (amount≈0.0167),
        // each rising step is about 0.33.
        if (hovered) hoverFade = Math.min(1f, hoverFade + amount / 0.05f);
        else hoverFade = Math.max(0f, hoverFade - amount / 0.25f);
    }

    @Override
    public void buttonPressed(Object buttonId) {}

    @Override
    public void processInput(List<InputEventAPI> events) {
        PositionAPI p = pos;
        if (p == null || events == null || events.isEmpty()) return;
        for (int i = 0; i < events.size(); i++) {
            InputEventAPI ev = events.get(i);
            if (ev.isConsumed()) continue;
            if (ev.isMouseMoveEvent()) hovered = p.containsEvent(ev);
        }
    }

    /**
     * Returns early on a non-positive size or alpha. The given alpha multiplies the colour's own
     * alpha.
     */
    private static void quad(float x, float y, float w, float h, Color c, float a) {
        if (w <= 0f || h <= 0f || a <= 0f) return;
        GL11.glColor4f(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f,
                clamp01(a) * (c.getAlpha() / 255f));
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2f(x, y);
        GL11.glVertex2f(x + w, y);
        GL11.glVertex2f(x + w, y + h);
        GL11.glVertex2f(x, y + h);
        GL11.glEnd();
    }

    /**
     * aTop applies to the two vertices at y and aBot to the two at y+h, and GL interpolates
     * between them.
     */
    private static void vGradQuad(float x, float y, float w, float h, Color c, float aTop, float aBot) {
        if (w <= 0f || h <= 0f) return;
        float r = c.getRed() / 255f, g = c.getGreen() / 255f, b = c.getBlue() / 255f;
        float base = c.getAlpha() / 255f;
        float at = clamp01(aTop) * base, ab = clamp01(aBot) * base;
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glColor4f(r, g, b, at); GL11.glVertex2f(x,     y);
        GL11.glColor4f(r, g, b, at); GL11.glVertex2f(x + w, y);
        GL11.glColor4f(r, g, b, ab); GL11.glVertex2f(x + w, y + h);
        GL11.glColor4f(r, g, b, ab); GL11.glVertex2f(x,     y + h);
        GL11.glEnd();
    }

    /**
     * aLeft applies to the vertices at x and aRight to those at x+w.
     */
    private static void hGradQuad(float x, float y, float w, float h, Color c, float aLeft, float aRight) {
        if (w <= 0f || h <= 0f) return;
        float r = c.getRed() / 255f, g = c.getGreen() / 255f, b = c.getBlue() / 255f;
        float base = c.getAlpha() / 255f;
        float al = clamp01(aLeft) * base, ar = clamp01(aRight) * base;
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glColor4f(r, g, b, al); GL11.glVertex2f(x,     y);
        GL11.glColor4f(r, g, b, ar); GL11.glVertex2f(x + w, y);
        GL11.glColor4f(r, g, b, ar); GL11.glVertex2f(x + w, y + h);
        GL11.glColor4f(r, g, b, al); GL11.glVertex2f(x,     y + h);
        GL11.glEnd();
    }

    private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }

    /**
     * Returns null if any step fails or no host accepts the panel. xRightPad and yPx position the
     * panel from the host's top-right corner.
     */
    public static PoMasteryBar inject(Object menuOrDialog, float xRightPad, float yPx, float wPx, float hPx, String tooltip) {
        try {
            PoMasteryBar plugin = new PoMasteryBar();
            CustomPanelAPI cp = Global.getSettings().createCustom(wPx, hPx, plugin);

            TooltipMakerAPI text = cp.createUIElement(wPx, hPx, false);
            text.setParaFontDefault();
            // Placeholder text; from here on it changes only through setRatio.
            LabelAPI lab = text.addPara("专精进度 0%", TEXT_COLOR, 0f);
            if (lab != null) {
                lab.setAlignment(Alignment.MID);
                lab.getPosition().setSize(wPx, hPx);
                lab.getPosition().inTL(0f, 0f);
                lab.getPosition().setXAlignOffset(0f);
                plugin.label = lab;
            }
            PositionAPI lp = cp.addUIElement(text);
            if (lp != null) lp.inTL(0f, 0f);

            // The button has a no-op click and is kept at 0.01 opacity with no sounds. It covers
            // the whole panel and exists to carry the tooltip.
            ButtonAPI btn = PoButtonKit.makeButton(" ", new PoButtonKit.Click() {
                public void onClick(Object source, Object decision) {  }
            }, TRANSPARENT, TRANSPARENT, wPx, hPx);
            if (btn != null) {
                try {
                    btn.setOpacity(0.01f);
                    btn.setMouseOverSound(null);
                    btn.setButtonPressedSound(null);
                } catch (Throwable ignored) {}
                PositionAPI bp = cp.addComponent(btn);
                if (bp != null) bp.inTL(0f, 0f);
                plugin.hit = btn;
                // Runs only after hit is assigned, because setTooltip returns early while hit is
                // null.
                if (tooltip != null) plugin.setTooltip(tooltip);
            }

            PositionAPI hostPos = null;
            // Tries UIPanelAPI.addComponent first, then a reflective call to "add" whose
            // PositionAPI result is used.
            try {
                if (menuOrDialog instanceof UIPanelAPI) {
                    hostPos = ((UIPanelAPI) menuOrDialog).addComponent(cp);
                }
            } catch (Throwable ignored) {}
            if (hostPos == null) {
                Object rv = PoReflect.invokeMethod(menuOrDialog, "add", cp);
                if (rv instanceof PositionAPI) hostPos = (PositionAPI) rv;
            }
            if (hostPos == null) {
                log.warn("军官专精：进度条挂载失败");
                return null;
            }

            // Anchors the panel to the host's top-right corner.
            hostPos.inTR(xRightPad, yPx);

            // Sets pos as soon as inject returns, so rendering and hover tracking have a position
            // to use.
            plugin.positionChanged(cp.getPosition());
            return plugin;
        } catch (Throwable t) {
            log.error("军官专精：进度条注入失败", t);
            return null;
        }
    }
}
