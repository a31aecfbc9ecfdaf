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
 * Sits the wolf on its claimed slot around the pack's anchor. FORM_UP gathers
 * the wolves on a wide ring and holds; SURROUND and WARY hold the slot —
 * growling, and now and then faking an attack: a wolf bursts most of the way
 * in, then falls back. Bursts are claimed from the pack, so only a few wolves
 * fake at once. Anchors on the live target while present and the last-known
 * position after it vanishes.
 *
 * Slot movement goes through PackNav.moveToCapped; a wolf that cannot reach
 * its slot for long enough gets a new one.
 */
public class PackSlotGoal extends Goal {

    /**
     * Formation-up gathers to this multiple of the hold radius so the wolves
     * stand clearly off rather than knotted right against the prey.
     */
    private static final double FORM_UP_RADIUS_FACTOR = 1.8;

    /** A bursting wolf stops closing in once it is this near the anchor. */
    private static final double FEINT_DISTANCE = 5.0;

    /** Ticks a feint runs: the first half bursts in, the rest falls back. */
    private static final int FEINT_DURATION = 40;

    /** A wolf this long out of nav reach of its slot takes a fresh one. */
    private static final int UNREACHABLE_TICKS = 100;

    private static final int REPATH_INTERVAL = 20;

    private final PackWolf wolf;
    private final double speed;
    private int repathCooldown;
    private int stuckTicks;
    private int feintTicks;
    /**
     * Not reset in start(), so a check cooldown carries over between activations.
     */
    private int feintCheckCooldown;
    @Nullable
    private Vec3 lastGoal;

    public PackSlotGoal(PackWolf wolf, double speed) {
        this.wolf = wolf;
        this.speed = speed;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        EvlaVel pack = wolf.getPack();
        if (pack == null) {
            return false;
        }
        PackState state = pack.getState();
        // Only FORM_UP, SURROUND and WARY use slots; a chase in the other two states hands control
        // to PackChaseGoal.
        if (state != PackState.FORM_UP && state != PackState.SURROUND && state != PackState.WARY) {
            return false;
        }
        // In WARY the goal keeps running even while the pack is chasing; the
        // anchor is then the pack's stand-off centre when it has one.
        if (state != PackState.WARY && pack.isChasing()) {
            return false;
        }
        // With no target, no last-known position and no WARY stand-off, the goal cannot run.
        return anchorPosition(pack) != null;
    }

    @Override
    public boolean canContinueToUse() {
        return this.canUse();
    }

    @Override
    public void start() {
        this.repathCooldown = 0;
        this.stuckTicks = 0;
        this.feintTicks = 0;
        this.lastGoal = null;
    }

    @Override
    public void stop() {
        EvlaVel pack = wolf.getPack();
        if (pack != null) {
            // Releasing on stop keeps a feint claim from being held after the goal ends mid-feint.
            pack.releaseFeint(wolf);
        }
        this.feintTicks = 0;
        wolf.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        EvlaVel pack = wolf.getPack();
        Vec3 anchor = pack == null ? null : anchorPosition(pack);
        if (pack == null || anchor == null) {
            return;
        }

        wolf.getLookControl().setLookAt(anchor.x, anchor.y + 1.0, anchor.z);

        if (pack.getState() == PackState.FORM_UP) {
            tickFormUp(pack, anchor);
            return;
        }

        tickSurround(pack, anchor);
    }

    /**
     * FORM_UP: gather on the anchor at a wider radius and stand there,
     * approaching along the wolf's current bearing from the anchor.
     */
    private void tickFormUp(EvlaVel pack, Vec3 anchor) {
        // For example, a surround radius of 5 gathers wolves at 9 blocks.
        double gatherRadius = EvlavelConfig.SURROUND_RADIUS.get() * FORM_UP_RADIUS_FACTOR;
        double distance = wolf.position().distanceTo(anchor);

        // Any wolf already inside the gather ring stops where it is; it is not pushed outward.
        if (distance <= gatherRadius) {
            wolf.getNavigation().stop();
            return;
        }
        // Unlike SURROUND, form-up only repaths once the cooldown expires, starting immediately
        // after start().
        if (--repathCooldown > 0) {
            return;
        }
        repathCooldown = REPATH_INTERVAL;
        Vec3 bearing = wolf.position().subtract(anchor);
        if (bearing.lengthSqr() < 1.0E-4) {
            bearing = new Vec3(1.0, 0.0, 0.0);
        }
        Vec3 goal = anchor.add(bearing.normalize().scale(gatherRadius));
        PackNav.moveToCapped(wolf, goal, speed, maxLeg());
    }

