package net.evlavel.util;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.evlavel.config.EvlavelConfig;
import net.evlavel.world.WardSense;

/**
 * Shared navigation helpers for server behaviours.
 */
public final class PackNav {

    private PackNav() {
    }

    // Walkable cell: solid floor below, with two free, fluid-free cells of headroom.
    public static boolean isStandable(final LevelReader level, final BlockPos pos) {
        // Unloaded cells count as not standable, so no chunk load is triggered.
        if (!level.hasChunkAt(pos)) {
            return false;
        }
        final BlockState below = level.getBlockState(pos.below());
        // Either a sturdy top face or a motion-blocking block counts as floor, so partial blocks
        // with collision are accepted.
        if (!below.isFaceSturdy(level, pos.below(), Direction.UP) && !below.blocksMotion()) {
            return false;
        }
        return isFreeSpace(level, pos) && isFreeSpace(level, pos.above());
    }

    private static boolean isFreeSpace(final LevelReader level, final BlockPos pos) {
        final BlockState state = level.getBlockState(pos);
        return state.getCollisionShape(level, pos).isEmpty() && level.getFluidState(pos).isEmpty();
    }

    // Nearest standable cell to x/z within ±maxVerticalDelta of referenceY, scanning surface-first. Null on failure.
    @Nullable
    public static BlockPos snapToGround(final LevelReader level, final int x, final int z, final int referenceY, final int maxVerticalDelta) {
        return snapToGround(level, x, z, referenceY, maxVerticalDelta, false);
    }

    // As snapToGround; surfaceOnly additionally requires the floor to be an open-sky surface spot.
    @Nullable
    public static BlockPos snapToGround(final LevelReader level, final int x, final int z, final int referenceY, final int maxVerticalDelta, final boolean surfaceOnly) {
        final BlockPos column = new BlockPos(x, referenceY, z);
        if (!level.hasChunkAt(column)) {
            return null;
        }

        // World surface == the floor for a mob walking over the column.
        final int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        for (int offset = 0; offset <= maxVerticalDelta; offset++) {
            // Prefer the higher candidate first so ties resolve to the surface, then the lower one.
            for (int sign = 1; sign >= -1; sign -= 2) {
                final int y = surfaceY + (offset * sign);
                // Candidates must stay within maxVerticalDelta of referenceY, not just of the
                // surface, and keep one cell clear of the build limits so the floor below and the
                // headroom above exist.
                if (Math.abs(y - referenceY) > maxVerticalDelta || y < level.getMinBuildHeight() + 1 || y >= level.getMaxBuildHeight() - 1) {
                    continue;
                }
                final BlockPos candidate = new BlockPos(x, y, z);
                if (isStandable(level, candidate) && (!surfaceOnly || isOpenSky(level, candidate, surfaceY))) {
                    return candidate;
                }
                // At offset 0 both signs give surfaceY, so the lower pass is skipped rather than
                // testing the same cell twice.
                if (offset == 0) {
                    break; // offset 0 has only one distinct candidate (the surface).
                }
            }
        }
        return null;
    }

    // True if pos is on the open-sky surface: close to the column's surface height, with enough
    // sky light, and not far below sea level. Caves, shafts, dug holes, and roofed cells fail
    // because they sit far below the surface or have too little sky light.
    public static boolean isOpenSky(final LevelReader level, final BlockPos pos, final int surfaceY) {
        // With surfaceY 70 and a tolerance of 4, cells below y = 66 are rejected before the light
        // lookup.
        if (pos.getY() < surfaceY - EvlavelConfig.SURFACE_TOLERANCE.get()) {
            return false; // well below the world surface
        }
        if (level.getBrightness(LightLayer.SKY, pos) < EvlavelConfig.MIN_SKY_LIGHT.get()) {
            return false; // sky-blocked from above
        }
        // The margin is fixed at 6 blocks: with sea level 63, y = 57 passes and y = 56 fails.
        return pos.getY() >= level.getSeaLevel() - 6; // not far below sea level
    }

