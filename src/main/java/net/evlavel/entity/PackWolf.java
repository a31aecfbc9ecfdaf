/*
 * Defines a hostile wolf entity whose behaviour comes from a shared pack object when one is
 * attached, and from two vanilla target goals when none is. Each server AI step counts down sound,
 * burst and snap cooldowns, samples movement to detect stalled paths, and rechecks the full-moon
 * stat modifiers every 100 ticks. The same step copies the live pack's state into persisted
 * fields, may teleport a stalled wolf near its target, and updates a client-synced hunting flag.
 * The persisted fields go to and from NBT, so a reloaded wolf still reports a pack id, state, role
 * and target before its pack object is attached. Damage, death and destroying removals are
 * reported to the pack, while taming, feeding, breeding, leashing and distance despawning are
 * switched off.
 */
package net.evlavel.entity;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.animal.WolfVariant;
import net.minecraft.world.entity.animal.WolfVariants;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;
import net.evlavel.Evlavel;
import net.evlavel.config.EvlavelConfig;
import net.evlavel.entity.goal.PackChaseGoal;
import net.evlavel.entity.goal.PackEngageGoal;
import net.evlavel.entity.goal.PackHarassGoal;
import net.evlavel.entity.goal.PackSlotGoal;
import net.evlavel.entity.goal.PackWithdrawGoal;
import net.evlavel.entity.goal.TrackPreyGoal;
import net.evlavel.pack.PackState;
import net.evlavel.pack.PursuitRole;
import net.evlavel.pack.EvlaVel;
import net.evlavel.registry.EvlavelSounds;
import net.evlavel.util.MoonState;
import net.evlavel.util.PackNav;

/**
 * The pack wolf: a hostile wolf that cannot be tamed, fed, bred or leashed.
 * While attached to a {@link EvlaVel} it follows the pack's goals; without
 * one it falls back to attacking nearby players on its own.
 */
public class PackWolf extends Wolf {
	/**
	 * Read by isHunting, and through it by getAmbientSound; written only in customServerAiStep,
	 * and only when the computed value differs from the current one.
	 */
	private static final EntityDataAccessor<Boolean> DATA_HUNTING =
			SynchedEntityData.defineId(PackWolf.class, EntityDataSerializers.BOOLEAN);

	/** Attribute modifier ids. */
	public static final ResourceLocation FULL_MOON_HEALTH_ID = ResourceLocation.fromNamespaceAndPath("evlavel", "full_moon_health");
	/**
	 * Health and damage modifiers use the same amount and are always removed and re-added together
	 * in updateFullMoonModifiers.
	 */
	public static final ResourceLocation FULL_MOON_DAMAGE_ID = ResourceLocation.fromNamespaceAndPath("evlavel", "full_moon_damage");
	/**
	 * A fixed id lets startFlankBurst replace a running burst instead of stacking a second speed
	 * modifier.
	 */
	public static final ResourceLocation FLANK_BURST_ID = ResourceLocation.fromNamespaceAndPath("evlavel", "flank_burst");

	/**
	 * Full-moon modifiers are rechecked on ticks where tickCount is a multiple of this, so every 5
	 * seconds at 20 ticks per second.
	 */
	private static final int FULL_MOON_RECHECK_TICKS = 100;
	private static final int BARK_COOLDOWN_TICKS = 40;
	/**
	 * Base growl delay; tryGrowl adds 0 to 79 random ticks, so growls are 120 to 199 ticks apart.
	 */
	private static final int GROWL_COOLDOWN_TICKS = 120;
	/**
	 * Distance in blocks to the target; stall tracking for the catch-up teleport runs only beyond
	 * it.
	 */
	private static final double CATCH_UP_DISTANCE = 64.0;
	/**
	 * Stall time grows in 20-tick steps, so ten stuck samples in a row trigger one relocation
	 * attempt.
	 */
	private static final int CATCH_UP_STALL_TICKS = 200;