    private void tickSurround(EvlaVel pack, Vec3 anchor) {
        // Mid-feint: the feint drives the wolf.
        if (feintTicks > 0) {
            tickFeint(pack, anchor);
            return;
        }

        Vec3 slot = pack.getSlotPosition(wolf);
        if (slot == null) {
            pack.reassignSlot(wolf);
            // If reassignment still yields no slot, the wolf heads straight for the anchor.
            if (pack.getSlotPosition(wolf) == null) {
                PackNav.moveToCapped(wolf, anchor, speed, maxLeg());
            }
            return;
        }

        double distanceToSlot = wolf.position().distanceTo(slot);
        // Within 2 blocks counts as on station; only settled wolves may start a feint.
        if (distanceToSlot <= 2.0) {
            // On station: stop and present as a threat.
            wolf.getNavigation().stop();
            stuckTicks = 0;
            wolf.tryGrowl();
            maybeStartFeint(pack);
            return;
        }

        // Re-path when there is no path yet, when the slot has moved, or
        // after the recompute interval.
        if (lastGoal == null || lastGoal.distanceToSqr(slot) > 4.0 || --repathCooldown <= 0) {
            repathCooldown = REPATH_INTERVAL;
            lastGoal = slot;
            boolean moving = PackNav.moveToCapped(wolf, slot, speed, maxLeg());
            // A failed order adds a whole interval of 20 ticks, so five failed orders in a row
            // reach the 100-tick limit.
            stuckTicks = moving ? 0 : stuckTicks + REPATH_INTERVAL;
        }

        if (wolf.getNavigation().isDone()) {
            // Idle navigation off station also counts, one tick at a time, toward reassignment.
            stuckTicks++;
        }
        if (stuckTicks >= UNREACHABLE_TICKS) {
            stuckTicks = 0;
            pack.reassignSlot(wolf);
        }
    }

    /**
     * Occasionally start a fake attack from a settled spot — gated twice: a
     * per-wolf chance, and a claim on the pack so only a few wolves feint at
     * once.
     */
    private void maybeStartFeint(EvlaVel pack) {
        if (!EvlavelConfig.FEINTS_ENABLED.get()) {
            return;
        }
        // The chance is rolled only once per 40 settled ticks; with a 1-in-6 roll, a wolf tries to
        // claim roughly every 240 ticks.
        if (--feintCheckCooldown > 0) {
            return;
        }
        feintCheckCooldown = FEINT_DURATION;
        if (wolf.getRandom().nextInt(6) != 0) {
            return;
        }
        if (pack.tryClaimFeint(wolf)) {
            this.feintTicks = FEINT_DURATION;
            wolf.tryBark();
        }
    }

    /**
     * A running feint: the wolf bursts from its slot most of the way toward
     * the anchor, then heads back to its slot, and the claim is released when
     * the feint ends. Drives the navigation directly.
     */
    private void tickFeint(EvlaVel pack, Vec3 anchor) {
        feintTicks--;
        double distance = wolf.position().distanceTo(anchor);

        // Bursting runs only in the first half of the clock and only while farther than 5 blocks
        // out.
        if (feintTicks > FEINT_DURATION / 2 && distance > FEINT_DISTANCE) {
            // Strike phase: burst most of the way in against the prey.
            Vec3 bearing = wolf.position().subtract(anchor);
            if (bearing.lengthSqr() > 1.0E-4) {
                // The burst aims 4 blocks from the anchor, inside FEINT_DISTANCE, so arriving
                // switches the wolf to recovery.
                Vec3 dart = anchor.add(bearing.normalize().scale(FEINT_DISTANCE - 1.0));
                wolf.getNavigation().moveTo(dart.x, dart.y, dart.z, speed * 1.25);
            }
        } else {
            // Recover phase: fall back to station; once close in, cut the
            // clock to at most the recover half.
            Vec3 slot = pack.getSlotPosition(wolf);
            if (slot != null) {
                wolf.getNavigation().moveTo(slot.x, slot.y, slot.z, speed * 1.1);
            }
            if (distance <= FEINT_DISTANCE) {
                // Reaching the anchor early caps the remaining time at 20 ticks, so recovery
                // always has its full half.
                feintTicks = Math.min(feintTicks, FEINT_DURATION / 2);
            }
        }

        if (feintTicks <= 0) {
            pack.releaseFeint(wolf);
        }
    }

    /**
     * The point this goal holds station around. Normally the live target's
     * position; while the pack is WARY it's the pack's stand-off centre, if
     * there is one.
     */
    @Nullable
    private Vec3 anchorPosition(EvlaVel pack) {
        if (pack.getState() == PackState.WARY) {
            // A WARY stand-off centre takes precedence over the live target.
            Vec3 standoff = pack.getWardStandoffCenter();
            if (standoff != null) {
                return standoff;
            }
        }
        LivingEntity target = pack.getTarget();
        return target != null ? target.position() : pack.getLastKnownTargetPos();
    }

    private double maxLeg() {
        return Mth.clamp(EvlavelConfig.FOLLOW_RANGE.get() - 8.0, 8.0, 64.0);
    }
}
