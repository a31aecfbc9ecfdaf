// Plain stand-in for Minecraft's FloatGoal: a mob under water rises toward the surface.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        return mob.isInWater();
    }

    @Override
    public void tick() {
        // Shifts the mob up directly, where Minecraft's goal jumps, and does so in lava too.
        if (mob.level().getFluidState(BlockPos.containing(mob.getEyePosition())).is(FluidTags.WATER)) {
            mob.setPos(mob.getX(), mob.getY() + 0.1, mob.getZ());
        }
    }
}
