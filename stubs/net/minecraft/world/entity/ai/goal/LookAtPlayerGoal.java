// Plain stand-in for Minecraft's LookAtPlayerGoal: now and then the mob turns its head to the nearest entity of a kind.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    private final Mob mob;
    private final Class<? extends LivingEntity> lookAtType;
    private final float lookDistance;
    @Nullable
    private LivingEntity lookAt;
    private int lookTime;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this.mob = mob;
        this.lookAtType = lookAtType;
        this.lookDistance = lookDistance;
        setFlags(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (mob.getRandom().nextFloat() >= 0.02F || !(mob.level() instanceof ServerLevel level)) {
            return false;
        }
        List<? extends LivingEntity> near = level.getEntitiesOfClass(lookAtType, mob.getBoundingBox().inflate(lookDistance));
        // Takes the first entity the level lists and ignores the mob's current target, where
        // Minecraft's goal looks at that target first, or else at the nearest entity.
        lookAt = near.stream().filter(entity -> entity != mob).findFirst().orElse(null);
        return lookAt != null;
    }

    @Override
    public boolean canContinueToUse() {
        return lookAt != null && lookAt.isAlive() && lookTime > 0 && mob.distanceTo(lookAt) <= lookDistance;
    }

    @Override
    public void start() {
        lookTime = 40 + mob.getRandom().nextInt(40);
    }

    @Override
    public void tick() {
        lookTime--;
        if (lookAt != null) {
            mob.getLookControl().setLookAt(lookAt, 10.0F, 10.0F);
        }
    }
}
