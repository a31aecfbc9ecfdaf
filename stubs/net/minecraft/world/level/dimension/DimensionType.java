// Plain stand-in for Minecraft's DimensionType: the overworld's eight-day moon cycle.
package net.minecraft.world.level.dimension;

public class DimensionType {
    public int moonPhase(long dayTime) {
        return (int) Math.floorMod(Math.floorDiv(dayTime, 24000L), 8L);
    }
}
