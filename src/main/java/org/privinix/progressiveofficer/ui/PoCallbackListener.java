/*
 * Adapts a PoButtonKit.Click to the U listener interface so that button presses reach caller code,
 * and stops any Throwable from the callback here by logging it.
 */
package org.privinix.progressiveofficer.ui;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.ui.U;

import org.apache.log4j.Logger;

/**
 * 军官专精：回调处理器
 * <p>
 * 实现 {@code com.fs.starfarer.ui.U}，委托给
 * 业务回调 {@link PoButtonKit.Click#onClick}。{@link PoButtonKit#makeButton} 把它传给 {@code Q.o00000}。
 * 异常隔离，绝不向宿主抛出。
 */
final class PoCallbackListener implements U {

    private static final Logger log = Global.getLogger(PoCallbackListener.class);

    private final PoButtonKit.Click onClick;

    PoCallbackListener(PoButtonKit.Click onClick) { this.onClick = onClick; }

    @Override
    public void actionPerformed(Object source, Object data) {
        // Throwable is caught, not just Exception, so errors in caller code, including a null
        // onClick, never propagate to whoever invoked actionPerformed.
        try {
            onClick.onClick(source, data);
        } catch (Throwable t) {
            log.error("军官专精：按钮回调异常", t);
        }
    }
}
