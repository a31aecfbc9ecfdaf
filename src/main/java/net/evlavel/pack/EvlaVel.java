package net.evlavel.pack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.evlavel.Evlavel;
import net.evlavel.config.EvlavelConfig;
import net.evlavel.entity.PackWolf;
import net.evlavel.registry.EvlavelSounds;
import net.evlavel.util.PackNav;
import net.evlavel.world.WardSense;

import org.joml.Vector3f;

/**
 * Tracks the coordination state for one pack of {@link PackWolf} members: its members, its shared target and where that target was last seen.
 * It updates target state and assigned surround slots.
 *
 *
 *   It cycles the pack through the {@link PackState} machine: {@code FORM_UP -> SURROUND -> ENGAGE}, regrouping when the target is out of sight, harassing when the pack thins, opening siege mode against targets it cannot reach, and withdrawing when crippled or when it gives up.
 *
 */
public class EvlaVel {

    /* How close a wolf must be to its assigned slot to count as "in position" for committing to the attack. */
    private static final double SLOT_REACHED_DISTANCE = 3.0;
    /* Minimum time in FORM_UP before a pack with a target moves into the surround. */
    private static final int FORM_UP_TICKS = 60;
    /* Slots inside the cone the target is facing are pushed out by this factor. */
    private static final double FRONT_SLOT_EXPANSION = 1.35;
    private static final double FACING_CONE = Math.toRadians(45);

    private static final int PACK_BARK_COOLDOWN = 35;
    /* Length of the sprint given to wolves behind the target when the pack engages. */
    private static final int FLANK_BURST_TICKS = 60;
    /* Target motion is averaged over this window so one frame of movement does not swing where the pack runs. */
    private static final int MOTION_SAMPLES = 8;
    private static final int MOTION_SAMPLE_INTERVAL = 4;
    private static final double MOTION_STILL_THRESHOLD = 0.05;

    /* How often roles and chase destinations are reassigned while chasing. */
    private static final int ROLE_REFRESH_TICKS = 20;
    /* How often the ward score around the target is re-evaluated. */
    private static final int WARD_CACHE_TICKS = 20;
    private static final double MOVING_TARGET_SPEED = 0.08;

    private final UUID id;
    private final ResourceKey<Level> dimension;
    private final List<PackWolf> members = new ArrayList<>();

    private PackState state = PackState.FORM_UP;
    private int ticksInState;
    private int startingSize;


    @Nullable
    private UUID targetUuid;
    @Nullable
    private LivingEntity cachedTarget;
    @Nullable
    private Vec3 lastKnownTargetPos;
    private int ticksSinceTargetSeen;

    private Vec3 anchor = Vec3.ZERO;
    private boolean spawnedOnFullMoon;
    private boolean announced;

    private final Map<UUID, Integer> slotByWolf = new HashMap<>();
    private double[] slotAngles = new double[0];
    private Vec3[] slotPositions = new Vec3[0];
    private double ringBaseAngle;
    private float smoothedTargetYaw;
    private Vec3 lastSlotOrigin = Vec3.ZERO;
    private int slotRefreshCooldown;

    private final Vec3[] motionSamples = new Vec3[MOTION_SAMPLES];
    private int motionSampleCount;
    private int motionSampleTimer;

    private final Map<UUID, PursuitRole> roleByWolf = new HashMap<>();
    private int roleRefreshCooldown;
    private final Map<UUID, Vec3> chaseDestinations = new HashMap<>();

    private boolean shorelineMode;
    private int ticksTargetInWater;
    @Nullable
    private Vec3 predictedLandfall;

    private boolean cachedTargetWarded;
    private int cachedWardScore;
    private int wardCacheTimer;
    @Nullable
    private Vec3 wardStandoffCenter;
    private int wardHoldTicks;

    private int ticksSinceEffectiveHit;
    private boolean trapped;
    private boolean siege;
    private int siegeTicks;
    private int siegeHowlCooldown;
    /**
     * Ground point under the target when the siege began, snapped like the surround slots; the siege ring is centred on it.
     */
    @Nullable
    private Vec3 trappedBase;
    private int withdrawTicks;
    /* Whether the withdraw has already taken one provoked re-engage. A second strike post-withdraw means leave the player alone instead of oscillating. */
    private boolean withdrawProvokedOnce;

    private int packBarkCooldown;

    private int debugParticleCooldown;

    @Nullable
    private UUID feintHolder;
    private int ticksAllFar;
    private int ticksNoTarget;
    private boolean targetAttackedMember;

    private boolean removed;

    public EvlaVel(UUID id, ResourceKey<Level> dimension) {
        this.id = id;
        this.dimension = dimension;
        // Deterministic ring rotation derived from the uuid, so a pack's slots are stable.
        this.ringBaseAngle = Math.abs(id.getMostSignificantBits() % 3600) / 3600.0 * Mth.TWO_PI;
    }

    public UUID getId() {
        return id;
    }

    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    public PackState getState() {
        return state;
    }

    public int getTicksInState() {
        return ticksInState;
    }

    public int getStartingSize() {
        return startingSize;
    }

