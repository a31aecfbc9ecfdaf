// Plain stand-in for Minecraft's Path: a straight walk to a point, and whether its end cell can be stood on.
package net.minecraft.world.level.pathfinder;

import net.minecraft.world.phys.Vec3;

public record Path(Vec3 target, boolean canReach) {
}
