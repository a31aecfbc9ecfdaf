package net.evlavel.pack;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Per-follower role in a pursuit formation; see
 * {@link ChaseFormation#destinationFor}.
 */
public enum PursuitRole {

    /** Runs beside the target on one side, ahead by the configured lead. */
    LEFT_FLANK,
    /** Runs beside the target on the other side, ahead by the configured lead. */
    RIGHT_FLANK,
    /** Heads for the shared intercept point. */
    CUTOFF,
    /** Trails behind the target, paired off to alternating sides. */
    TRAILER;

    public String getSerializedName() {
        // Lower-cased with the root locale so the stored names stay stable.
        return this.name().toLowerCase(Locale.ROOT);
    }

    public boolean isFlank() {
        return this == LEFT_FLANK || this == RIGHT_FLANK;
    }

    @Nullable
    public static PursuitRole byName(String name) {
        for (PursuitRole role : values()) {
            // Input in any case is accepted; an unrecognised name returns null.
            if (role.getSerializedName().equalsIgnoreCase(name)) return role;
        }
        return null;
    }
}
