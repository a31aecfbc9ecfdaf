// Plain stand-in for Minecraft's Mob: goals and target goals, straight-line navigation, a target, melee hits and the ambient sound.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.PathType;

public abstract class Mob extends LivingEntity {
    private static final double DESPAWN_DISTANCE = 128.0;

    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    private final PathNavigation navigation;
    private final LookControl lookControl;
    private final Map<PathType, Float> pathfindingMalus = new EnumMap<>(PathType.class);
    @Nullable
    private LivingEntity target;
    private boolean persistenceRequired;
    private int ambientSoundTime;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
        this.lookControl = new LookControl(this);
        registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_DAMAGE);
    }

    protected void registerGoals() {
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    @Nullable
    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(@Nullable LivingEntity target) {
        this.target = target;
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    public void setPathfindingMalus(PathType type, float malus) {
        pathfindingMalus.put(type, malus);
    }

    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
            @Nullable SpawnGroupData groupData) {
        // Returns the group data untouched, where Minecraft's mob also rolls a random follow-range
        // bonus and left-handedness here.
        return groupData;
    }

    /** Hits for the attack damage attribute. */
    public boolean doHurtTarget(Entity target) {
        // Deals only the attack damage, where Minecraft's mob also applies knockback and weapon
        // enchantment effects.
        return target.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    /** In reach: the boxes overlap in height and are at most one block apart across. */
    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        double dx = target.getX() - getX();
        double dz = target.getZ() - getZ();
        double reach = (getBbWidth() + target.getBbWidth()) / 2.0 + 1.0;
        return dx * dx + dz * dz <= reach * reach && getBoundingBox().maxY > target.getY() && target.getBoundingBox().maxY > getY();
    }

    @Nullable
    protected SoundEvent getAmbientSound() {
        return null;
    }

    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean canBeLeashed() {
        return true;
    }

    public boolean removeWhenFarAway(double distanceSquared) {
        return true;
    }

    /** A mob that need not persist is removed once no player is within 128 blocks. */
    public void checkDespawn() {
        if (persistenceRequired || !(level() instanceof ServerLevel server)) {
            return;
        }
        Player nearest = server.getNearestPlayer(this, -1.0);
        if (nearest == null) {
            return;
        }
        double distance = distanceToSqr(nearest);
        // Only the 128-block rule runs here, where Minecraft also removes idle mobs at random
        // beyond 32 blocks, and monsters on Peaceful.
        if (distance > DESPAWN_DISTANCE * DESPAWN_DISTANCE && removeWhenFarAway(distance)) {
            discard();
        }
    }

    @Override
    protected void aiStep() {
        super.aiStep();
        if (random.nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -80;
            SoundEvent sound = getAmbientSound();
            if (sound != null) {
                // Plays at a fixed pitch from the neutral source, where Minecraft's mob varies the
                // pitch and uses its own sound source.
                level().playSound(null, getX(), getY(), getZ(), sound, SoundSource.NEUTRAL, 1.0F, 1.0F);
            }
        }
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        customServerAiStep();
        lookControl.tick();
    }

    protected void customServerAiStep() {
    }
}
