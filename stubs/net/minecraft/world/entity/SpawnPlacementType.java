// Plain stand-in for Minecraft's SpawnPlacementType: where a mob may be placed.
package net.minecraft.world.entity;

public interface SpawnPlacementType {
}