    public void setStartingSize(int startingSize) {
        this.startingSize = startingSize;
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean wasSpawnedOnFullMoon() {
        return spawnedOnFullMoon;
    }

    public void setSpawnedOnFullMoon(boolean spawnedOnFullMoon) {
        this.spawnedOnFullMoon = spawnedOnFullMoon;
    }

    public Vec3 getAnchor() {
        return anchor;
    }

    public void setAnchor(Vec3 anchor) {
        this.anchor = anchor;
    }

    public List<PackWolf> getMembers() {
        return members;
    }

    public int getAliveCount() {
        int alive = 0;
        for (PackWolf wolf : members) {
            if (wolf.isAlive()) {
                alive++;
            }
        }
        return alive;
    }

    public void addMember(PackWolf wolf) {
        // The pack is capped at 12 members. Wolves over the cap are silently not added and do not
        // get this pack set.
        if (members.size() >= EvlavelConfig.ABSOLUTE_MAX_PACK_SIZE) {
            return;
        }
        if (!members.contains(wolf)) {
            members.add(wolf);
            wolf.setPack(this);
            // A late joiner raises the head count the thresholds are scaled against - the starting size is the largest size the pack has ever been, never less.
            if (members.size() > startingSize) {
                startingSize = members.size();
            }
            invalidateSlots();
        }
    }

    public void removeMember(PackWolf wolf) {
        if (members.remove(wolf)) {
            slotByWolf.remove(wolf.getUUID());
            invalidateSlots();
        }
    }

    /**
     * Drop a wolf that died. The pack is told immediately rather than waiting for
     * {@link #pruneMembers()}, so the death is observable in the same tick and any state
     * reading {@link #getAliveCount()} sees the true head count.
     */
    public void onMemberDied(PackWolf wolf, ServerLevel level) {
        removeMember(wolf);
        // A loss is a brief rally cry from the rest of the pack.
        playPackSound(level, wolf.position(), EvlavelSounds.PACK_HOWL_RALLY.get(), 2.5f, 0.95f);
        // The count is read after removal, so it reflects the survivors.
        debug("member {} died, {} of {} left", wolf.getId(), getAliveCount(), startingSize);
    }

    public boolean contains(Entity entity) {
        return entity instanceof PackWolf wolf && members.contains(wolf);
    }

    /* ------------------------------------------------------------ target */
    @Nullable
    public UUID getTargetUuid() {
        return targetUuid;
    }

    /**
     * Resolved target, refreshed each tick. Null if the entity is missing, dead, out of
     * tracking range, or changed dimension.
     */
    @Nullable
    public LivingEntity getTarget() {
        return cachedTarget;
    }

    @Nullable
    public Vec3 getLastKnownTargetPos() {
        return lastKnownTargetPos;
    }

    public int getTicksSinceTargetSeen() {
        return ticksSinceTargetSeen;
    }

    public void setTarget(@Nullable LivingEntity target) {
        this.cachedTarget = target;
        this.targetUuid = target == null ? null : target.getUUID();
        if (target != null) {
            lastKnownTargetPos = target.position();
            ticksSinceTargetSeen = 0;
            ticksNoTarget = 0;
        }
    }

    public void setTargetUuid(@Nullable UUID uuid) {
        this.targetUuid = uuid;
        this.cachedTarget = null;
    }

    public void setLastKnownTargetPos(@Nullable Vec3 pos) {
        this.lastKnownTargetPos = pos;
    }

    /**
     * A member was struck by the target. Lets a SURROUND commit at once, and lets a
     * withdrawing pack turn back once.
     */
    public void notifyTargetAttackedMember() {
        this.targetAttackedMember = true;
    }

    private boolean isValidTarget(@Nullable Entity entity) {
        if (!(entity instanceof LivingEntity living) || !living.isAlive() || living.isRemoved()) {
            return false;
        }
        if (living.level().dimension() != dimension) {
            return false;
        }
        if (living instanceof Player player) {
            return !player.isCreative() && !player.isSpectator();
        }
        return !EvlavelConfig.TARGET_ONLY_PLAYERS.get();
    }

    private void resolveTarget(ServerLevel level) {
        if (targetUuid == null) {
            cachedTarget = null;
            ticksSinceTargetSeen++;
            ticksNoTarget++;
            return;
        }

        Entity entity = level.getEntity(targetUuid);
        // A dying target ends the hunt before the validity and range checks, and returns without
        // advancing the no-target clocks.
        if (entity instanceof LivingEntity living && living.isDeadOrDying() && !EvlavelConfig.HUNT_SURVIVES_RESPAWN.get()) {
            // A dead target ends the hunt unless the config keeps it across a respawn.
            debug("target {} died, dropping the hunt", targetUuid);
            targetUuid = null;
            cachedTarget = null;
            return;
        }
        if (isValidTarget(entity)) {
            LivingEntity candidate = (LivingEntity) entity;
            // A valid target beyond tracking range is treated as lost. The last known position
            // keeps the value from the last tick the target was in range.
            if (packCenter().distanceTo(candidate.position()) <= EvlavelConfig.TRACKING_RANGE.get()) {
                cachedTarget = candidate;
                lastKnownTargetPos = candidate.position();
                ticksSinceTargetSeen = 0;
                ticksNoTarget = 0;
                return;
            }
        }

        // Lost, dead, out of range, or changed dimension: fall back to the last known spot.
        cachedTarget = null;
        ticksSinceTargetSeen++;
        ticksNoTarget++;
    }

    /* ------------------------------------------------------------ tick */
    public void tick(ServerLevel level) {
        // Dead and removed wolves are pruned before anything reads the members list. An empty pack
        // is marked removed without touching the target.
        pruneMembers();
        if (members.isEmpty()) {
            markRemoved();
            return;
        }

        resolveTarget(level);
        ticksInState++;
        if (packBarkCooldown > 0) {
            packBarkCooldown--;
        }
        if (slotRefreshCooldown > 0) {
            slotRefreshCooldown--;
        }

        pushOrdersToMembers();
        sampleTargetMotion();

        // A withdrawing pack only turns back when provoked; otherwise it keeps leaving.
        if (state == PackState.WITHDRAW) {
            maybeReengageFromWithdraw(level);
            // The state is checked again because maybeReengageFromWithdraw may have just switched
            // to ENGAGE. In that case the normal tick below runs instead.
            if (state == PackState.WITHDRAW) {
                tickWithdraw(level);
                drawDebugMarkers(level);
                return;
            }
        }

        updateWardCache(level);
        updateShorelineMode(level);
        // Despawn is checked before the state machine, so a pack that begins withdrawing this tick
        // does not also run a transition, slot update or bark.
        if (checkDespawn(level)) {
            return;
        }

        updateState(level);
        updateTrappedState(level);
        maintainSlots(level);
        maintainPursuitRoles(level);
        maybeBark(level);
        drawDebugMarkers(level);
    }

    /**
     * True for every state where members run at the target instead of holding a ring around them.
     */
    public boolean isChasing() {
        // While the target is across water the pack always runs for the shore.
        if (this.shorelineMode) {
            return true;
        }
        if (state == PackState.FORM_UP || state == PackState.REGROUP) {
            return true;
        }
        return state == PackState.SURROUND && targetSpeed() > MOVING_TARGET_SPEED;
    }

    /**
     * Re-derives each member's {@link PursuitRole} and chase destination on a timer, so the cutoff wolf keeps re-acquiring its intercept as the target moves and the roles follow as members die.
     */
    private void maintainPursuitRoles(ServerLevel level) {
        // Leaving every chase state clears destinations at once. The refresh timer is not reset,
        // so the next chase reassigns roles immediately.
        if (!isChasing()) {
            chaseDestinations.clear();
            return;
        }
        // The cooldown is decremented before the check, so assignment runs every
        // ROLE_REFRESH_TICKS ticks.
        if (--roleRefreshCooldown > 0) {
            return;
        }
        roleRefreshCooldown = ROLE_REFRESH_TICKS;
        assignPursuitRoles(level);
    }

    private void pruneMembers() {
        members.removeIf(wolf -> wolf.isRemoved() || !wolf.isAlive());
        // Slot entries whose wolf is no longer a member are dropped. Slot indices themselves are
        // tidied in assignSlots.
        slotByWolf.keySet().removeIf(uuid -> {
            for (PackWolf wolf : members) {
                if (wolf.getUUID().equals(uuid)) {
                    return false;
                }
            }
            return true;
        });
        // A feint or siege-probe holder that is no longer a member gives the slot up.
        if (feintHolder != null && members.stream().noneMatch(wolf -> wolf.getUUID().equals(feintHolder))) {
            feintHolder = null;
        }
    }

    /**
     * Write the pack's target and last known target position onto every member. Called every tick,
     * so members that lost or changed their own target are brought back in line. A withdrawing
     * pack pushes no target, so its members stay stood down.
     */
    private void pushOrdersToMembers() {
        LivingEntity target = state == PackState.WITHDRAW ? null : cachedTarget;
        for (PackWolf wolf : members) {
            if (target != null) {
                // The target is only written when it differs, so a member's own target bookkeeping
                // is not reset every tick.
                if (wolf.getTarget() != target) {
                    wolf.setTarget(target);
                }
            } else if (wolf.getTarget() != null) {
                wolf.setTarget(null);
            }
            if (lastKnownTargetPos != null) {
                wolf.setLastKnownTargetPos(lastKnownTargetPos);
            }
        }
    }

    /* ------------------------------------------------------------ state machine */
    /**
     * The one public way to change state, so entry side-effects (howls, slot invalidation, state resets) always run regardless of which transition fired them.
     */
    public void setState(PackState newState, ServerLevel level) {
        // Re-entering the current state is a no-op. ticksInState is not reset and entry howls do
        // not repeat, so callers may request a state every tick.
        if (state == newState) {
            return;
        }
        PackState old = state;
        state = newState;
        ticksInState = 0;
        // Clearing the provocation here means a strike that triggered one transition cannot also
        // commit the next SURROUND at once or re-engage a later WITHDRAW.
        targetAttackedMember = false; // a fresh state must not inherit a stale provocation.

        if (newState == PackState.ENGAGE) {
            onEnterEngage(level);
        }
        if (newState == PackState.SURROUND || newState == PackState.HARASS || newState == PackState.WARY) {
            invalidateSlots();
        }
        if (newState == PackState.WITHDRAW) {
            withdrawTicks = 0;
            chaseDestinations.clear();
            feintHolder = null;
            // Stand down: every member drops its target and stops moving.
            for (PackWolf wolf : members) {
                wolf.setTarget(null);
                wolf.getNavigation().stop();
            }
            // Howl as the pack breaks off.
            playPackSound(level, packCenter(), EvlavelSounds.PACK_HOWL_DISTANT.get(), 6.0f, 0.8f);
        }
        debug("pack {} {} -> {}", id, old, newState);
    }

    /**
     * Restore persisted state without running transition side-effects.
     */
    public void restoreState(PackState restored) {
        // The state is set directly, so no howl, stand-down or slot invalidation runs for a pack
        // loaded from storage.
        state = restored;
        ticksInState = 0;
        // Restored packs should not announce spawn-time howl logic.
        announced = true;
    }

    private void updateState(ServerLevel level) {
        boolean hasTarget = cachedTarget != null;
        // Without a resolved target the pack still counts as tracking until the
        // last-known-position search window runs out. After that it regroups.
        boolean targetTrackable = hasTarget || (targetUuid != null
            && ticksSinceTargetSeen < EvlavelConfig.LAST_KNOWN_POSITION_SEARCH_TICKS.get());

        // A warded target puts the pack into WARY; once it is no longer warded the pack forms up or regroups.
        if (hasTarget && cachedTargetWarded) {
            if (state != PackState.WARY) {
                // The standoff centre is placed before setState, so maintainSlots can use it on
                // the first WARY tick.
                updateWardStandoff(level);
                wardHoldTicks = 0;
                setState(PackState.WARY, level);
            }
        } else if (state == PackState.WARY) {
            wardHoldTicks = 0;
            wardStandoffCenter = null;
            // Leaving WARY also drops the standoff centre. Slot origin then falls back to the
            // target or its last known position.
            setState(hasTarget ? PackState.FORM_UP : PackState.REGROUP, level);
        }
        if (state == PackState.WARY) {
            // The hold is bounded: after the configured time the pack withdraws.
            wardHoldTicks++;
            if (wardHoldTicks > EvlavelConfig.WARD_DISENGAGE_TICKS.get()) {
                debug("pack {} giving up on a warded target after {} ticks", id, wardHoldTicks);
                setState(PackState.WITHDRAW, level);
            } else if (ticksInState % 40 == 0) {
                // Re-anchor the standoff as the target moves.
                updateWardStandoff(level);
            }
            return;
        }

        if (!targetTrackable) {
            if (state != PackState.REGROUP) {
                setState(PackState.REGROUP, level);
            }
        } else if (!hasTarget && (state == PackState.ENGAGE || state == PackState.HARASS)) {
            // The target is out of reach mid-fight: stand down and regroup until it resolves again.
            setState(PackState.REGROUP, level);
        } else if (state == PackState.REGROUP && hasTarget) {
            setState(PackState.FORM_UP, level);
        }

        int alive = getAliveCount();

        // Losses override the scripted phases, with WITHDRAW taking precedence over HARASS.
        if (state.isPursuit() && alive > 0) {
            if (alive <= routThreshold()) {
                debug("pack {} routing: {} of {} left", id, alive, startingSize);
                playPackSound(level, packCenter(), EvlavelSounds.PACK_HOWL_DISTANT.get(), 5.0f, 0.65f);
                setState(PackState.WITHDRAW, level);
                return;
            }
            if (state != PackState.HARASS && alive <= harassThreshold()) {
                setState(PackState.HARASS, level);
                playPackSound(level, packCenter(), EvlavelSounds.PACK_HOWL_RALLY.get(), 3.0f, 1.15f);
                return;
            }
        }

        switch (state) {
            case FORM_UP -> {
                // FORM_UP holds for a minimum of 60 ticks even with a target in view. Without a
                // target it holds until one resolves.
                if (ticksInState >= FORM_UP_TICKS && hasTarget) {
                    setState(PackState.SURROUND, level);
                }
            }
            case SURROUND -> {
                if (shouldCommit(level)) {
                    setState(PackState.ENGAGE, level);
                }
            }
            case ENGAGE -> {
                // Re-surround if the target escapes out past the surround radius while still moving.
                if (hasTarget && ticksInState > 40 && targetSpeed() > MOVING_TARGET_SPEED
                        && packCenter().distanceTo(cachedTarget.position()) > EvlavelConfig.SURROUND_RADIUS.get()) {
                    debug("pack {} lost contact, resuming the chase", id);
                    setState(PackState.SURROUND, level);
                }
            }
            default -> {
            }
        }
    }

    /**
     * The live count at which the pack switches to harassing, computed from {@link #startingSize}, the largest head count the pack has had. Never below one.
     */
    public int harassThreshold() {
        // Example: startingSize 8 with a fraction of 0.5 gives floor(8 × 0.5) = 4, so harassing
        // starts once 4 or fewer are alive. The inner max keeps a pack with no recorded size from
        // scaling against zero.
        return Math.max(1, Mth.floor(Math.max(1, startingSize) * (1.0 - EvlavelConfig.HARASS_AT_LOSS_FRACTION.get())));
    }

    /**
     * The count at which the pack breaks and flees. Kept below the harass threshold where possible, so the harass phase is not skipped; never below one.
     */
    public int routThreshold() {
        int rout = Math.max(1, Mth.floor(Math.max(1, startingSize) * (1.0 - EvlavelConfig.ROUT_AT_LOSS_FRACTION.get())));
        // The rout count is capped one below the harass count, so the harass phase is never
        // skipped. Example: with startingSize 6, a harass fraction of 0.3 and a rout fraction of
        // 0.4, harass = floor(6 × 0.7) = 4 and rout = min(floor(6 × 0.6) = 3, 3) = 3. When harass
        // is 1, rout is also 1, and the rout check runs first, so a lone survivor withdraws.
        return Math.min(rout, Math.max(1, harassThreshold() - 1));
    }

    private boolean shouldCommit(ServerLevel level) {
        if (targetAttackedMember) {
            debug("pack {} committing: target struck a member", id);
            return true;
        }
        if (ticksInState > EvlavelConfig.SURROUND_TIMEOUT_TICKS.get()) {
            debug("pack {} committing: surround timed out", id);
            return true;
        }

        int alive = getAliveCount();
        if (alive == 0) {
            return false;
        }
        int inPosition = 0;
        for (PackWolf wolf : members) {
            if (wolf.isAlive() && hasReachedSlot(wolf)) {
                inPosition++;
            }
        }
        // Example: 3 of 5 living wolves in position gives 0.6, which commits at a configured
        // threshold of 0.6. alive is at least 1 here, so the division is safe.
        if ((double) inPosition / alive >= EvlavelConfig.ENGAGE_THRESHOLD_PERCENT.get()) {
            debug("pack {} committing: {}/{} in position", id, inPosition, alive);
            return true;
        }
        return false;
    }

    private void onEnterEngage(ServerLevel level) {
        playPackSound(level, packCenter(), EvlavelSounds.PACK_HOWL_RALLY.get(), 4.0f, 1.0f);
        feintHolder = null; // release feint - the bluff is over, everyone commits.
        // Wolves behind the target get a short flank sprint.
        LivingEntity target = cachedTarget;
        if (target == null) {
            return;
        }
        Vec3 forward = facingVector(target);
        for (PackWolf wolf : members) {
            if (!wolf.isAlive()) {
                continue;
            }
            Vec3 toWolf = wolf.position().subtract(target.position());
            // A wolf standing on the target has no usable direction, so it gets no flank burst.
            if (toWolf.lengthSqr() < 1.0e-4) {
                continue;
            }
            // A negative dot product means the wolf is more than 90 degrees off the target's
            // facing, that is, behind it.
            if (forward.dot(toWolf.normalize()) < 0.0) {
                wolf.startFlankBurst(FLANK_BURST_TICKS);
            }
        }
    }

    /* ------------------------------------------------------------ target motion + prediction */
    /**
     * Sample the target's position on a fixed interval into a small history, so the pack reads the
     * direction of motion rather than per-tick noise.
     */
    private void sampleTargetMotion() {
        if (cachedTarget == null) {
            // Losing the target clears the window. A reacquired target therefore reads as still
            // until two fresh samples exist, and stale positions cannot produce a false speed.
            motionSampleCount = 0;
            return;
        }
        // One sample is taken every MOTION_SAMPLE_INTERVAL ticks. The timer starts at zero, so the
        // first tick with a target samples at once.
        if (--motionSampleTimer > 0) {
            return;
        }
        motionSampleTimer = MOTION_SAMPLE_INTERVAL;

        // The samples shift left by one and the newest goes in at the end, so index MOTION_SAMPLES
        // - 1 always holds the latest reading. Until the window fills, the front entries stay null
        // or hold stale values, and the oldest index in smoothedVelocity skips them.
        System.arraycopy(motionSamples, 1, motionSamples, 0, MOTION_SAMPLES - 1);
        motionSamples[MOTION_SAMPLES - 1] = cachedTarget.position();
        motionSampleCount = Math.min(motionSampleCount + 1, MOTION_SAMPLES);
    }

    /**
     * Unit vector of the target's smoothed motion on the horizontal plane. Falls back to its facing when it is standing still.
     */
    public Vec3 targetHeading() {
        Vec3 velocity = smoothedVelocity();
        // Below 0.05 blocks per tick the smoothed motion is treated as noise, and the heading
        // falls back to the facing. With no target at all it defaults to +Z.
        if (velocity.length() < MOTION_STILL_THRESHOLD) {
            return cachedTarget != null ? facingVector(cachedTarget) : new Vec3(0, 0, 1);
        }
        return velocity.normalize();
    }

    /** Blocks per tick, averaged across the sample window. */
    public double targetSpeed() {
        return smoothedVelocity().length();
    }

    private Vec3 smoothedVelocity() {
        if (motionSampleCount < 2) {
            return Vec3.ZERO;
        }
        // samples fill from the END of the array; find the oldest filled slot so a partially-warm window is measured over what it actually has.
        int first = MOTION_SAMPLES - motionSampleCount;
        Vec3 oldest = motionSamples[first];
        Vec3 newest = motionSamples[MOTION_SAMPLES - 1];
        if (oldest == null || newest == null) {
            return Vec3.ZERO;
        }
        // elapsed is never zero here, because the early return above requires at least two
        // samples. The shortest span is (2 - 1) × 4 = 4 ticks.
        int elapsed = (motionSampleCount - 1) * MOTION_SAMPLE_INTERVAL;
        Vec3 delta = newest.subtract(oldest);
        // Y is zeroed: jumps and steps should not feed into the prediction.
        return new Vec3(delta.x / elapsed, 0.0, delta.z / elapsed);
    }

    /**
     * Where the target is expected to be {@code ticksAhead} from now, capped by the configured maximum lead. Cutoffs aim at this point rather than at the target's current position.
     */
    public Vec3 predictTargetPos(ServerLevel level, int ticksAhead) {
        // The base falls back from the live target to the last known position and then to the
        // anchor, so a prediction always has a point.
        Vec3 base = cachedTarget != null ? cachedTarget.position() : lastKnownTargetPos != null ? lastKnownTargetPos : anchor;
        // The lead is speed × ticks, capped. Example: 0.2 blocks per tick over 30 ticks gives 6
        // blocks unless the configured maximum is lower.
        double lead = Math.min(targetSpeed() * ticksAhead, EvlavelConfig.PREDICTION_MAX_LEAD.get());
        Vec3 predicted = base.add(targetHeading().scale(lead));

        // The lead can overshoot into air; keep the raw prediction when no ground is found.
        Vec3 snapped = ChaseFormation.snapToGroundOrNull(level, predicted);
        return snapped != null ? snapped : predicted;
    }

    /* ------------------------------------------------------------ chase roles */
    /** The role {@code wolf} is currently assigned. TRAILER for anything not yet assigned. */
    public PursuitRole getRole(PackWolf wolf) {
        return roleByWolf.getOrDefault(wolf.getUUID(), PursuitRole.TRAILER);
    }

    /**
     * The chase destination for {@code wolf}, or null when none is assigned.
     *
     */
    @Nullable
    public Vec3 getChaseDestination(PackWolf wolf) {
        return chaseDestinations.get(wolf.getUUID());
    }

    /**
     * Assign a {@link PursuitRole} to every living member and compute each one's chase destination, with a separation pass so two wolves assigned the same ideal cell do not stack on the same block.
     *
     */
    private void assignPursuitRoles(ServerLevel level) {
        List<PackWolf> alive = livingMembers();
        if (alive.isEmpty() || cachedTarget == null) {
            chaseDestinations.clear();
            return;
        }

        Vec3 targetPos = cachedTarget.position();
        Vec3 heading = targetHeading();
        // The first living wolf's speed stands in for the whole pack in the intercept timing.
        double wolfSpeed = alive.get(0).getAttributeValue(Attributes.MOVEMENT_SPEED);

        // On a shoreline at least one cutoff is always assigned, aimed at the predicted landfall.
        int cutoffs = shorelineMode
            ? Math.max(1, ChaseFormation.cutoffCountFor(alive.size()))
            : ChaseFormation.cutoffCountFor(alive.size());
        boolean wantFlankers = alive.size() >= 3; // a 2-wolf pack gets no flankers.

        Map<UUID, PursuitRole> assigned = new HashMap<>();
        Set<UUID> claimed = new HashSet<>();

        if (wantFlankers) {
            // Flankers are claimed first; their ideal cells are fixed relative to where the target is.
            Vec3 left = ChaseFormation.destinationFor(PursuitRole.LEFT_FLANK, targetPos, heading, targetPos, 0);
            claimNearest(alive, claimed, assigned, PursuitRole.LEFT_FLANK, left);
            Vec3 right = ChaseFormation.destinationFor(PursuitRole.RIGHT_FLANK, targetPos, heading, targetPos, 0);
            claimNearest(alive, claimed, assigned, PursuitRole.RIGHT_FLANK, right);
        }

        // Cutoffs next, nearest wolf wins its intercept point.
        for (int i = 0; i < cutoffs; i++) {
            Vec3 intercept = interceptPointFor(level, targetPos, wolfSpeed, i);
            claimNearest(alive, claimed, assigned, PursuitRole.CUTOFF, intercept);
        }

        // Everyone left trails.
        for (PackWolf wolf : alive) {
            if (!claimed.contains(wolf.getUUID())) {
                assigned.put(wolf.getUUID(), PursuitRole.TRAILER);
            }
        }

        // Roles are replaced as a whole set, so wolves that died since the last refresh no longer
        // keep an entry.
        roleByWolf.clear();
        roleByWolf.putAll(assigned);
        recomputeChaseDestinations(level, alive, targetPos, heading, wolfSpeed);
    }

    /** Claim the free wolf whose current position is nearest {@code ideal}. */
    private void claimNearest(List<PackWolf> alive, Set<UUID> claimed, Map<UUID, PursuitRole> assigned, PursuitRole role, Vec3 ideal) {
        PackWolf best = null;
        double bestDist = Double.MAX_VALUE;
        for (PackWolf wolf : alive) {
            if (claimed.contains(wolf.getUUID())) {
                continue;
            }
            double d = wolf.position().distanceToSqr(ideal);
            if (d < bestDist) {
                bestDist = d;
                best = wolf;
            }
        }
        // best is null only when every wolf is already claimed. That role is then left unfilled.
        if (best != null) {
            claimed.add(best.getUUID());
            assigned.put(best.getUUID(), role);
        }
    }

    /**
     * The intercept point for cutoff {@code index}. On a shoreline it is beside the predicted landfall; otherwise it is the predicted target position, shifted sideways to the heading for every cutoff after the first so two cutoffs do not line up on the same ray.
     */
    private Vec3 interceptPointFor(ServerLevel level, Vec3 targetPos, double wolfSpeed, int index) {
        if (this.shorelineMode && predictedLandfall != null) {
            // This side vector is the heading turned 90 degrees in the horizontal plane. The first
            // cutoff stands 2 blocks to one side of the landfall and every later one 2 blocks to
            // the other, so a third cutoff shares the second one's point.
            Vec3 side = new Vec3(-targetHeading().z, 0.0, targetHeading().x);
            return predictedLandfall.add(side.scale(index == 0 ? 2.0 : -2.0));
        }
        double distance = packCenter().distanceTo(targetPos);
        int lead = ChaseFormation.interceptLeadTicks(distance, wolfSpeed, targetSpeed());
        Vec3 intercept = predictTargetPos(level, lead);
        // Only the first cutoff aims straight at the prediction. Every later cutoff is shifted by
        // the same 3 blocks, so the second and third coincide.
        if (index > 0) {
            Vec3 side = new Vec3(-targetHeading().z, 0.0, targetHeading().x);
            intercept = intercept.add(side.scale(3.0));
        }
        return intercept;
    }

    /**
     * For every living wolf, compute a destination for its role, ground it where possible, then apply a separation pass so two wolves assigned nearly the same cell do not stack on each other.
     *
     *
     */
    private void recomputeChaseDestinations(ServerLevel level, List<PackWolf> alive, Vec3 targetPos, Vec3 heading, double wolfSpeed) {
        chaseDestinations.clear();
        int trailerRank = 0;
        int cutoffIndex = 0;
        for (PackWolf wolf : alive) {
            PursuitRole role = getRole(wolf);
            Vec3 raw;
            if (this.shorelineMode && role != PursuitRole.CUTOFF) {
                // On a shoreline everyone but the cutoffs waits at the nearest reachable shore.
                Vec3 shore = findShorelinePosition(level, wolf, targetPos);
                raw = shore != null ? shore : wolf.position();
            } else {
                // cutoffIndex advances only for cutoffs, in list order, so each cutoff recomputes
                // the same intercept index it was claimed for in assignPursuitRoles.
                Vec3 intercept = role == PursuitRole.CUTOFF ? interceptPointFor(level, targetPos, wolfSpeed, cutoffIndex++) : targetPos;
                int i = 0;
                if (role == PursuitRole.TRAILER) {
                    // Trailers get increasing ranks in list order, so destinationFor can stagger
                    // them.
                    i = trailerRank++;
                }
                raw = ChaseFormation.destinationFor(role, targetPos, heading, intercept, i);
            }
            // Ground the destination when possible; otherwise keep the raw point.
            Vec3 snapped = ChaseFormation.snapToGroundOrNull(level, raw);
            Vec3 destination = snapped != null ? snapped : raw;
            // Separation runs after grounding, so the pushed-apart point is the one that gets
            // stored.
            destination = ChaseFormation.applySeparation(level, wolf, alive, destination);
            chaseDestinations.put(wolf.getUUID(), destination);
        }
    }

    /** Living members, for indexing decisions that must ignore the dead. */
    public List<PackWolf> livingMembers() {
        List<PackWolf> alive = new ArrayList<>();
        for (PackWolf wolf : members) {
            if (wolf.isAlive()) {
                alive.add(wolf);
            }
        }
        return alive;
    }

    /* ------------------------------------------------------------ water */
    public boolean isShorelineMode() {
        return shorelineMode;
    }

    /** Predicted landfall, or null when not in shoreline mode or no dry landing was found. */
    @Nullable
    public Vec3 getPredictedLandfall() {
        return predictedLandfall;
    }

    private void updateShorelineMode(ServerLevel level) {
        LivingEntity target = this.cachedTarget;
        if (target == null) {
            this.shorelineMode = false;
            ticksTargetInWater = 0;
            predictedLandfall = null;
            return;
        }

        boolean targetSwimming = target.isInWater();
        if (!targetSwimming) {
            this.shorelineMode = false;
            ticksTargetInWater = 0;
            predictedLandfall = null;
            return;
        }
        // This counter only grows while the target stays in water. Leaving water resets it, and
        // checkDespawn compares it against the water standoff limit.
        ticksTargetInWater++;

        // Measure the water between the pack and the target itself.
        int crossing = PackNav.longestWaterRun(level, packCenter(), target.position());
        // Shoreline mode starts only when the longest stretch of water between the pack centre and
        // the target exceeds the allowed crossing. Shorter swims are chased directly.
        this.shorelineMode = crossing > EvlavelConfig.MAX_WATER_CROSSING.get();
        if (this.shorelineMode) {
            predictedLandfall = predictLandfall(level, target);
        }
    }

    /**
     * Where the swimming target is expected to reach land: walks along its heading in 2-block steps and returns the first dry, standable ground, or null.
     */
    @Nullable
    private Vec3 predictLandfall(ServerLevel level, LivingEntity target) {
        Vec3 heading = targetHeading();
        Vec3 from = target.position();
        // The probe walks 2-block steps out to twice the shoreline search radius. Example: a
        // radius of 12 gives 12 probes from 2 to 24 blocks.
        for (double distance = 2.0; distance <= EvlavelConfig.SHORELINE_SEARCH_RADIUS.get() * 2.0; distance += 2.0) {
            Vec3 probe = from.add(heading.scale(distance));
            int x = Mth.floor(probe.x);
            int z = Mth.floor(probe.z);
            if (PackNav.isWaterColumn(level, x, z)) {
                continue;
            }
            // The ground search starts at the target's height with a vertical range of 8, so a
            // cliff far above or below the swimmer is not taken as a landfall.
            BlockPos landing = PackNav.snapToGround(level, x, z, Mth.floor(from.y), 8);
            if (landing != null) {
                return new Vec3(landing.getX() + 0.5, landing.getY(), landing.getZ() + 0.5);
            }
        }
        return null;
    }

    /**
     * The nearest dry ground to {@code targetPos} that this wolf can reach without crossing more water than allowed, searched along 24 rays around the target.
     */
    @Nullable
    private Vec3 findShorelinePosition(ServerLevel level, PackWolf wolf, Vec3 targetPos) {
        int radius = EvlavelConfig.SHORELINE_SEARCH_RADIUS.get();
        Vec3 best = null;
        double bestDistance = Double.MAX_VALUE;
        // Rays are 15 degrees apart, with samples every 3 blocks out to the search radius. A
        // radius below 3 finds nothing.
        for (int step = 0; step < 24; step++) {
            double angle = Mth.TWO_PI * step / 24.0;
            for (double r = 3.0; r <= radius; r += 3.0) {
                int x = Mth.floor(targetPos.x + Math.cos(angle) * r);
                int z = Mth.floor(targetPos.z + Math.sin(angle) * r);
                if (PackNav.isWaterColumn(level, x, z)) {
                    continue;
                }
                BlockPos candidate = PackNav.snapToGround(level, x, z, Mth.floor(targetPos.y), 10);
                if (candidate == null) {
                    continue;
                }
                Vec3 spot = new Vec3(candidate.getX() + 0.5, candidate.getY(), candidate.getZ() + 0.5);
                if (PackNav.longestWaterRun(level, wolf.position(), spot) <= EvlavelConfig.MAX_WATER_CROSSING.get()) {
                    double distance = spot.distanceToSqr(targetPos);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = spot;
                    }
                    // Nearest reachable spot on this ray; move on to the next ray.
                    break;
                }
            }
        }
        return best;
    }

