package net.evlavel.pack;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Discrete states of a {@link net.evlavel.pack.EvlaVel}.
 */
public enum PackState {

    FORM_UP,

    SURROUND,

    /** Active engagement. */
    ENGAGE,

    HARASS,

    REGROUP,

    WARY,

    WITHDRAW;

    /** Whether the pack is pursuing a target in this state. */
    public boolean isPursuit() {
        // WARY and WITHDRAW are the only states that are not pursuit.
        return this == FORM_UP || this == SURROUND || this == ENGAGE || this == HARASS || this == REGROUP;
    }

    public String getSerializedName() {
        // Lower-cased with Locale.ROOT so names do not change with the system locale.
        return this.name().toLowerCase(Locale.ROOT);
    }

    @Nullable
    public static PackState byName(String name) {
        for (PackState state : values()) {
            // Matching ignores case; an unknown name gives null, not an exception.
            if (state.getSerializedName().equalsIgnoreCase(name)) return state;
        }
        return null;
    }
}
