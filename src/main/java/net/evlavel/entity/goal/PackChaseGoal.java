package net.evlavel.entity.goal;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;
import net.evlavel.config.EvlavelConfig;
import net.evlavel.entity.PackWolf;
import net.evlavel.pack.PackState;
import net.evlavel.pack.PursuitRole;
import net.evlavel.pack.EvlaVel;
import net.evlavel.util.PackNav;

/**
 * Pack pursuit movement. Issues PackNav orders toward the persistent target,
 * with each wolf flowing toward its PursuitRole's desired spot. Cutoffs hold
 * position once they are close to their spot and the target is heading their
 * way; flanks periodically snap in for a melee hit. Destinations that need a
 * water crossing beyond the configured limit are refused.
 */
public class PackChaseGoal extends Goal {

    /**
     * Destinations are re-issued at most once per this many ticks unless the target spot jumps by
     * more than 2 blocks.
     */
    private static final int REPATH_INTERVAL = 10;
    /**
     * A cutoff within this many blocks of its spot stops and growls instead of walking, provided
     * the target is heading toward it.
     */
    private static final double CUTOFF_HOLD_DISTANCE = 6.0;
    /**
     * Ticks a flank waits between snaps; set on the wolf, so the cooldown outlives this goal.
     */
    private static final int FLANK_PEEL_TICKS = 30;

    private final PackWolf wolf;
    private final double speed;
    private int repathCooldown;
    @Nullable
    private Vec3 lastDestination;

    public PackChaseGoal(PackWolf wolf, double speed) {
        this.wolf = wolf;
        this.speed = speed;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        EvlaVel pack = wolf.getPack();
        if (pack == null || pack.getState() == PackState.WITHDRAW) {
            return false;
        }
        if (!pack.isChasing()) {
            return false;
        }
        LivingEntity target = pack.getTarget();
        if (target == null) {
            return false;
        }
        // Within 3 blocks the goal yields, so melee goals can take over for the final approach.
        return wolf.distanceTo(target) > 3.0;
    }

    @Override
    public boolean canContinueToUse() {
        return this.canUse();
    }

    @Override
    public void start() {
        this.repathCooldown = 0;
        this.lastDestination = null;
    }

    @Override
    public void stop() {
        this.lastDestination = null;
        wolf.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        EvlaVel pack = wolf.getPack();
        // Water checks need a ServerLevel, so client-side ticks do nothing.
        if (pack == null || !(wolf.level() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity target = pack.getTarget();
        if (target == null) {
            return;
        }

        wolf.getLookControl().setLookAt(target, 30.0F, 30.0F);

        PursuitRole role = pack.getRole(wolf);

        // Flank harass: periodically snap in.
        if (role.isFlank() && maybeSnap(pack, target)) {
            return;
        }

        Vec3 destination = pack.getChaseDestination(wolf);
        if (destination == null) {
            return;
        }

        // Cutoffs that reached their screening hold just keep threatening.
        if (role == PursuitRole.CUTOFF
                && wolf.position().distanceTo(destination) <= CUTOFF_HOLD_DISTANCE
                && isClosing(pack, target)) {
            wolf.getNavigation().stop();
            wolf.tryGrowl();
            return;
        }

        // Cooldown and last destination are updated before the water check, so a refused
        // destination is not re-tested every tick.
        if (!shouldRepath(destination)) {
            return;
        }
        this.repathCooldown = REPATH_INTERVAL;
        this.lastDestination = destination;

        // A refused crossing stops the wolf rather than leaving it on an old path into the water.
        if (!canCross(level, destination, pack, target)) {
            wolf.getNavigation().stop();
            return;
        }

        // The final true flag is passed on every chase order; PackWithdrawGoal passes false.
        PackNav.moveToCapped(wolf, destination, speed, maxLeg(), true);
    }

    /**
     * One flank snap: take a melee swipe if in reach and start the snap
     * cooldown. Always returns false, so the chase movement continues.
     */
    private boolean maybeSnap(EvlaVel pack, LivingEntity target) {
        if (wolf.getFlankSnapCooldown() > 0) {
            return false;
        }
        if (wolf.distanceTo(target) > EvlavelConfig.FLANK_HARASS_DISTANCE.get()) {
            return false;
        }
        if (wolf.isWithinMeleeAttackRange(target)) {
            wolf.swing(InteractionHand.MAIN_HAND);
            wolf.doHurtTarget(target);
        }
        wolf.startFlankSnapCooldown(FLANK_PEEL_TICKS);
        wolf.tryBark();
        return false;
    }

    private boolean isClosing(EvlaVel pack, LivingEntity target) {
        Vec3 toWolf = wolf.position().subtract(target.position());
        // The tiny-length guard avoids normalizing a zero vector when wolf and target share a
        // position. A positive dot product means the target's heading points toward the wolf.
        return toWolf.lengthSqr() > 1.0E-4 && pack.targetHeading().dot(toWolf.normalize()) > 0.0;
    }

    /**
     * Water rule: a destination reachable only past more than
     * EvlavelConfig.MAX_WATER_CROSSING consecutive water blocks is
     * denied — unless the pack is committed to engage and already nearly on
     * top of the target.
     */
    private boolean canCross(ServerLevel level, Vec3 destination, EvlaVel pack, LivingEntity target) {
        int crossing = PackNav.longestWaterRun(level, wolf.position(), destination);
        if (crossing <= EvlavelConfig.MAX_WATER_CROSSING.get()) {
            return true;
        }
        // The exception needs both ENGAGE state and a distance under 4 blocks; 4 is above the
        // 3-block limit in canUse.
        return pack.getState() == PackState.ENGAGE && wolf.distanceTo(target) < 4.0;
    }

    private boolean shouldRepath(Vec3 destination) {
        if (this.lastDestination == null) {
            return true;
        }
        // Squared distance 4.0 means the destination moved more than 2 blocks, which forces an
        // immediate repath.
        if (this.lastDestination.distanceToSqr(destination) > 4.0) {
            return true;
        }
        // The cooldown counts down only on ticks where the destination stayed put, so it resets
        // whenever a jump forces a repath.
        this.repathCooldown--;
        return this.repathCooldown <= 0;
    }

    private double maxLeg() {
        // Leg length is the follow range minus 8, kept within 8 to 64; for example, a follow range
        // of 48 gives 40 and a follow range of 10 gives 8.
        return Mth.clamp(EvlavelConfig.FOLLOW_RANGE.get() - 8.0, 8.0, 64.0);
    }
}