    public boolean isTargetWarded() {
        return cachedTargetWarded;
    }

    public int getTargetWardScore() {
        return cachedWardScore;
    }

    @Nullable
    public Vec3 getWardStandoffCenter() {
        return wardStandoffCenter;
    }

    private void updateWardCache(ServerLevel level) {
        if (!EvlavelConfig.AVOID_SETTLEMENTS.get()) {
            cachedTargetWarded = false;
            cachedWardScore = 0;
            return;
        }
        Vec3 origin = cachedTarget != null ? cachedTarget.position() : lastKnownTargetPos;
        if (origin == null) {
            cachedTargetWarded = false;
            cachedWardScore = 0;
            return;
        }
        // The ward score is recomputed every 20 ticks. The timer only counts while an origin
        // exists, and the first call with one scores at once.
        if (--wardCacheTimer > 0) {
            return;
        }
        wardCacheTimer = WARD_CACHE_TICKS;
        cachedWardScore = WardSense.wardScore(level, BlockPos.containing(origin));
        cachedTargetWarded = cachedWardScore >= EvlavelConfig.WARD_THRESHOLD.get();
    }

    /**
     * Place the containment ring at the edge of the ward on the pack's side of the target, not on the ward itself.
     */
    private void updateWardStandoff(ServerLevel level) {
        Vec3 origin = cachedTarget != null ? cachedTarget.position() : lastKnownTargetPos;
        if (origin == null) {
            wardStandoffCenter = null;
            return;
        }
        Vec3 bearing = packCenter().subtract(origin);
        if (bearing.lengthSqr() < 1.0e-4) {
            // Any horizontal bearing works here. The +X direction is just a fixed choice.
            bearing = new Vec3(1, 0, 0); // the pack is centred on the target: pick an arbitrary bearing.
        }
        // Search out to twice the ward radius.
        Vec3 edge = PackNav.findWardEdge(level, origin, bearing, EvlavelConfig.WARD_RADIUS.get() * 2.0);
        if (edge != null) {
            wardStandoffCenter = edge;
        }
        // No edge found: keep the last center and let the hold timer decide.
    }

