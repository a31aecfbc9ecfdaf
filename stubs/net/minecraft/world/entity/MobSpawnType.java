// Plain stand-in for Minecraft's MobSpawnType: why a mob was spawned.
package net.minecraft.world.entity;

public enum MobSpawnType {
    /**
     * Minecraft has more spawn reasons than these.
     */
    NATURAL, EVENT, SPAWN_EGG
}
