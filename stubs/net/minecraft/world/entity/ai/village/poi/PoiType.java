// Plain stand-in for Minecraft's PoiType: a kind of point of interest (bed, workstation, bell).
package net.minecraft.world.entity.ai.village.poi;

public record PoiType(String name) {
}
