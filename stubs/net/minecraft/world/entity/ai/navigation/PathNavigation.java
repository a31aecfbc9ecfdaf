// Plain stand-in for Minecraft's PathNavigation: walks straight at the point, climbs at most one block, and halts at a wall (the path then stalls).
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private static final double ARRIVED = 0.5;

    private final Mob mob;
    @Nullable
    private Path path;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /** A straight path to the block's bottom centre; it can reach when that cell can be stood on. */
    @Nullable
    public Path createPath(BlockPos pos, int accuracy) {
        return new Path(Vec3.atBottomCenterOf(pos), standable(mob.level(), pos));
    }

    public boolean moveTo(double x, double y, double z, double speedModifier) {
        this.path = new Path(new Vec3(x, y, z), standable(mob.level(), BlockPos.containing(x, y, z)));
        this.speedModifier = speedModifier;
        // Always true, even for a spot that cannot be stood on; Minecraft returns false when no
        // path is found.
        return true;
    }

    public boolean moveTo(Entity entity, double speedModifier) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speedModifier);
    }

    public boolean isDone() {
        return path == null;
    }

    public void stop() {
        path = null;
    }

    /** One step of at most speed times the movement speed attribute toward the path's end. */
    public void tick() {
        if (path == null) {
            return;
        }
        Vec3 from = mob.position();
        double dx = path.target().x - from.x;
        double dz = path.target().z - from.z;
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < ARRIVED) {
            path = null;
            return;
        }
        double step = Math.min(distance, speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        double x = from.x + dx / distance * step;
        double z = from.z + dz / distance * step;
        int feet = Mth.floor(from.y + 1.0E-3);
        double y = from.y;
        BlockPos next = BlockPos.containing(x, feet, z);
        mob.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        if (solid(mob.level(), next)) {
            if (solid(mob.level(), next.above())) {
                return;
            }
            y = feet + 1;
        }
        mob.setPos(x, y, z);
    }

    private static boolean solid(Level level, BlockPos pos) {
        return level.getBlockState(pos).blocksMotion();
    }

    private static boolean standable(Level level, BlockPos pos) {
        return solid(level, pos.below()) && !solid(level, pos) && !solid(level, pos.above());
    }
}