    /* ------------------------------------------------------------ slots */
    private void invalidateSlots() {
        slotRefreshCooldown = 0;
        // Resetting the last origin to zero makes the distance test in maintainSlots fire as well,
        // even if the cooldown were later restored.
        lastSlotOrigin = Vec3.ZERO;
    }

    private void maintainSlots(ServerLevel level) {
        // Slots are kept up while forming up, surrounding or wary, and also in any state during a
        // siege, since a siege switches the pack to HARASS.
        if (state != PackState.SURROUND && state != PackState.FORM_UP && state != PackState.WARY && !siege) {
            return;
        }
        // Origin priority is the WARY standoff centre, then the siege base, then the live target,
        // then its last known position.
        Vec3 origin = state == PackState.WARY && wardStandoffCenter != null
            ? wardStandoffCenter
            : (siege && trappedBase != null
            ? trappedBase
            : (cachedTarget != null ? cachedTarget.position() : lastKnownTargetPos));
        if (origin == null) {
            return;
        }

        // The ring is rebuilt every 20 ticks, or at once when the origin has moved more than 3
        // blocks (squared distance 9).
        if (slotRefreshCooldown <= 0 || origin.distanceToSqr(lastSlotOrigin) > 9.0D) {
            recomputeSlotPositions(level, origin);
            assignSlots();
            lastSlotOrigin = origin;
            slotRefreshCooldown = 20;
        }
    }

