// Plain stand-in for Minecraft's NearestAttackableTargetGoal: now and then, target the nearest matching entity in follow range.
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    private final Class<T> targetType;
    private final int randomInterval;
    private final Predicate<LivingEntity> selector;
    @Nullable
    private LivingEntity found;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach,
            Predicate<LivingEntity> selector) {
        // mustReach is ignored, where Minecraft's goal skips targets it cannot path to.
        super(mob, mustSee);
        this.targetType = targetType;
        this.randomInterval = randomInterval;
        this.selector = selector;
    }

    @Override
    public boolean canUse() {
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0 || !(mob.level() instanceof ServerLevel level)) {
            return false;
        }
        // Grows the search box by follow range vertically too, where Minecraft's grows it by only
        // 4 blocks there.
        found = level.getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(followDistance())).stream()
                .filter(candidate -> canAttack(candidate) && selector.test(candidate)
                        && mob.distanceToSqr(candidate) <= followDistance() * followDistance()
                        && (!mustSee || mob.hasLineOfSight(candidate)))
                .min(Comparator.comparingDouble(mob::distanceToSqr))
                .orElse(null);
        return found != null;
    }

    @Override
    public void start() {
        mob.setTarget(found);
    }
}