	/** The pack this wolf belongs to; null while unassigned. */
	@Nullable
	private EvlaVel pack;
	/** Persisted copies so state survives chunk unload/reload both ways. */
	@Nullable
	private UUID packId;
	/**
	 * -1 until a pack assigns a slot; afterwards a copy of the pack's slot index for this wolf,
	 * saved as PackSlot.
	 */
	private int persistedSlot = -1;
	private int persistedStartingSize;
	/**
	 * FORM_UP is also the fallback when a saved state name cannot be parsed.
	 */
	private PackState persistedState = PackState.FORM_UP;
	@Nullable
	private UUID persistedTargetUuid;
	/**
	 * Overwritten from the pack only when the pack holds a position, so the last copy survives if
	 * the pack's value is null.
	 */
	@Nullable
	private Vec3 lastKnownTargetPos;
	private boolean spawnedOnFullMoon;

	private int barkCooldown;
	private int growlCooldown;
	/**
	 * Zero means no burst is running; reaching zero by countdown removes the speed modifier.
	 */
	private int flankBurstTicks;

	// Catch-up teleport stall tracking.
	private int progressTimer;
	/**
	 * Stalled time in ticks while the target is beyond catch-up range; reset whenever a catch-up
	 * precondition fails.
	 */
	private int stallTicks;
	@Nullable
	private Vec3 lastProgressPos;

	// Persisted pursuit role and siege flag.
	private PursuitRole persistedRole = PursuitRole.TRAILER;
	/**
	 * Mirrored from the pack each tick and saved, but never read back into behaviour here.
	 */
	private boolean persistedSiege;

	// Generic path-progress bookkeeping (every state, not only direct pursue).
	private int noProgressTicks;
	/**
	 * Remaining ticks of separation suppression, counted down every server tick.
	 */
	private int separationSuppressedFor;
	private int progressSampleTimer;
	@Nullable
	private Vec3 lastAnyProgressPos;
	/**
	 * Set through startFlankSnapCooldown and counted down in tickProgressTracking.
	 */
	private int flankSnapCooldown;

	/**
	 * Resolved once per instance by resolveVariant and then reused for every getVariant call.
	 */
	private @Nullable Holder<WolfVariant> cachedVariant;

	public PackWolf(EntityType<? extends PackWolf> type, Level level) {
		super(type, level);
		// Hostile pack wolves must never despawn naturally.
		setPersistenceRequired();
		// A positive malus makes water and its edges costlier, so the pathfinder prefers dry
		// routes without forbidding wet ones.
		this.setPathfindingMalus(PathType.WATER, 8.0F);
		this.setPathfindingMalus(PathType.WATER_BORDER, 6.0F);
	}

	/** Config-free attribute defaults. */
	public static AttributeSupplier.Builder createAttributes() {
		// Starts from the vanilla wolf attributes and overrides five of them; applyConfiguredStats
		// later replaces these base values with config values.
		return Wolf.createAttributes()
				.add(Attributes.MAX_HEALTH, 16.0)
				.add(Attributes.ATTACK_DAMAGE, 5.0)
				.add(Attributes.MOVEMENT_SPEED, 0.33)
				.add(Attributes.FOLLOW_RANGE, 48.0)
				.add(Attributes.KNOCKBACK_RESISTANCE, 0.1);
	}

	/** Applies the configured base stats; keeps the health ratio unless healing fully. */
	public void applyConfiguredStats(boolean fullHeal) {
		// Example: 8 of 16 health gives a ratio of 0.5; if the config raises max health to 20,
		// health becomes 10. A max of zero falls back to ratio 1.
		float ratio = this.getMaxHealth() > 0.0F ? this.getHealth() / this.getMaxHealth() : 1.0F;
		setBase(Attributes.MAX_HEALTH, EvlavelConfig.MAX_HEALTH.get());
		setBase(Attributes.ATTACK_DAMAGE, EvlavelConfig.ATTACK_DAMAGE.get());
		setBase(Attributes.MOVEMENT_SPEED, EvlavelConfig.MOVEMENT_SPEED.get());
		setBase(Attributes.FOLLOW_RANGE, EvlavelConfig.FOLLOW_RANGE.get());
		setBase(Attributes.KNOCKBACK_RESISTANCE, EvlavelConfig.KNOCKBACK_RESISTANCE.get());
		// The lower clamp of 1 keeps a rescaled wolf from being set to zero health.
		this.setHealth(fullHeal ? this.getMaxHealth() : Mth.clamp(this.getMaxHealth() * ratio, 1.0F, this.getMaxHealth()));
	}