    private void recomputeSlotPositions(ServerLevel level, Vec3 origin) {
        // There is one slot per living wolf, at least one. Old indices above the new size are
        // dropped in assignSlots.
        int size = Math.max(1, getAliveCount());
        slotAngles = new double[size];
        slotPositions = new Vec3[size];

        // A wider ring while wary, a tighter one during a siege.
        double radius = EvlavelConfig.SURROUND_RADIUS.get() * (this.state == PackState.WARY ? 2.0 : siege ? 0.6 : 1.0);
        // The facing only updates once the target has turned more than 20 degrees. Small head
        // turns therefore do not reshuffle the widened front slots.
        if (cachedTarget != null && Math.abs(Mth.degreesDifference(smoothedTargetYaw, cachedTarget.getYRot())) > 20.0f) {
            smoothedTargetYaw = cachedTarget.getYRot();
        }
        Vec3 forward = facingVector(smoothedTargetYaw);

        for (int i = 0; i < size; i++) {
            double angle = ringBaseAngle + (Mth.TWO_PI * i / size);
            slotAngles[i] = angle;

            Vec3 offsetDirection = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            // A slot counts as in front when its direction is within 45 degrees of the facing,
            // that is, when its dot product exceeds cos 45° ≈ 0.707. Those slots move out by a
            // factor of 1.35.
            boolean inFacingCone = forward.dot(offsetDirection) > Math.cos(FACING_CONE);
            double slotRadius = inFacingCone ? radius * FRONT_SLOT_EXPANSION : radius;

            slotPositions[i] = snapSlot(level, origin, angle, slotRadius);
        }
    }

