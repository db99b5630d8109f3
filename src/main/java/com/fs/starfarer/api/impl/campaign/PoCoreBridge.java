/*
 * Passes two package-visible values of the core encounter classes to code in other packages. A
 * missing dialog plugin or context comes back as null or zero, not as an exception.
 */
package com.fs.starfarer.api.impl.campaign;

/**
 * Progressive Officer — Starsector-core bridge.
 *
 * <p>Routing all touches to the vanilla dialog plugin's
 * {@link FleetEncounterContext} through this single class keeps the dependency
 * on core internals in one place. It lives in the core package so that it can
 * read the package-visible fields directly.</p>
 */
public final class PoCoreBridge {

    private PoCoreBridge() {}

    /** The encounter context of the given dialog plugin, or null if there is no plugin. */
    public static FleetEncounterContext contextOf(FleetInteractionDialogPluginImpl dlg) {
        return dlg == null ? null : dlg.context;
    }

    /** The XP gained recorded in the encounter context; 0 if there is no context. */
    public static float xpGainedOf(FleetEncounterContext ctx) {
        // A null context gives 0, so a caller can chain contextOf and this call without a null
        // check of its own.
        return ctx == null ? 0f : ctx.xpGained;
    }
}
