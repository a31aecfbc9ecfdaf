/*
 * Answers whether a level is under a full moon: a config flag can turn the answer off entirely,
 * and one static override shared by all levels can force it on or off in place of the real phase.
 */
package net.evlavel.util;

import net.minecraft.world.level.Level;
import net.evlavel.config.EvlavelConfig;

public final class MoonState {

    // Override: null = follow the real moon, otherwise forced on/off.
    private static Boolean override = null;

    private MoonState() {
    }

    public static int moonPhase(Level level) {
        return level.dimensionType().moonPhase(level.getDayTime());
    }

    public static boolean isFullMoon(Level level) {
        if (!EvlavelConfig.FULL_MOON_ENABLED.get()) {
            return false;
        }
        // Phase 0 is the full moon.
        return override != null ? override : moonPhase(level) == 0;
    }

    public static boolean isOverrideActive() {
        return override != null;
    }

    // null = follow the real moon; non-null = forced.
    public static Boolean getOverride() {
        return override;
    }

    public static void setOverride(Boolean value) {
        override = value;
    }

    public static void clearOverride() {
        override = null;
    }
}
