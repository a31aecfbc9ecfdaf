// Plain stand-in for Minecraft's PathType: the kinds of cell a path may cost extra to cross.
package net.minecraft.world.level.pathfinder;

public enum PathType {
    WATER, WATER_BORDER
}