    public static boolean isOpenSky(final LevelReader level, final BlockPos pos) {
        return isOpenSky(level, pos, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ()));
    }

    // Block-collision-only line of sight; fluids don't block.
    public static boolean hasLineOfSight(final ServerLevel level, final Vec3 from, final Vec3 to, @Nullable final Entity ignore) {
        final HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ignore));
        return hit.getType() == HitResult.Type.MISS;
    }

    // Line of sight from an entity's eyes to a block centre.
    public static boolean canSee(final ServerLevel level, final Entity viewer, final BlockPos pos) {
        final Vec3 eye = viewer.getEyePosition();
        final Vec3 target = new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        return hasLineOfSight(level, eye, target, viewer);
    }

    // moveTo() capped to maxLeg per call. True if a path was started, false if none could be.
    public static boolean moveToCapped(final Mob mob, final Vec3 destination, final double speed, final double maxLeg) {
        return moveToCapped(mob, destination, speed, maxLeg, false);
    }

    // respectWards: if the destination is warded, the mob stops and false is returned.
    public static boolean moveToCapped(final Mob mob, final Vec3 destination, final double speed, final double maxLeg,
                                       final boolean respectWards) {
        // The ward check uses the final destination, not the capped intermediate leg.
        if (respectWards && mob.level() instanceof ServerLevel serverLevel
                && WardSense.isWarded(serverLevel, BlockPos.containing(destination))) {
            mob.getNavigation().stop();
            return false;
        }
        final Vec3 origin = mob.position();
        final double distance = origin.distanceTo(destination);
        Vec3 aim = destination;
        // For a target 40 blocks away and maxLeg 16, the aim is 16 blocks along the heading before
        // ground snapping.
        if (distance > maxLeg) {
            final Vec3 bearing = destination.subtract(origin).normalize().scale(maxLeg);
            aim = origin.add(bearing);
            // Snap the raw intermediate to real walkable ground (within 12 blocks up or down) so we don't path into a wall/cliff.
            final BlockPos snapped = PackNav.snapToGround(mob.level(), Mth.floor(aim.x), Mth.floor(aim.z), Mth.floor(aim.y), 12);
            // If no ground is found, the unsnapped intermediate point is used as is.
            if (snapped != null) {
                aim = new Vec3(snapped.getX() + 0.5, snapped.getY(), snapped.getZ() + 0.5);
            }
        }
        if (mob.getNavigation().moveTo(aim.x, aim.y, aim.z, speed)) {
            return true;
        }
        // Goal unreachable: under-shoot to half a leg along the true heading so vanilla A* may find a shorter route.
        final Vec3 fallback = origin.add(destination.subtract(origin).normalize().scale(Math.min(distance, maxLeg * 0.5)));
        return mob.getNavigation().moveTo(fallback.x, fallback.y, fallback.z, speed);
    }

    // Can the mob actually path to pos (vanilla A* over terrain)?
    public static boolean isReachable(final Mob mob, final BlockPos pos) {
        // Accuracy 1 lets a path ending within one block of pos count as reaching it.
        final Path path = mob.getNavigation().createPath(pos, 1);
        return path != null && path.canReach();
    }

    // Is the topmost motion-blocking cell of the column (surface - 1) water? Two lookups, no scan.
    public static boolean isWaterColumn(final LevelReader level, final int x, final int z) {
        // The loaded check is done at sea level only; any Y in the column selects the same chunk.
        if (!level.hasChunkAt(new BlockPos(x, level.getSeaLevel(), z))) {
            return false;
        }
        final int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        return level.getFluidState(new BlockPos(x, surface - 1, z)).is(FluidTags.WATER);
    }

    // Longest contiguous run of water columns along the straight from->to, sampled at 1-block steps.
    public static int longestWaterRun(final LevelReader level, final Vec3 from, final Vec3 to) {
        // Steps are rounded up, so a 3.2-block line gives 4 steps and 5 sampled points including
        // both ends.
        final int steps = Mth.ceil(from.distanceTo(to));
        if (steps <= 0) {
            return 0;
        }
        final Vec3 step = to.subtract(from).scale(1.0 / steps);
        int longest = 0;
        int run = 0;
        // Inclusive bound samples the end point too; run counts samples, not blocks of distance.
        for (int i = 0; i <= steps; i++) {
            final Vec3 point = from.add(step.scale(i));
            if (isWaterColumn(level, Mth.floor(point.x), Mth.floor(point.z))) {
                run++;
                longest = Math.max(longest, run);
            } else {
                run = 0;
            }
        }
        return longest;
    }

    /**
     * First standable, unwarded cell found by stepping 2 blocks at a time from {@code from} along
     * {@code bearing}, up to {@code maxDistance}. Null if the bearing is zero or no such cell exists.
     */
    @Nullable
    public static Vec3 findWardEdge(final ServerLevel level, final Vec3 from, final Vec3 bearing, final double maxDistance) {
        // Near-zero bearings are rejected before normalize, which would have no usable direction.
        if (bearing.lengthSqr() < 1.0E-4D) {
            return null;
        }
        final Vec3 direction = bearing.normalize();
        // Sampling starts 2 blocks out, so the start position itself is never returned; if
        // maxDistance is below 2, the loop never runs.
        for (double stepDistance = 2.0D; stepDistance <= maxDistance; stepDistance += 2.0D) {
            final Vec3 candidate = from.add(direction.scale(stepDistance));
            final BlockPos walkable = PackNav.snapToGround(
                    level,
                    Mth.floor(candidate.x),
                    Mth.floor(candidate.z),
                    Mth.floor(candidate.y),
                    12);
            if (walkable != null && !WardSense.isWarded(level, walkable)) {
                return new Vec3(walkable.getX() + 0.5, walkable.getY(), walkable.getZ() + 0.5);
            }
        }
        return null;
    }
}