    /**
     * Snap one ring point to standable ground, trying nearby radii and small angle offsets; null when none of them has ground.
     */
    @Nullable
    private Vec3 snapSlot(ServerLevel level, Vec3 origin, double angle, double radius) {
        // Radii are tried in this order: the base radius, then 0.75, 1.25 and 0.5 of it. Angle
        // offsets of 0, ±12 and ±25 degrees are tried at each radius, giving 20 probes before
        // giving up. The first probe with ground wins.
        double[] radiusTries = {radius, radius * 0.75, radius * 1.25, radius * 0.5};
        double[] angleTries = {0.0, Math.toRadians(12.0), Math.toRadians(-12.0), Math.toRadians(25.0), Math.toRadians(-25.0)};
        for (double r : radiusTries) {
            for (double da : angleTries) {
                double a = angle + da;
                int x = Mth.floor(origin.x + Math.cos(a) * r);
                int z = Mth.floor(origin.z + Math.sin(a) * r);
                BlockPos snapped = PackNav.snapToGround(level, x, z, Mth.floor(origin.y), 8);
                if (snapped != null) {
                    return new Vec3(snapped.getX() + 0.5, snapped.getY(), snapped.getZ() + 0.5);
                }
            }
        }
        return null;
    }

    private void assignSlots() {
        List<PackWolf> alive = new ArrayList<>();
        for (PackWolf wolf : members) {
            if (wolf.isAlive()) {
                alive.add(wolf);
            }
        }
        if (alive.isEmpty() || slotPositions.length == 0) {
            return;
        }

        Set<Integer> taken = new HashSet<>();
        for (PackWolf wolf : alive) {
            Integer existing = slotByWolf.get(wolf.getUUID());
            // A wolf keeps its previous slot only if the index still exists and no earlier wolf in
            // the list already holds it. taken.add fails on a duplicate, and the later holder is
            // then cleared.
            if (existing != null && existing < slotPositions.length && taken.add(existing)) {
                continue;
            }
            slotByWolf.remove(wolf.getUUID());
        }

        // Unassigned wolves take the free slot closest to where they currently stand.
        for (PackWolf wolf : alive) {
            if (slotByWolf.containsKey(wolf.getUUID())) {
                continue;
            }
            int best = -1;
            double bestCost = Double.MAX_VALUE;
            for (int i = 0; i < slotPositions.length; i++) {
                // Slots with no ground (null), whether never snapped or dropped by reassignSlot,
                // are never chosen while any other slot is free.
                if (taken.contains(i) || slotPositions[i] == null) {
                    continue;
                }
                double cost = wolf.position().distanceToSqr(slotPositions[i]);
                if (cost < bestCost) {
                    bestCost = cost;
                    best = i;
                }
            }
            if (best < 0) {
                // When no usable slot is free, the wolf falls back to an index taken from its list
                // position. That index may already be taken or be null, so two wolves can share a
                // slot and getSlotPosition can return null.
                best = alive.indexOf(wolf) % Math.max(1, slotPositions.length);
            }
            taken.add(best);
            slotByWolf.put(wolf.getUUID(), best);
            debug("pack {} assigned slot {} to {}", id, best, wolf.getId());
        }
    }

    /**
     * A member could not reach its slot: drop that slot position and give the wolf another.
     */
    public void reassignSlot(PackWolf wolf) {
        int index = getSlotIndex(wolf);
        if (index >= 0 && index < slotPositions.length) {
            // The failed slot is nulled rather than removed, so the other wolves keep their
            // indices.
            slotPositions[index] = null;
        }
        slotByWolf.remove(wolf.getUUID());
        assignSlots();
    }

    public int getSlotIndex(PackWolf wolf) {
        Integer index = slotByWolf.get(wolf.getUUID());
        return index == null ? -1 : index;
    }

    public double getSlotAngle(PackWolf wolf) {
        int index = getSlotIndex(wolf);
        if (index < 0 || index >= slotAngles.length) {
            return 0.0;
        }
        // The angle is normalised to 0..2π. The Java remainder keeps the sign, hence the
        // correction for negative values.
        double angle = slotAngles[index] % Mth.TWO_PI;
        return angle < 0 ? angle + Mth.TWO_PI : angle;
    }

    @Nullable
    public Vec3 getSlotPosition(PackWolf wolf) {
        int index = getSlotIndex(wolf);
        return index >= 0 && index < slotPositions.length ? slotPositions[index] : null;
    }

    /**
     * True once the wolf is close enough to its assigned slot to stop pacing and hold the ring.
     */
    public boolean hasReachedSlot(PackWolf wolf) {
        Vec3 slot = getSlotPosition(wolf);
        // The comparison uses squared distance, so 3 blocks compares against 9.
        return slot != null && wolf.position().distanceToSqr(slot) <= SLOT_REACHED_DISTANCE * SLOT_REACHED_DISTANCE;
    }

    /* ------------------------------------------------------------ trapped / siege */
    public boolean isTrapped() {
        return trapped;
    }

    public boolean isSiege() {
        return siege;
    }

    public int getTicksSinceEffectiveHit() {
        return ticksSinceEffectiveHit;
    }

    @Nullable
    public Vec3 getTrappedBase() {
        return trappedBase;
    }

    /**
     * A wolf landed a real hit. Resets the trapped timer and lifts any siege, since the target was reachable at that moment, and the pack engages.
     */
    public void notifyEffectiveHit(ServerLevel level) {
        ticksSinceEffectiveHit = 0;
        if (trapped) {
            debug("pack {} landed a hit, ending the siege", id);
            clearSiege();
            setState(PackState.ENGAGE, level);
        }
    }

