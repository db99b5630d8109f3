/*
 * Checks once, on first demand, that the host-game classes this UI code links against still carry
 * the fully qualified names it was written for, and caches the verdict. verify() compares each
 * anchored class literal with its expected name string, stops at the first mismatch and keeps a
 * readable reason for it. ready() runs verify() lazily and reports whether every check passed.
 * Both methods are synchronized on the class, so the verified, ok and failure fields are written
 * by one thread at a time.
 */
package org.privinix.progressiveofficer.ui;

import com.fs.starfarer.coreui.CaptainPickerDialog;
import com.fs.starfarer.ui.PoHostCb;
import com.fs.starfarer.ui.Q;
import com.fs.starfarer.ui.U;
import com.fs.starfarer.ui.impl.StandardTooltipV2Expandable;
import com.fs.starfarer.ui.interfacenew;
import com.fs.starfarer.ui.oo0O;

/**
 * 军官专精：UI锚点
 * <p>
 * 校验所依赖的游戏内部类名是否与预期一致。
 */
public final class PoAnchors {

    /**
     * Each class literal here is paired with one EXPECTED_* string below, and verify() checks the
     * pairs in the order it lists them.
     */
    static final Class<?> BUTTON_LISTENER = U.class;
    static final Class<?> BTN_FACTORY     = Q.class;
    static final Class<?> PANEL           = interfacenew.class;
    static final Class<?> MODAL           = oo0O.class;
    static final Class<?> MODAL_CB_BRIDGE = PoHostCb.class;
    static final Class<?> V2_TOOLTIP      = StandardTooltipV2Expandable.class;

    private static final String EXPECTED_LISTENER = "com.fs.starfarer.ui.U";
    private static final String EXPECTED_DIALOG   = "com.fs.starfarer.coreui.CaptainPickerDialog";
    private static final String EXPECTED_FACTORY  = "com.fs.starfarer.ui.Q";
    private static final String EXPECTED_PANEL    = "com.fs.starfarer.ui.interfacenew";
    private static final String EXPECTED_MODAL    = "com.fs.starfarer.ui.oo0O";
    private static final String EXPECTED_MODAL_CB = "com.fs.starfarer.ui.oo0O$o";
    private static final String EXPECTED_V2       = "com.fs.starfarer.ui.impl.StandardTooltipV2Expandable";

    /**
     * verified is set before any check runs, so a run that fails or throws is never repeated. ok
     * becomes true only after all six checks pass. failure keeps the first mismatch text and stays
     * null on success.
     */
    private static boolean verified = false;
    private static boolean ok = false;
    private static String failure = null;

    /** 校验所有锚点（只执行一次），返回 null=通过；返回文本=失败原因 */
    public static synchronized String verify() {
        // Later calls return the cached result: null after a pass, or the stored reason after a
        // failure.
        if (verified) return failure;
        // Set before the checks so that even a run that takes the exception path counts as done
        // and is not retried.
        verified = true;
        try {
            if (!BUTTON_LISTENER.getName().equals(EXPECTED_LISTENER)) {
                failure = "按钮监听锚点不符：" + BUTTON_LISTENER.getName(); return failure;
            }
            if (!CaptainPickerDialog.class.getName().equals(EXPECTED_DIALOG)) {
                failure = "对话框锚点不符：" + CaptainPickerDialog.class.getName(); return failure;
            }
            if (!BTN_FACTORY.getName().equals(EXPECTED_FACTORY)) {
                failure = "按钮工厂锚点不符：" + BTN_FACTORY.getName(); return failure;
            }
            if (!PANEL.getName().equals(EXPECTED_PANEL)) {
                failure = "原版面板锚点不符：" + PANEL.getName(); return failure;
            }
            // Besides the name comparison, this check needs the bridge reference to be non-null
            // and looks up the nested class by name through Class.forName. If that class is
            // absent, forName throws ClassNotFoundException, which reaches the catch below instead
            // of this branch.
            if (!MODAL.getName().equals(EXPECTED_MODAL)
                    || MODAL_CB_BRIDGE == null
                    || Class.forName(EXPECTED_MODAL_CB) == null) {
                failure = "模态弹窗锚点不符：" + MODAL.getName() + " / " + MODAL_CB_BRIDGE; return failure;
            }
            if (!V2_TOOLTIP.getName().equals(EXPECTED_V2)) {
                failure = "V2 tooltip 锚点不符：" + V2_TOOLTIP.getName(); return failure;
            }
            ok = true;
            return null;
        } catch (Throwable t) {
            failure = "锚点加载失败：" + t; return failure;
        }
    }

    /**
     * false means either a mismatch or a load error. The reason is then available from verify(),
     * which returns the cached text without checking again.
     */
    public static synchronized boolean ready() {
        if (!verified) verify();
        return ok;
    }

    private PoAnchors() {}
}
