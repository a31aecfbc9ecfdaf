/*
 * Walks the wolf to a destination that it asks the pack for while the pack is withdrawing, and
 * clears the wolf's target when the goal starts and on every tick. A destination is kept until the
 * wolf is within 3 blocks of it, or until the repath cooldown has run out or navigation has
 * finished. In any of those cases the pack is asked for a fresh destination.
 */
package net.evlavel.entity.goal;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;
import net.evlavel.config.EvlavelConfig;
import net.evlavel.entity.PackWolf;
import net.evlavel.pack.PackState;
import net.evlavel.pack.EvlaVel;
import net.evlavel.util.PackNav;

/**
 * Moves the wolf to the pack's withdraw destination while the pack is in
 * WITHDRAW state, dropping any target on the way.
 */
public class PackWithdrawGoal extends Goal {

    private static final int REPATH_INTERVAL = 20;

    private final PackWolf wolf;
    private final double speed;
    private int repathCooldown;
    @Nullable
    private Vec3 destination;

    public PackWithdrawGoal(PackWolf wolf, double speed) {
        this.wolf = wolf;
        this.speed = speed;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        EvlaVel pack = wolf.getPack();
        return pack != null && pack.getState() == PackState.WITHDRAW;
    }

    @Override
    public boolean canContinueToUse() {
        return this.canUse();
    }

    @Override
    public void start() {
        this.repathCooldown = 0;
        this.destination = null;
        wolf.setTarget(null);
    }

    @Override
    public void stop() {
        this.destination = null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        EvlaVel pack = wolf.getPack();
        if (pack == null || !(wolf.level() instanceof ServerLevel level)) {
            return;
        }

        // Stop the fight regardless of anything else.
        if (wolf.getTarget() != null) {
            wolf.setTarget(null);
        }

        // 9.0 is 3 blocks squared; once the wolf is that close, or while no destination is held,
        // it asks the pack again on every tick.
        if (destination != null && wolf.position().distanceToSqr(destination) > 9.0) {
            // The stored destination is skipped only while both the cooldown is still running and
            // navigation is still underway. The cooldown is decremented first, so it counts down
            // even on ticks when navigation has already finished.
            if (--repathCooldown > 0 && !wolf.getNavigation().isDone()) {
                return;
            }
        }

        repathCooldown = REPATH_INTERVAL;
        // A null reply stores null, so the next tick skips the distance check and queries the pack
        // again.
        destination = pack.getWithdrawDestination(level, wolf);
        if (destination == null) {
            return;
        }
        PackNav.moveToCapped(wolf, destination, speed, maxLeg(), false);
    }

    /**
     * A leg is the follow range minus 8, clamped to 8..64; for example, a range of 32 gives 24 and
     * a range of 10 gives 8.
     */
    private double maxLeg() {
        return Mth.clamp(EvlavelConfig.FOLLOW_RANGE.get() - 8.0, 8.0, 64.0);
    }
}
