/*
 * Runs a harassing wolf through a strike, retreat and circle cycle: each tick bumps the phase
 * counter and cools the attack timer, then hands off to the current phase's handler. A phase
 * handler moves the cycle on through enterPhase, which zeroes the phase counter and the shared
 * repath cooldown so the new phase issues a path order at once. The one repath cooldown throttles
 * navigation orders in every phase to one per REPATH_INTERVAL ticks. While the pack reports a
 * siege, the siege handler replaces the cycle and the stored phase is left as it was.
 */
package net.evlavel.entity.goal;

import java.util.EnumSet;

import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;
import net.evlavel.entity.PackWolf;
import net.evlavel.pack.PackState;
import net.evlavel.pack.EvlaVel;
import net.evlavel.util.PackNav;

/**
 * The striking phases of a harassing pack: a one-hit STRIKE run-in, a RETREAT
 * out to ~10 blocks, and a lateral CIRCLE hold before the next strike. Runs
 * while the pack is in HARASS state; a sieging pack circles its trapped base
 * instead.
 */
public class PackHarassGoal extends Goal {

    private static final double RETREAT_MIN = 8.0;
    private static final double RETREAT_MAX = 10.0;
    private static final int RETREAT_TIMEOUT = 60;
    private static final int CIRCLE_MIN_TICKS = 40;
    private static final int CIRCLE_MAX_TICKS = 80;
    /**
     * A strike that never gets within melee reach still turns to retreat after 120 ticks, so a
     * wolf cannot chase forever.
     */
    private static final int STRIKE_TIMEOUT = 60 * 2;
    private static final int REPATH_INTERVAL = 10;

    private enum Phase { STRIKE, RETREAT, CIRCLE }

    private final PackWolf wolf;
    private final double speed;

    private Phase phase = Phase.STRIKE;
    private int phaseTicks;
    private int repathCooldown;
    private int attackCooldown;
    /**
     * Sign of the angular step used by both circling and siege orbits; it is picked at random in
     * start, so wolves in one pack may circle in opposite senses.
     */
    private double circleDirection = 1.0;
    /**
     * Counts down a siege probe; while it is above zero, the siege handler walks the wolf at the
     * base instead of orbiting.
     */
    private int probeTicks;

    public PackHarassGoal(PackWolf wolf, double speed) {
        this.wolf = wolf;
        this.speed = speed;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        EvlaVel pack = wolf.getPack();
        // Gates on the wolf's own target, not on the pack's target.
        return pack != null
                && pack.getState() == PackState.HARASS
                && wolf.getTarget() != null;
    }

    @Override
    public boolean canContinueToUse() {
        return this.canUse();
    }

    @Override
    public void start() {
        this.phase = Phase.STRIKE;
        this.phaseTicks = 0;
        this.repathCooldown = 0;
        this.attackCooldown = 0;
        this.circleDirection = wolf.getRandom().nextBoolean() ? 1.0 : -1.0;
    }

    @Override
    public void stop() {
        wolf.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = wolf.getTarget();
        if (target == null) {
            return;
        }

        this.phaseTicks++;
        if (attackCooldown > 0) {
            attackCooldown--;
        }
        wolf.getLookControl().setLookAt(target, 30.0F, 30.0F);

        EvlaVel pack = wolf.getPack();
        // Siege is checked before the phase switch, so phaseTicks keeps counting while the phase
        // itself does not change.
        if (pack != null && pack.isSiege()) {
            tickSiege(pack, target);
            return;
        }

        switch (phase) {
            case STRIKE -> tickStrike(target);
            case RETREAT -> tickRetreat(target);
            case CIRCLE -> tickCircle(target);
        }
    }

