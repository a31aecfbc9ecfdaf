// Plain stand-in for Minecraft's WaterAvoidingRandomStrollGoal: an idle mob on land now and then turns to face a new way.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;

public class WaterAvoidingRandomStrollGoal extends Goal {
    private final Mob mob;

    /**
     * Ignores speedModifier; turns but never walks.
     */
    public WaterAvoidingRandomStrollGoal(Mob mob, double speedModifier) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        return mob.getTarget() == null && !mob.isInWater() && mob.getRandom().nextInt(120) == 0;
    }

    @Override
    public boolean canContinueToUse() {
        return false;
    }

    @Override
    public void start() {
        mob.setYRot(mob.getRandom().nextFloat() * 360.0F);
    }
}