    /**
     * Maintain {@link #ticksSinceEffectiveHit} and transition into / out of SIEGE.
     *
     * <p>The target counts as trapped when it is too far above the highest member, or when
     * enough members have stalled paths, and no hit has landed for the configured time.</p>
     */
    private void updateTrappedState(ServerLevel level) {
        LivingEntity target = cachedTarget;

        // No target or not pursuing: end any siege.
        if (target == null || !state.isPursuit()) {
            // Losing the target or leaving a pursuit state ends any siege without a state change
            // of its own.
            if (trapped) {
                clearSiege();
            }
            return;
        }

        double highestMemberY = Double.NEGATIVE_INFINITY;
        int stalled = 0;
        List<PackWolf> alive = livingMembers();
        for (PackWolf wolf : alive) {
            highestMemberY = Math.max(highestMemberY, wolf.getY());
            if (wolf.isPathStalled()) {
                stalled++;
            }
        }
        boolean verticallyUnreachable = !alive.isEmpty()
            && target.getY() - highestMemberY > EvlavelConfig.TRAPPED_HEIGHT_DELTA.get();
        double pathBlockedFraction = alive.isEmpty() ? 0 : (double) stalled / alive.size();

        // The no-hit clock only runs while engaging, sieging, or facing a target out of reach vertically.
        if (state == PackState.ENGAGE || siege || verticallyUnreachable) {
            ticksSinceEffectiveHit++;
        }
        // Trapped requires both a long enough stretch without a hit and either the height gap or
        // at least 60% of living wolves stalled.
        boolean nowTrapped = ticksSinceEffectiveHit > EvlavelConfig.TRAPPED_DETECT_TICKS.get()
            && (verticallyUnreachable || pathBlockedFraction >= TRAPPED_PATH_BLOCKED_FRACTION);

        if (nowTrapped && !trapped) {
            trapped = true;
            siege = true;
            siegeTicks = 0;
            // Centre the siege on solid ground under the target, falling back to the target's own position.
            BlockPos base = PackNav.snapToGround(level,
                Mth.floor(target.getX()), Mth.floor(target.getZ()), Mth.floor(target.getY()), 32);
            trappedBase = base != null
                ? new Vec3(base.getX() + 0.5, base.getY(), base.getZ() + 0.5)
                : new Vec3(target.getX(), target.getY(), target.getZ());
            debug("pack {} declaring siege: vertical={} blocked={}", id, verticallyUnreachable, pathBlockedFraction);
            setState(PackState.HARASS, level);
        } else if (trapped && !verticallyUnreachable && pathBlockedFraction < TRAPPED_PATH_BLOCKED_FRACTION) {
            debug("pack {} target reachable again, lifting the siege", id);
            clearSiege();
            setState(PackState.ENGAGE, level);
        }

        if (siege) {
            siegeTicks++;
            // The siege howl recurs every 10-15 seconds.
            if (siegeHowlCooldown > 0) {
                siegeHowlCooldown--;
            } else {
                // The howl repeats every 200 to 299 ticks. The cooldown starts at zero, so the
                // first siege tick howls.
                siegeHowlCooldown = 200 + level.random.nextInt(100);
                playPackSound(level, packCenter(), EvlavelSounds.PACK_HOWL_RALLY.get(), 3.0f, 0.95f);
            }

            // Patience has a limit: a siege that lasts too long ends in a withdraw.
            if (siegeTicks > EvlavelConfig.TRAPPED_PATIENCE_TICKS.get()) {
                debug("pack {} out of patience after {} ticks of siege", id, siegeTicks);
                clearSiege();
                setState(PackState.WITHDRAW, level);
            }
        }
    }

    /**
     * Fraction of living members with stalled paths at which the target counts as unreachable.
     */
    private static final double TRAPPED_PATH_BLOCKED_FRACTION = 0.6D;

    private void clearSiege() {
        trapped = false;
        siege = false;
        siegeTicks = 0;
        trappedBase = null;
        ticksSinceEffectiveHit = 0;
    }

    /* ------------------------------------------------------------ withdraw */
    private void tickWithdraw(ServerLevel level) {
        withdrawTicks++;
        // Distances are measured from the last known target position, or from the anchor if there
        // is none.
        Vec3 from = lastKnownTargetPos != null ? lastKnownTargetPos : anchor;
        double withdrawDistance = EvlavelConfig.WITHDRAW_DISTANCE.get();
        boolean timedOut = withdrawTicks > EvlavelConfig.WITHDRAW_TIMEOUT_TICKS.get();

        // Members disappear one by one: each is discarded once it is far enough away, unseen by every
        // player, or the withdraw has timed out.
        for (PackWolf wolf : new ArrayList<>(members)) {
            boolean farEnough = wolf.position().distanceTo(from) > withdrawDistance;
            boolean unseen = !anyPlayerSees(level, wolf);
            // Any one of timed out, far away or unseen is enough to remove a wolf. A wolf no
            // player can see is discarded at once, even right next to the target.
            if (!timedOut && !farEnough && !unseen) {
                continue;
            }
            wolf.setPack(null);
            wolf.discard();
            // This iterates over a copy so members can be removed during the loop.
            members.remove(wolf);
        }
        if (members.isEmpty()) {
            markRemoved();
        }
    }

    /** True if any player within 128 blocks can see {@code wolf}. */
    private boolean anyPlayerSees(ServerLevel level, PackWolf wolf) {
        for (Player player : level.players()) {
            if (player.distanceToSqr(wolf) > 128 * 128) {
                continue;
            }
            if (PackNav.canSee(level, player, wolf.blockPosition())) {
                return true;
            }
        }
        return false;
    }

    /** Every WITHDRAWing wolf gets its own escape point, away from the last known target position. */
    @Nullable
    public Vec3 getWithdrawDestination(ServerLevel level, PackWolf wolf) {
        Vec3 from = lastKnownTargetPos != null ? lastKnownTargetPos : anchor;
        Vec3 away = wolf.position().subtract(from);
        if (away.lengthSqr() < 1.0e-4) {
            away = new Vec3(1, 0, 0);
        }
        Vec3 direction = away.normalize();
        // Try the true opposite first, then outward spreads for wolves whose opposite is a wall.
        for (double spread : new double[]{0.0, 0.5, -0.5, 1.0, -1.0}) {
            // Spreads are in radians, about ±29 and ±57 degrees, tried in order. The first
            // grounded point 24 blocks out that is farther from the threat than the wolf is now
            // wins.
            Vec3 bearing = direction.yRot((float) spread);
            Vec3 candidate = wolf.position().add(bearing.scale(24.0));
            Vec3 snapped = ChaseFormation.snapToGroundOrNull(level, candidate);
            if (snapped != null && snapped.distanceToSqr(from) > wolf.position().distanceToSqr(from)) {
                return snapped;
            }
        }
        // If no spread finds ground farther away, the wolf heads 16 blocks straight out,
        // ungrounded.
        return wolf.position().add(direction.scale(16.0));
    }

    /**
     * Re-engage a withdrawing pack when the target struck a member and is still resolved. Bounded by {@link #withdrawProvokedOnce}
     * so we cannot bounce between WITHDRAW and ENGAGE.
     */
    private void maybeReengageFromWithdraw(ServerLevel level) {
        // A pack re-engages only once per lifetime. withdrawProvokedOnce is never cleared, so a
        // second strike after a later withdraw is ignored.
        if (!targetAttackedMember || withdrawProvokedOnce) {
            return;
        }

        if (cachedTarget == null) {
            // Nothing resolved to turn back on.
            return;
        }

        withdrawProvokedOnce = true;
        // The despawn clocks are reset so the revived pack is not withdrawn again on the next
        // checkDespawn.
        ticksAllFar = 0;
        ticksNoTarget = 0;
        withdrawTicks = 0;
        debug("pack {} provoked while withdrawing, turning back", id);
        setState(PackState.ENGAGE, level);
    }

    /* ------------------------------------------------------------ feint */
    /**
     * Offer the surround-phase feint slot. Only one wolf holds it at a time; the FIRST wolf to ask
     * becomes the holder, and the holder may ask again. Others get {@code false}.
     */
    public boolean tryClaimFeint(PackWolf wolf) {
        if (!EvlavelConfig.FEINTS_ENABLED.get() || state != PackState.SURROUND) {
            return false;
        }
        // The first caller takes the slot. The holder asking again keeps it, and everyone else is
        // refused until releaseFeint.
        if (feintHolder == null) {
            feintHolder = wolf.getUUID();
            return true;
        }
        return feintHolder.equals(wolf.getUUID());
    }

    /**
     * Release the feint slot if {@code wolf} holds it, so another wolf may claim it.
     */
    public void releaseFeint(PackWolf wolf) {
        if (feintHolder != null && feintHolder.equals(wolf.getUUID())) {
            feintHolder = null;
        }
    }

    /**
     * Offer the shared siege-probe slot: during a siege only one wolf at a time holds it. First caller takes it; the same wolf may re-ask (returns true).
     */
    public boolean tryClaimSiegeProbe(PackWolf wolf) {
        if (!siege) {
            return false;
        }
        // The siege probe shares the feint holder field. A wolf holding the feint also holds the
        // probe, and either claim blocks the other.
        if (feintHolder == null) {
            feintHolder = wolf.getUUID();
            return true;
        }
        return feintHolder.equals(wolf.getUUID());
    }

    /* ------------------------------------------------------------ sounds + bookkeeping */
    /**
     * Try to take the pack-wide bark slot - at most one bark per cooldown.
     */
    public boolean tryBark() {
        if (packBarkCooldown > 0) {
            return false;
        }
        packBarkCooldown = PACK_BARK_COOLDOWN;
        return true;
    }