    /**
     * SIEGE mode: circle the trapped base slowly at close range while
     * growling. A wolf that claims a probe walks up to the base for a short
     * while, then releases the claim. No strikes are made here.
     */
    private void tickSiege(EvlaVel pack, LivingEntity target) {
        Vec3 base = pack.getTrappedBase();
        if (base == null) {
            base = target.position();
        }
        wolf.getLookControl().setLookAt(target.getX(), target.getEyeY(), target.getZ());

        // A probe heads for the base until within 2 blocks (squared distance 4), re-pathing every
        // REPATH_INTERVAL ticks, and gives the claim back to the pack on the tick its counter
        // reaches zero.
        if (probeTicks > 0) {
            probeTicks--;
            if (wolf.position().distanceToSqr(base) > 4.0) {
                if (--repathCooldown <= 0) {
                    repathCooldown = REPATH_INTERVAL;
                    PackNav.moveToCapped(wolf, base, speed, 24.0, true);
                }
            } else {
                wolf.getNavigation().stop();
            }
            if (probeTicks <= 0) {
                pack.releaseFeint(wolf);
            }
            return;
        }

        if (--repathCooldown <= 0) {
            repathCooldown = REPATH_INTERVAL;
            Vec3 offset = wolf.position().subtract(base);
            // Clamping the radius to 2..6 pulls a far wolf in and pushes a close one out: a wolf
            // 10 blocks off aims for 6 blocks, one at 1 block aims for 2. Each order steps 25
            // degrees around the base.
            double radius = Mth.clamp(offset.horizontalDistance(), 2.0, 6.0);
            double angle = Math.atan2(offset.z, offset.x)
                    + circleDirection * Math.toRadians(25.0);
            Vec3 destination = base.add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
            PackNav.moveToCapped(wolf, destination, speed * 0.8, 24.0, true);
        }

        // A one-in-60 chance per tick to try for a probe; a granted probe lasts 40 to 60 ticks,
        // since nextInt(21) yields 0..20.
        if (wolf.getRandom().nextInt(60) == 0 && pack.tryClaimSiegeProbe(wolf)) {
            this.probeTicks = 40 + wolf.getRandom().nextInt(21);
        }
        wolf.tryGrowl();
    }

    private void tickStrike(LivingEntity target) {
        if (--repathCooldown <= 0) {
            repathCooldown = REPATH_INTERVAL;
            PackNav.moveToCapped(wolf, target.position(), speed * 1.2, 32.0);
        }
        // One hit per strike: after the swing, the 20-tick attack cooldown is set and the wolf
        // moves straight into retreat.
        if (wolf.isWithinMeleeAttackRange(target) && attackCooldown <= 0) {
            wolf.swing(InteractionHand.MAIN_HAND);
            wolf.doHurtTarget(target);
            attackCooldown = 20;
            enterPhase(Phase.RETREAT);
            return;
        }
        if (phaseTicks > STRIKE_TIMEOUT) {
            enterPhase(Phase.RETREAT);
        }
    }

    private void tickRetreat(LivingEntity target) {
        double distance = wolf.distanceTo(target);
        // Retreat ends at 8 blocks from the target or after 60 ticks, whichever comes first.
        if (distance >= RETREAT_MIN || phaseTicks > RETREAT_TIMEOUT) {
            enterPhase(Phase.CIRCLE);
            return;
        }
        if (--repathCooldown <= 0) {
            repathCooldown = REPATH_INTERVAL;
            Vec3 away = wolf.position().subtract(target.position());
            // A wolf standing on the target's position would give a zero vector that cannot be
            // normalized, so it falls back to the +x direction.
            if (away.lengthSqr() < 1.0E-4) {
                away = new Vec3(1.0, 0.0, 0.0);
            }
            // Aims 10 blocks out from the target along the line through the wolf, which leaves a
            // margin past the 8-block exit distance.
            Vec3 destination = target.position().add(away.normalize().scale(RETREAT_MAX));
            PackNav.moveToCapped(wolf, destination, speed * 1.3, 32.0);
        }
    }

    private void tickCircle(LivingEntity target) {
        // The threshold is redrawn every tick as 40 + nextInt(40), giving 40..79, so circling can
        // end as early as tick 41 and always ends by tick 80.
        if (phaseTicks > CIRCLE_MIN_TICKS + wolf.getRandom().nextInt(CIRCLE_MAX_TICKS - CIRCLE_MIN_TICKS)) {
            enterPhase(Phase.STRIKE);
            return;
        }
        if (--repathCooldown <= 0) {
            repathCooldown = REPATH_INTERVAL;
            Vec3 offset = wolf.position().subtract(target.position());
            // The radius is clamped to the 8..10 retreat band, and each order advances 35 degrees
            // around the target at that radius.
            double radius = Mth.clamp(offset.horizontalDistance(), RETREAT_MIN, RETREAT_MAX);
            double angle = Math.atan2(offset.z, offset.x) + circleDirection * Math.toRadians(35.0);
            Vec3 destination = target.position().add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
            PackNav.moveToCapped(wolf, destination, speed, 32.0);
        }
    }

    private void enterPhase(Phase next) {
        this.phase = next;
        this.phaseTicks = 0;
        // With the cooldown at zero, the new phase's next pre-decrement gives -1, so it issues a
        // path order on its first tick.
        this.repathCooldown = 0;
    }
}
