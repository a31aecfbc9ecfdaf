// Plain stand-in for Minecraft's LookControl: turns the mob's head toward the point it was last told to look at.
package net.minecraft.world.entity.ai.control;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    private final Mob mob;
    @Nullable
    private Vec3 wanted;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    /**
     * The rotation limits are ignored: the head turns at once.
     */
    public void setLookAt(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ());
    }

    public void setLookAt(double x, double y, double z) {
        wanted = new Vec3(x, y, z);
    }

    public void tick() {
        if (wanted != null) {
            mob.setYHeadRot((float) Math.toDegrees(Math.atan2(-(wanted.x - mob.getX()), wanted.z - mob.getZ())));
            wanted = null;
        }
    }
}
