package net.evlavel.pack;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.evlavel.config.EvlavelConfig;
import net.evlavel.entity.PackWolf;
import net.evlavel.util.PackNav;

/**
 * The pursuit geometry: where each wolf aims while a pack closes on its
 * target — flanks, cutoffs, trailers — plus the lead-intercept estimate and
 * the soft separation nudge.
 */
public final class ChaseFormation {

    /** Upper bound on the length of the separation nudge, in blocks. */
    private static final double MAX_SEPARATION_NUDGE = 3.0;

    private ChaseFormation() {}

    /**
     * The destination a wolf should aim at this repath.
     *
     * @param role           the wolf's assigned pursuit role
     * @param targetPos      the prey's current position
     * @param heading        the prey's horizontal heading
     * @param interceptPoint the shared intercept point the cutoff heads for
     * @param rank           the wolf's index among the trailers (spacing them out deeper)
     */
    public static Vec3 destinationFor(PursuitRole role, Vec3 targetPos, Vec3 heading,
                                      Vec3 interceptPoint, int rank) {
        // The heading turned 90° in the horizontal plane; for a heading of (1,0,0) this gives
        // (0,0,1).
        Vec3 right = new Vec3(-heading.z, 0.0, heading.x);
        // The switch covers every role, so adding a role without a case will not compile.
        return switch (role) {
            // The flank offsets assume a unit heading; any other length scales the offsets with
            // it.
            case LEFT_FLANK -> targetPos
                    .add(right.scale(EvlavelConfig.FLANK_OFFSET.get()))
                    .add(heading.scale(EvlavelConfig.FLANK_LEAD.get()));
            case RIGHT_FLANK -> targetPos
                    .add(right.scale(-EvlavelConfig.FLANK_OFFSET.get()))
                    .add(heading.scale(EvlavelConfig.FLANK_LEAD.get()));
            case CUTOFF -> interceptPoint;
            case TRAILER -> {
                // Two trailers per rank, alternating sides, each deeper.
                int row = rank / 2;
                // An even rank goes to +right and an odd rank to -right, so ranks 0 and 1 share a
                // row.
                double side = (rank % 2 == 0) ? 1 : -1;
                // Row 0 sits 2 blocks to the side and 1.5 behind; row 1 sits 4 to the side and 3
                // behind.
                double lateral = 2.0 * (row + 1);
                double retreat = 1.5 * (row + 1);
                yield targetPos
                        .add(right.scale(lateral * side))
                        .subtract(heading.scale(retreat));
            }
        };
    }

    /** How many cutoffs a pack of this size fields: 1 from 6 members up, 2 from 9. */
    public static int cutoffCountFor(int packSize) {
        if (packSize >= 9) return 2;
        if (packSize >= 6) return 1;
        return 0;
    }

    /** Estimated ticks until two mobs at these speeds meet (clamped; a closing
     * gap at least 0.05/tick so the estimate stays finite). */
    public static int interceptLeadTicks(double distanceToTarget, double wolfSpeed, double targetSpeed) {
        // The floor of 0.05 keeps the division finite and positive when the wolf is not faster
        // than its prey.
        double closing = Math.max(0.05, wolfSpeed - targetSpeed);
        // For example, 10 blocks at a closing speed of 0.1 gives 100 ticks, and 20 blocks gives
        // 200, clamped to 120.
        return (int) Mth.clamp(distanceToTarget / closing, 20, 120);
    }

    /**
     * A small, capped push away from crowded teammates, computed over the
     * pack's member list only.
     */
    public static Vec3 separationNudge(PackWolf self, List<PackWolf> members) {
        double radius = EvlavelConfig.MIN_SPACING.get();
        if (radius <= 0.0) return Vec3.ZERO;
        Vec3 sum = Vec3.ZERO;
        for (PackWolf other : members) {
            // Self and dead members are skipped.
            if (other == self || !other.isAlive()) continue;
            Vec3 away = self.position().subtract(other.position());
            double distance = away.length();
            // Distances near zero have no usable direction, so normalizing is skipped for them.
            if (distance < radius && distance > 1.0E-4) {
                // Weight rises linearly from 0 at the radius to nearly 1 when touching.
                sum = sum.add(away.normalize().scale((radius - distance) / radius));
            }
        }
        // Pushes that cancel out give no nudge.
        if (sum.lengthSqr() < 1.0E-6) return Vec3.ZERO;
        Vec3 nudge = sum.scale(EvlavelConfig.SEPARATION_STRENGTH.get());
        // Capped at 3 blocks, whatever the strength setting.
        return nudge.length() > MAX_SEPARATION_NUDGE
                ? nudge.normalize().scale(MAX_SEPARATION_NUDGE)
                : nudge;
    }

    /**
     * Applies the separation nudge to a pursuit destination.
     *
     * <p>A {@linkplain PackWolf#isSeparationSuppressed() suppressed} wolf keeps
     * its destination unmodified. Otherwise the nudged point is snapped to the
     * ground; if no ground is found or it is not reachable, the caller gets the
     * raw destination.</p>
     */
    public static Vec3 applySeparation(ServerLevel level, PackWolf self,
                                       List<PackWolf> members, Vec3 destination) {
        if (self.isSeparationSuppressed()) {
            return destination;
        }
        Vec3 nudge = separationNudge(self, members);
        if (nudge.lengthSqr() < 1.0E-6) return destination;
        Vec3 nudged = destination.add(nudge);
        Vec3 snapped = snapToGroundOrNull(level, nudged);
        // The raw destination is kept whenever the nudged point has no ground under it or no path
        // to it.
        if (snapped == null
                || !PackNav.isReachable(self, BlockPos.containing(snapped))) {
            return destination;
        }
        return snapped;
    }

    /** A ground position under a point, or null when nothing solid backs it
     * within the probe window. */
    @Nullable
    public static Vec3 snapToGroundOrNull(ServerLevel level, Vec3 destination) {
        BlockPos column = PackNav.snapToGround(
                level, Mth.floor(destination.x), Mth.floor(destination.z), Mth.floor(destination.y), 8);
        return column == null ? null
                : new Vec3(column.getX() + 0.5, column.getY(), column.getZ() + 0.5);
    }
}
