package net.evlavel.entity.goal;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;
import net.evlavel.config.EvlavelConfig;
import net.evlavel.entity.PackWolf;
import net.evlavel.pack.PackState;
import net.evlavel.pack.EvlaVel;
import net.evlavel.util.PackNav;

/**
 * The prey-tracking locomotion of a pack wolf.
 *
 * <p>While the target is alive the wolf heads straight for it. Otherwise it
 * routes to the pack's last known target position (or its own, when it has no
 * pack) for as long as that position is still fresh, and once there walks out
 * to random search points around it.</p>
 *
 * <p>Navigation rules:</p>
 * <ul>
 *   <li><b>Re-path every {@value #REFRESH_INTERVAL} ticks</b>, not per tick.</li>
 *   <li><b>Bounded leg length</b>: {@link #maxLeg()} caps each pathing leg below
 *       {@code follow_range}.</li>
 *   <li><b>Vanilla locomotion</b> ({@code getNavigation().moveTo}) for the
 *       search legs.</li>
 * </ul>
 */
public class TrackPreyGoal extends Goal {

    /** Closer than this to the destination and there is nothing left to pursue. */
    private static final double MIN_TRACK_DISTANCE = 3.0;

    /** Repath throttle, in ticks. */
    private static final int REFRESH_INTERVAL = 20;

    /** How often a wolf standing on a stale point re-picks its walk-out search point. */
    private static final int SEARCH_REPICK_INTERVAL = 50;
    /** How far out each walk-out search leg may reach, in blocks. */
    private static final double SEARCH_RADIUS = 10.0;

    private final PackWolf wolf;
    private final double speed;

    private int refreshCooldown;
    /** Ticks until this wolf re-picks its walk-out search point. */
    private int searchCooldown;
    /** The walk-out search point it is currently heading to. */
    @Nullable
    private Vec3 searchPoint;

    public TrackPreyGoal(PackWolf wolf, double speed) {
        this.wolf = wolf;
        this.speed = speed;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // No destination means no target, a pack in ENGAGE, or a stale or missing last known
        // position, so the goal stays off.
        Vec3 destination = destination();
        if (destination == null) {
            return false;
        }
        // Compared squared to skip the square root; 3 blocks gives a threshold of 9.0.
        return wolf.position().distanceToSqr(destination) > MIN_TRACK_DISTANCE * MIN_TRACK_DISTANCE;
    }

    @Override
    public boolean canContinueToUse() {
        // A lost target's last known position has no distance check, so the goal keeps running
        // once close and goes on into the walk-out search; a live target within reach is left to
        // the melee goal.
        Vec3 destination = destination();
        LivingEntity live = wolf.getTarget();
        return destination != null && (live == null || !live.isAlive()
                || wolf.position().distanceToSqr(destination) > MIN_TRACK_DISTANCE * MIN_TRACK_DISTANCE);
    }

    @Override
    public void start() {
        // A zero cooldown makes the first tick repath at once instead of waiting a full interval.
        this.refreshCooldown = 0;
        this.searchCooldown = 0;
        this.searchPoint = null;
    }

    @Override
    public void stop() {
        this.searchPoint = null;
        // Clears whatever path this goal left so the next goal starts from a standing wolf.
        wolf.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity live = wolf.getTarget();
        // Read every tick, so a target dying or the pack entering ENGAGE ends movement here before
        // canContinueToUse is checked.
        Vec3 destination = destination();
        if (destination == null) {
            return;
        }
        // A target that is set but dead falls through to the search branch, since destination()
        // ignores it.
        if (live != null && live.isAlive()) {
            trackLive(live, destination);
        } else {
            searchLastKnown(destination);
        }
    }

    /** Live chase, re-pathed on the refresh throttle. */
    private void trackLive(LivingEntity live, Vec3 destination) {
        // Dropping the search point means a later loss of sight starts a fresh search instead of
        // resuming an old leg.
        this.searchPoint = null;
        wolf.getLookControl().setLookAt(live, 30f, 30f);
        // Predecrement: with REFRESH_INTERVAL 20, a repath fires on every 20th tick after the
        // first.
        if (--this.refreshCooldown > 0) {
            return;
        }
        this.refreshCooldown = REFRESH_INTERVAL;
        PackNav.moveToCapped(wolf, destination, this.speed, maxLeg());
    }

    /** Walk to the last known position, then search around it. */
    private void searchLastKnown(Vec3 lastKnown) {
        // Within 4 blocks (16.0 squared) counts as arrived; this is wider than the 3-block start
        // threshold.
        boolean arrived = wolf.position().distanceToSqr(lastKnown) < 16.0;
        if (!arrived) {
            if (--this.refreshCooldown <= 0) {
                this.refreshCooldown = REFRESH_INTERVAL;
                PackNav.moveToCapped(wolf, lastKnown, this.speed, maxLeg());
            }
            return;
        }
        // Standing on the stale point: sweep for it. Walk out to a random point
        // within the configured radius, re-picking on a timer or once the wolf's
        // navigation is done.
        if (searchPoint == null || --searchCooldown <= 0 || wolf.getNavigation().isDone()) {
            searchCooldown = SEARCH_REPICK_INTERVAL;
            // A uniform angle in [0, 2π).
            double angle = wolf.getRandom().nextDouble() * Mth.TWO_PI;
            // A uniform distance puts search points more often near the centre than an
            // area-uniform pick would.
            double distance = wolf.getRandom().nextDouble() * SEARCH_RADIUS;
            searchPoint = lastKnown.add(
                    Math.cos(angle) * distance, 0, Math.sin(angle) * distance);
            // Search legs go at 80% of the chase speed.
            wolf.getNavigation().moveTo(searchPoint.x, searchPoint.y, searchPoint.z, this.speed * 0.8);
            // About one re-pick in four barks.
            if (wolf.getRandom().nextInt(4) == 0) {
                wolf.tryBark();
            }
        }
    }

    /** The live target's position; otherwise the pack's last known target position
     * while it is still fresh (none while the pack is engaged), or the wolf's own
     * last known target position when it has no pack. */
    @Nullable
    private Vec3 destination() {
        LivingEntity direct = wolf.getTarget();
        if (direct != null && direct.isAlive()) {
            return direct.position();
        }
        EvlaVel pack = wolf.getPack();
        if (pack == null) {
            return wolf.getLastKnownTargetPos();
        }
        if (pack.getState() == PackState.ENGAGE) return null;
        Vec3 lastKnown = pack.getLastKnownTargetPos();
        if (lastKnown != null
                && pack.getTicksSinceTargetSeen() < EvlavelConfig.LAST_KNOWN_POSITION_SEARCH_TICKS.get()) {
            return lastKnown;
        }
        return null;
    }

    /** Upper bound for a single pathing leg. */
    private double maxLeg() {
        // Follow range minus 8, kept in 8..64; for example, follow range 40 gives legs of 32, and
        // 10 gives 8.
        return Mth.clamp(EvlavelConfig.FOLLOW_RANGE.get() - 8.0, 8.0, 64.0);
    }
}