	/**
	 * Missing attributes are skipped without error, so a wolf lacking one keeps its other values.
	 */
	private void setBase(Holder<Attribute> attribute, double value) {
		AttributeInstance instance = this.getAttribute(attribute);
		if (instance != null) {
			instance.setBaseValue(value);
		}
	}

	/** Pack wolves get no taming side effects. */
	@Override
	protected void applyTamingSideEffects() {
	}

	/**
	 * Maintains the full-moon multiplier modifiers (health scaled up
	 * preserving the health ratio, attack damage). Cheap no-op while the
	 * modifiers already match the current moon state.
	 */
	public void updateFullMoonModifiers() {
		AttributeInstance health = this.getAttribute(Attributes.MAX_HEALTH);
		AttributeInstance attack = this.getAttribute(Attributes.ATTACK_DAMAGE);
		if (health == null || attack == null) {
			return;
		}
		boolean active = MoonState.isFullMoon(this.level());
		// ADD_MULTIPLIED_BASE adds base times amount, so a configured multiplier of 1.5 becomes an
		// amount of 0.5, giving 150% of base.
		double multiplier = EvlavelConfig.FULL_MOON_STAT_MULTIPLIER.get() - 1.0;
		AttributeModifier current = health.getModifier(FULL_MOON_HEALTH_ID);
		boolean currentlyOn = current != null;
		// Returns early when the modifier state already matches the moon and, if active, its
		// amount equals the config within 1e-6; a config change during a full moon therefore
		// reapplies both modifiers.
		if (currentlyOn == active && (!active || Math.abs(current.amount() - multiplier) < 1.0E-6)) {
			return;
		}
		// The ratio is taken before the modifiers change so health can be rescaled against the new
		// maximum.
		float ratio = this.getMaxHealth() > 0.0F ? this.getHealth() / this.getMaxHealth() : 1.0F;
		health.removeModifier(FULL_MOON_HEALTH_ID);
		attack.removeModifier(FULL_MOON_DAMAGE_ID);
		if (active) {
			health.addTransientModifier(new AttributeModifier(FULL_MOON_HEALTH_ID, multiplier, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
			attack.addTransientModifier(new AttributeModifier(FULL_MOON_DAMAGE_ID, multiplier, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
		}
		// Example: 10 of 20 health with multiplier 1.5 becomes 15 of 30; when the moon ends the
		// same path takes it back to 10 of 20.
		this.setHealth(Mth.clamp(this.getMaxHealth() * ratio, 1.0F, this.getMaxHealth()));
	}

	/** True while this wolf carries the full-moon health buff. */
	public boolean isFullMoonBuffed() {
		AttributeInstance health = this.getAttribute(Attributes.MAX_HEALTH);
		return health != null && health.getModifier(FULL_MOON_HEALTH_ID) != null;
	}

	/** Short movement-speed burst (gap-closer, flank) for the given ticks. */
	public void startFlankBurst(int ticks) {
		AttributeInstance movement = this.getAttribute(Attributes.MOVEMENT_SPEED);
		if (movement == null) {
			return;
		}
		movement.removeModifier(FLANK_BURST_ID);
		// Adds 35% of base movement speed on top of other modifiers.
		movement.addTransientModifier(new AttributeModifier(FLANK_BURST_ID, 0.35, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
		this.flankBurstTicks = ticks;
	}

	private void tickFlankBurst() {
		// Decrements once per tick and acts only on the tick the counter hits zero; a 30-tick
		// burst loses its modifier on the 30th call.
		if (this.flankBurstTicks <= 0 || --this.flankBurstTicks != 0) {
			return;
		}
		AttributeInstance movement = this.getAttribute(Attributes.MOVEMENT_SPEED);
		if (movement != null) {
			movement.removeModifier(FLANK_BURST_ID);
		}
	}

	@Override
	protected void registerGoals() {
		// Lower numbers have higher priority, so the pack goals at 0 to 5 outrank vanilla melee,
		// strolling and looking when they can run.
		this.goalSelector.addGoal(0, new FloatGoal(this));
		this.goalSelector.addGoal(0, new PackWithdrawGoal(this, 1.2));
		this.goalSelector.addGoal(1, new PackEngageGoal(this, 1.15));
		this.goalSelector.addGoal(2, new PackSlotGoal(this, 1.0));
		this.goalSelector.addGoal(3, new PackChaseGoal(this, 1.1));
		this.goalSelector.addGoal(4, new PackHarassGoal(this, 1.1));
		this.goalSelector.addGoal(5, new TrackPreyGoal(this, 1.05));
		this.goalSelector.addGoal(6, new MeleeAttackGoal(this, 1.0, true));
		this.goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 0.8));
		this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 12.0F));
		this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));

		// Do not retaliate against our own pack.
		this.targetSelector.addGoal(1, new HurtByTargetGoal(this) {
			@Override
			public boolean canUse() {
				LivingEntity attacker = PackWolf.this.getLastHurtByMob();
				if (attacker != null && PackWolf.this.isSamePack(attacker)) {
					return false;
				}
				// Members of an existing pack never self-aggro; the pack picks targets.
				return PackWolf.this.pack == null && super.canUse();
			}
		});
		// Self-sufficient fallback so a wandering wolf is still hostile outside a pack.
		this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<Player>(this, Player.class, 10, true, false,
				living -> living instanceof Player player && !player.isCreative() && !player.isSpectator()) {
			@Override
			public boolean canUse() {
				// Active only while no pack is attached.
				return PackWolf.this.pack == null && super.canUse();
			}
		});
	}

	/**
	 * False whenever no pack is attached, including for this wolf itself.
	 */
	public boolean isSamePack(Entity other) {
		return this.pack != null && this.pack.contains(other);
	}

	@Nullable
	public EvlaVel getPack() {
		return this.pack;
	}

	/**
	 * The persisted id is cleared together with the pack, so a detached wolf saves no PackId.
	 */
	public void setPack(@Nullable EvlaVel pack) {
		this.pack = pack;
		this.packId = pack == null ? null : pack.getId();
	}

	@Nullable
	public UUID getPackId() {
		return this.packId;
	}

	/** Authoritative state: the live pack's while loaded, else the persisted copy. */
	public PackState getPackState() {
		return this.pack != null ? this.pack.getState() : this.persistedState;
	}

	public int getPersistedStartingSize() {
		return this.persistedStartingSize;
	}

	public PackState getPersistedState() {
		return this.persistedState;
	}

	@Nullable
	public UUID getPersistedTargetUuid() {
		return this.persistedTargetUuid;
	}

	@Nullable
	public Vec3 getLastKnownTargetPos() {
		return this.lastKnownTargetPos;
	}

	public void setLastKnownTargetPos(@Nullable Vec3 pos) {
		this.lastKnownTargetPos = pos;
	}

	public boolean wasSpawnedOnFullMoon() {
		return this.spawnedOnFullMoon;
	}

	public void setSpawnedOnFullMoon(boolean value) {
		this.spawnedOnFullMoon = value;
	}

	/** Client-synced flag: the wolf has a pack and a target outside REGROUP. */
	public boolean isHunting() {
		return this.entityData.get(DATA_HUNTING);
	}

	/** This wolf's current slot duty (live pack's while loaded, persisted otherwise). */
	public PursuitRole getPursuitRole() {
		// Falls back to the saved role while no pack object is attached.
		return this.pack != null ? this.pack.getRole(this) : this.persistedRole;
	}

	/** True while this wolf has failed to make path progress for a few seconds. */
	public boolean isPathStalled() {
		// 60 ticks means three consecutive stuck samples of 20 ticks.
		return this.noProgressTicks >= 60;
	}

	/** True while individual path separation is suppressed. */
	public boolean isSeparationSuppressed() {
		return this.separationSuppressedFor > 0;
	}

	public int getFlankSnapCooldown() {
		return this.flankSnapCooldown;
	}

	public void startFlankSnapCooldown(int ticks) {
		this.flankSnapCooldown = ticks;
	}

	/** Samples real movement in every pack state (not just direct pursuit). */
	private void tickProgressTracking() {
		// The two cooldowns fall every tick, but movement is sampled only once per 20 ticks.
		if (this.flankSnapCooldown > 0) {
			this.flankSnapCooldown--;
		}
		if (this.separationSuppressedFor > 0) {
			this.separationSuppressedFor--;
		}
		if (++this.progressSampleTimer < 20) {
			return;
		}
		this.progressSampleTimer = 0;
		// A sample counts as stuck only if the wolf moved under 1 block (squared distance below 1)
		// while navigation still has a path; an idle wolf resets the count.
		if (this.lastAnyProgressPos != null && this.position().distanceToSqr(this.lastAnyProgressPos) < 1.0
				&& !this.getNavigation().isDone()) {
			this.noProgressTicks += 20;
			// Example: two stuck samples give 40 and start 60 ticks of suppression; a third gives
			// 60 and isPathStalled turns true. Suppression is not restarted while still running.
			if (this.noProgressTicks >= 40 && this.separationSuppressedFor <= 0) {
				this.separationSuppressedFor = 60;
			}
		} else {
			this.noProgressTicks = 0;
		}
		this.lastAnyProgressPos = this.position();
	}

	/** Rate-limited aggression bark, also gated by {@link EvlaVel#tryBark()}. */
	public void tryBark() {
		// The pack's tryBark is called only after this wolf's cooldown and pack checks pass,
		// because the condition short-circuits.
		if (this.barkCooldown > 0 || this.pack == null || !this.pack.tryBark()) {
			return;
		}
		this.barkCooldown = BARK_COOLDOWN_TICKS;
		// Pitch varies between 0.9 and 1.2 so overlapping barks sound different.
		this.playPackSound(EvlavelSounds.PACK_BARK.get(), 1.4F, 0.9F + this.random.nextFloat() * 0.3F);
	}

	/** Idle/threat growl, individually rate-limited. */
	public void tryGrowl() {
		if (this.growlCooldown > 0) {
			return;
		}
		this.growlCooldown = GROWL_COOLDOWN_TICKS + this.random.nextInt(80);
		this.playPackSound(EvlavelSounds.PACK_GROWL.get(), 0.9F, 0.7F + this.random.nextFloat() * 0.2F);
	}

	private void playPackSound(SoundEvent sound, float volume, float pitch) {
		// A null player in Level.playSound sends the sound to every nearby player, this wolf's
		// position being the source.
		this.level().playSound(null, this.getX(), this.getY(), this.getZ(), sound, SoundSource.HOSTILE, volume, pitch);
	}

	@Override
	protected SoundEvent getAmbientSound() {
		// Outside the hunting state the normal wolf ambient sound is kept.
		return this.isHunting() ? EvlavelSounds.PACK_GROWL.get() : super.getAmbientSound();
	}

	@Override
	public boolean doHurtTarget(Entity target) {
		// A snarl plays on any successful hit, but the pack is told only when the victim is its
		// current target and the level is server-side.
		boolean hit = super.doHurtTarget(target);
		if (hit) {
			this.playPackSound(EvlavelSounds.PACK_SNARL.get(), 1.2F, 0.85F + this.random.nextFloat() * 0.2F);
			if (this.pack != null && target == this.pack.getTarget() && this.level() instanceof ServerLevel server) {
				this.pack.notifyEffectiveHit(server);
			}
		}
		return hit;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DATA_HUNTING, false);
	}

	/** Forces the ashen variant and applies the configured stats and full-moon buff. */
	@Override
	@Nullable
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
			MobSpawnType spawnType, @Nullable SpawnGroupData groupData) {
		// Order matters: super runs first, then the variant is forced, then full health is set
		// from config, and the moon modifiers go on top of the new base values.
		SpawnGroupData result = super.finalizeSpawn(level, difficulty, spawnType, groupData);
		this.setVariant(this.resolveVariant());
		this.applyConfiguredStats(true);
		this.updateFullMoonModifiers();
		return result;
	}

	private Holder<WolfVariant> resolveVariant() {
		if (this.cachedVariant != null) {
			return this.cachedVariant;
		}
		// Tries the ashen variant, then the default one, then any registered variant.
		Registry<WolfVariant> registry = this.registryAccess().registryOrThrow(Registries.WOLF_VARIANT);
		Optional<Holder.Reference<WolfVariant>> variant = registry.getHolder(WolfVariants.ASHEN)
				.or(() -> registry.getHolder(WolfVariants.DEFAULT))
				.or(registry::getAny);
		// super.getVariant() reads the wolf's synced variant and is used only when the registry
		// yields no holder.
		this.cachedVariant = variant.isPresent() ? variant.get() : super.getVariant();
		return this.cachedVariant;
	}

	@Override
	public Holder<WolfVariant> getVariant() {
		return this.resolveVariant();
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		if (this.packId != null) {
			tag.putUUID("PackId", this.packId);
		}
		// Slot, size, state, role and flags are always written; the ids and target position only
		// when present.
		tag.putInt("PackSlot", this.persistedSlot);
		tag.putInt("PackStartingSize", this.persistedStartingSize);
		tag.putString("PackState", this.persistedState.getSerializedName());
		tag.putString("PackRole", this.persistedRole.getSerializedName());
		tag.putBoolean("PackSiege", this.persistedSiege);
		tag.putBoolean("PackFullMoonSpawn", this.spawnedOnFullMoon);
		if (this.persistedTargetUuid != null) {
			tag.putUUID("PackTarget", this.persistedTargetUuid);
		}
		if (this.lastKnownTargetPos != null) {
			// The position is stored as three doubles, read back only if LastTargetX exists.
			tag.putDouble("LastTargetX", this.lastKnownTargetPos.x);
			tag.putDouble("LastTargetY", this.lastKnownTargetPos.y);
			tag.putDouble("LastTargetZ", this.lastKnownTargetPos.z);
		}
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		// A missing id leaves packId null, so the wolf loads as unassigned.
		this.packId = tag.hasUUID("PackId") ? tag.getUUID("PackId") : null;
		this.persistedSlot = tag.getInt("PackSlot");
		this.persistedStartingSize = tag.getInt("PackStartingSize");
		PackState restored = PackState.byName(tag.getString("PackState"));
		// A missing or unknown state name restores as FORM_UP.
		this.persistedState = restored == null ? PackState.FORM_UP : restored;
		// A saved WITHDRAW without the pack object restores as REGROUP.
		if (this.persistedState == PackState.WITHDRAW) {
			this.persistedState = PackState.REGROUP;
		}
		PursuitRole role = PursuitRole.byName(tag.getString("PackRole"));
		// A missing or unknown role name restores as TRAILER.
		this.persistedRole = role == null ? PursuitRole.TRAILER : role;
		this.persistedSiege = tag.getBoolean("PackSiege");
		this.spawnedOnFullMoon = tag.getBoolean("PackFullMoonSpawn");
		this.persistedTargetUuid = tag.hasUUID("PackTarget") ? tag.getUUID("PackTarget") : null;
		// Only X is checked, relying on the save path writing all three coordinates together.
		if (tag.contains("LastTargetX")) {
			this.lastKnownTargetPos = new Vec3(tag.getDouble("LastTargetX"), tag.getDouble("LastTargetY"), tag.getDouble("LastTargetZ"));
		}
		// Runs after super's read so the saved health is rescaled against the configured max with
		// its ratio kept, not fully healed.
		this.applyConfiguredStats(false);
	}

	@Override
	protected void customServerAiStep() {
		// Cooldowns, burst and progress counters tick before the pack-dependent steps below.
		super.customServerAiStep();
		if (this.barkCooldown > 0) {
			this.barkCooldown--;
		}
		if (this.growlCooldown > 0) {
			this.growlCooldown--;
		}
		this.tickFlankBurst();
		this.tickProgressTracking();
		if (this.tickCount % FULL_MOON_RECHECK_TICKS == 0) {
			this.updateFullMoonModifiers();
		}
		// Mirroring before tickCatchUp means saved copies reflect this tick's pack state even if
		// the wolf is teleported.
		this.mirrorPackState();
		this.tickCatchUp();
		// Hunting needs a pack, a current target and a pack state other than REGROUP.
		boolean hunting = this.pack != null && this.getTarget() != null && this.pack.getState() != PackState.REGROUP;
		if (hunting != this.isHunting()) {
			this.entityData.set(DATA_HUNTING, hunting);
		}
	}

	/** Keeps persisted copies in sync with the live pack object. */
	private void mirrorPackState() {
		if (this.pack == null) {
			return;
		}
		// Every persisted field is refreshed each tick, so a save at any moment matches the live
		// pack.
		this.packId = this.pack.getId();
		this.persistedSlot = this.pack.getSlotIndex(this);
		this.persistedStartingSize = this.pack.getStartingSize();
		this.persistedState = this.pack.getState();
		this.persistedRole = this.pack.getRole(this);
		this.persistedSiege = this.pack.isSiege();
		this.persistedTargetUuid = this.pack.getTargetUuid();
		this.spawnedOnFullMoon = this.pack.wasSpawnedOnFullMoon();
		if (this.pack.getLastKnownTargetPos() != null) {
			this.lastKnownTargetPos = this.pack.getLastKnownTargetPos();
		}
	}

	/** Relocates a wolf that stalls while its target is past the catch-up distance. */
	private void tickCatchUp() {
		// Disabled config or a client-side level resets the stall count instead of pausing it.
		if (!EvlavelConfig.CATCH_UP_TELEPORT_ENABLED.get() || !(this.level() instanceof ServerLevel server)) {
			this.stallTicks = 0;
			return;
		}
		// No catch-up without a pack, while engaging, withdrawing or in a siege.
		if (this.pack == null || this.pack.getState() == PackState.ENGAGE
				|| this.pack.getState() == PackState.WITHDRAW || this.pack.isSiege()) {
			this.stallTicks = 0;
			return;
		}
		LivingEntity target = this.getTarget();
		if (target == null) {
			this.stallTicks = 0;
			return;
		}
		// Within range the count resets and the position is recorded, so measuring starts fresh
		// once the target pulls away.
		if (this.distanceTo(target) <= CATCH_UP_DISTANCE) {
			this.stallTicks = 0;
			this.lastProgressPos = this.position();
			return;
		}
		// Once per 20 ticks, movement under 2 blocks (squared distance below 4) adds 20 stall
		// ticks; more movement resets the count.
		if (++this.progressTimer >= 20) {
			this.progressTimer = 0;
			if (this.lastProgressPos != null && this.position().distanceToSqr(this.lastProgressPos) < 4.0) {
				this.stallTicks += 20;
			} else {
				this.stallTicks = 0;
			}
			this.lastProgressPos = this.position();
		}
		// Example: ten stuck samples, 200 ticks, trigger one attempt; the count resets whether or
		// not a spot is found, so a failed attempt waits another 200 ticks.
		if (this.stallTicks >= CATCH_UP_STALL_TICKS) {
			this.stallTicks = 0;
			this.attemptCatchUp(server, target);
		}
	}

	/**
	 * Relocates this wolf to a ground spot 24-40 blocks from the target that
	 * the target cannot see, with a navigation reset.
	 */
	private void attemptCatchUp(ServerLevel level, LivingEntity target) {
		// Up to 16 random spots are tried; the first valid one is used.
		for (int i = 0; i < 16; i++) {
			double angle = level.random.nextDouble() * Mth.TWO_PI;
			// Radius is 24 plus 0 to 16, so spots lie 24 to 40 blocks from the target
			// horizontally.
			double radius = 24.0 + level.random.nextDouble() * 16.0;
			int x = Mth.floor(target.getX() + Math.cos(angle) * radius);
			int z = Mth.floor(target.getZ() + Math.sin(angle) * radius);
			// Searches around the target's block height; a null result skips this try.
			BlockPos spot = PackNav.snapToGround(level, x, z, Mth.floor(target.getY()), 12, true);
			// Spots the target can see are rejected so the relocation happens out of its view.
			if (spot == null || PackNav.canSee(level, target, spot)) {
				continue;
			}
			// Adding 0.5 places the wolf at the centre of the chosen block.
			this.teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
			// Stopping navigation drops the old path that would lead back from the previous
			// position.
			this.getNavigation().stop();
			// The new position becomes the progress baseline so the next stall is measured from
			// here.
			this.lastProgressPos = this.position();
			if (EvlavelConfig.DEBUG_LOGGING.get()) {
				Evlavel.LOGGER.info("[evlavel] catch-up relocation of {} to {} {} {}", this.getId(), spot.getX(), spot.getY(), spot.getZ());
			}
			return;
		}
		if (EvlavelConfig.DEBUG_LOGGING.get()) {
			Evlavel.LOGGER.info("[evlavel] catch-up relocation of {} found no unseen spot near the target", this.getId());
		}
	}

	/** Pack members cannot hurt or kill each other. */
	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Returning before super.hurt means a packmate's hit has no effect at all.
		if (source.getEntity() != null && this.isSamePack(source.getEntity())) {
			return false;
		}
		boolean hurt = super.hurt(source, amount);
		// The pack is told only when damage actually landed and came from its current target.
		if (hurt && this.pack != null && source.getEntity() != null && source.getEntity() == this.pack.getTarget()) {
			this.pack.notifyTargetAttackedMember();
		}
		return hurt;
	}

	/** Notifies the pack of the death while the member is still loaded. */
	@Override
	public void die(DamageSource source) {
		// The pack is told before super.die runs, while this wolf is still a member.
		if (this.pack != null && this.level() instanceof ServerLevel server) {
			this.pack.onMemberDied(this, server);
		}
		super.die(source);
	}

	@Override
	public void remove(Entity.RemovalReason reason) {
		// Only removals that destroy the entity leave the pack; unloads keep membership.
		if (this.pack != null && reason.shouldDestroy()) {
			// Unloads skip this, so a wolf reloaded later can rejoin by its saved PackId.
			this.pack.removeMember(this);
		}
		super.remove(reason);
	}

	/** Pack wolves ignore player interaction. */
	@Override
	public InteractionResult mobInteract(Player player, InteractionHand hand) {
		return InteractionResult.PASS;
	}

	/** Pack wolves never accept food. */
	@Override
	public boolean isFood(ItemStack stack) {
		return false;
	}

	/** Pack wolves never breed. */
	@Override
	public boolean canMate(Animal other) {
		return false;
	}

	@Override
	@Nullable
	public Wolf getBreedOffspring(ServerLevel level, AgeableMob parent) {
		return null;
	}

	/** Pack wolves cannot be leashed. */
	@Override
	public boolean canBeLeashed() {
		return false;
	}

	/** Pack wolves never despawn because a player wandered off. */
	@Override
	public boolean removeWhenFarAway(double distanceSquared) {
		return false;
	}

	/** Whether this wolf is removed in peaceful difficulty. */
	protected boolean shouldDespawnInPeaceful() {
		// Subclasses can override this to keep their wolves in peaceful difficulty.
		return true;
	}

	/**
	 * Pack wolves despawn in peaceful like any monster, but must never age
	 * out otherwise: bypass vanilla's distance despawn bookkeeping.
	 */
	@Override
	public void checkDespawn() {
		// The vanilla despawn check is replaced entirely: in peaceful the wolf is discarded,
		// otherwise only the idle timer is zeroed.
		if (this.level().getDifficulty() == Difficulty.PEACEFUL && this.shouldDespawnInPeaceful()) {
			this.discard();
		} else {
			this.noActionTime = 0;
		}
	}
}
