// Plain stand-in for Minecraft's Biome: a biome is only its registry id and tags here.
package net.minecraft.world.level.biome;

public class Biome {
}