    /**
     * Periodic call from {@link #tick}: once in a while, one random member barks so the pack stays audible during a surround or engage.
     */
    private void maybeBark(ServerLevel level) {
        if (state != PackState.SURROUND && state != PackState.ENGAGE) {
            return;
        }

        // Roughly 1-in-60 per tick, a random member tries to bark.
        if (!members.isEmpty() && level.random.nextInt(60) == 0) {
            PackWolf speaker = members.get(level.random.nextInt(members.size()));
            speaker.tryBark();
        }
    }

    /**
     * Positional pack sound in the hostile category.
     */
    public void playPackSound(ServerLevel level, Vec3 pos, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, pos.x, pos.y, pos.z, sound, SoundSource.HOSTILE, volume, pitch);
    }

    /**
     * Announce the pack's arrival once: a distant howl at the anchor, followed by the full-moon howl when spawned on a full moon.
     */
    public void announceSpawn(ServerLevel level, boolean fullMoon) {
        if (announced) {
            return;
        }
        announced = true;

        playPackSound(level, anchor, EvlavelSounds.PACK_HOWL_DISTANT.get(), 8f, 0.75f);
        if (fullMoon) {
            playPackSound(level, anchor, EvlavelSounds.FULL_MOON_HOWL.get(), 8f, 0.7f);
        }
    }

    /* ------------------------------------------------------------ despawn + removal */
    private boolean checkDespawn(ServerLevel level) {
        // Dawn does not interrupt a pack that is actively engaging. It leaves once it drops out of
        // ENGAGE.
        if (EvlavelConfig.DESPAWN_AT_DAWN.get() && level.isDay() && state != PackState.ENGAGE) {
            debug("pack {} leaving: dawn", id);
            beginWithdraw(level);
            return true;
        }

        // One player near any member keeps the whole pack around.
        double despawnDistance = EvlavelConfig.DESPAWN_DISTANCE.get();
        boolean anyoneNear = false;
        for (PackWolf wolf : this.members) {
            Player nearest = level.getNearestPlayer(wolf, despawnDistance);
            if (nearest != null) {
                anyoneNear = true;
                break;
            }
        }
        // A single tick with any player within range of any member resets the far counter.
        ticksAllFar = anyoneNear ? 0 : ticksAllFar + 1;
        if (ticksAllFar > EvlavelConfig.DESPAWN_FAR_TICKS.get()) {
            debug("pack {} leaving: nobody within {} blocks", id, despawnDistance);
            beginWithdraw(level);
            return true;
        }

        // A target that stays in the water too long makes the pack leave; while it waits on the shore the no-target clock is held.
        if (this.shorelineMode) {
            if (ticksTargetInWater > EvlavelConfig.WATER_STANDOFF_TICKS.get()) {
                debug("pack {} leaving: target stayed in water for {} ticks", id, ticksTargetInWater);
                beginWithdraw(level);
                return true;
            }
            // Waiting at the shore counts as having a target, so the no-target despawn below
            // cannot fire during a water standoff.
            ticksNoTarget = 0;
        }

        // No valid target resolved for too long: the pack leaves.
        if (ticksNoTarget > EvlavelConfig.DESPAWN_NO_TARGET_TICKS.get()) {
            debug("pack {} leaving: no valid target for {} ticks", id, ticksNoTarget);
            beginWithdraw(level);
            return true;
        }

        return false;
    }

    /**
     * Enter WITHDRAW, ending any siege. Members then leave one by one as they get away from the last known target position.
     */
    public void beginWithdraw(ServerLevel level) {
        // Withdraw is entered only once, so a repeated call cannot restart the withdraw timer.
        if (state == PackState.WITHDRAW) {
            return;
        }

        clearSiege();
        setState(PackState.WITHDRAW, level);
    }

    /**
     * Hard removal: discard every member immediately and mark the pack removed. Skips the normal withdraw.
     */
    public void despawn(ServerLevel level) {
        // This iterates over a copy because setPack(null) or discard may modify the member list.
        for (PackWolf wolf : new ArrayList<>(members)) {
            wolf.setPack(null);
            wolf.discard();
        }
        members.clear();
        slotByWolf.clear();
        markRemoved();
    }

    public void markRemoved() {
        this.removed = true;
    }

    /* ------------------------------------------------------------ debug visualization */
    /**
     * Dust-particle markers showing each wolf's surround slot and chase destination, the predicted landfall and the ward standoff. All markers are gated on {@link EvlavelConfig#DEBUG_LOGGING}, and a per-pack cooldown keeps the particle volume
     * bounded.
     */
    private void drawDebugMarkers(ServerLevel level) {
        if (!EvlavelConfig.DEBUG_LOGGING.get()) {
            return;
        }
        // Markers redraw every 20 ticks. The first tick with debugging on draws at once.
        if (--debugParticleCooldown > 0) {
            return;
        }
        debugParticleCooldown = 20;

        for (PackWolf wolf : members) {
            // Slot markers: green once reached, red while getting there.
            Vec3 slot = getSlotPosition(wolf);
            if (slot != null) {
                boolean reached = hasReachedSlot(wolf);
                Vector3f colour = reached
                    ? new Vector3f(0.2f, 1.0f, 0.3f)
                    : new Vector3f(1.0f, 0.25f, 0.2f);
                level.sendParticles(new DustParticleOptions(colour, 1.4f),
                    slot.x, slot.y + 0.6, slot.z, 2, 0.05, 0.25, 0.05, 0.0);
            }

            // Chase destination markers, coloured by role.
            Vec3 chase = getChaseDestination(wolf);
            if (chase != null) {
                level.sendParticles(new DustParticleOptions(
                        roleColour(getRole(wolf)), 1.2f),
                    chase.x, chase.y + 0.6, chase.z, 2, 0.05, 0.25, 0.05, 0.0);
            }
        }

        // Blue marks where the pack expects the swimming target to land.
        if (this.shorelineMode && predictedLandfall != null) {
            level.sendParticles(
                new DustParticleOptions(new Vector3f(0.1f, 0.6f, 1.0f), 1.6f),
                predictedLandfall.x, predictedLandfall.y + 0.6, predictedLandfall.z,
                3, 0.1, 0.3, 0.1, 0.0);
        }

        // Yellow marks the centre of a WARY pack's standoff ring.
        if (this.state == PackState.WARY && wardStandoffCenter != null) {
            level.sendParticles(
                new DustParticleOptions(new Vector3f(1.0f, 0.85f, 0.1f), 1.6f),
                wardStandoffCenter.x, wardStandoffCenter.y + 0.6, wardStandoffCenter.z,
                3, 0.1, 0.3, 0.1, 0.0);
        }
    }

    /** Distinct colours for the role markers so flankers and cutoffs read at a glance. */
    private static Vector3f roleColour(PursuitRole role) {
        return switch (role) {
            case CUTOFF -> new Vector3f(1.0f, 0.2f, 0.9f);
            case LEFT_FLANK, RIGHT_FLANK -> new Vector3f(0.15f, 0.9f, 0.95f);
            case TRAILER -> new Vector3f(0.7f, 0.7f, 0.75f);
        };
    }

    /**
     * Gated on the debug-logging flag so pack lifecycle events only reach the server log
     * when it is turned on.
     */
    private void debug(String message, Object... args) {
        if (EvlavelConfig.DEBUG_LOGGING.get()) {
            Evlavel.LOGGER.info("[evlavel] " + message, args);
        }
    }

    /* ------------------------------------------------------------ helpers */
    public Vec3 packCenter() {
        // An empty pack reports its anchor as its centre.
        if (members.isEmpty()) {
            return anchor;
        }
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        for (PackWolf wolf : members) {
            x += wolf.getX();
            y += wolf.getY();
            z += wolf.getZ();
        }
        // The centre is a plain mean of every member's position, including wolves still in the
        // list that are not alive.
        return new Vec3(x / members.size(), y / members.size(), z / members.size());
    }

    /**
     * Horizontal facing vector from the entity's yaw (standard Minecraft convention).
     */
    private static Vec3 facingVector(LivingEntity entity) {
        return facingVector(entity.getYRot());
    }

    /**
     * Horizontal facing vector from a yaw, standard Minecraft convention.
     */
    private static Vec3 facingVector(float yaw) {
        double radians = Math.toRadians(yaw);
        // Yaw 0 faces +Z and yaw 90 faces -X.
        return new Vec3(-Math.sin(radians), 0.0, Math.cos(radians)).normalize();
    }

    /**
     * The target as a {@link ServerPlayer}, or null if it is not a server player.
     */
    @Nullable
    public ServerPlayer getTargetPlayer() {
        return cachedTarget instanceof ServerPlayer player ? player : null;
    }
}
