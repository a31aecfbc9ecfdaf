// Plain stand-in for Minecraft's Blocks: the four blocks the stand-in world has.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block("air", false, false, 0);
    public static final Block STONE = new Block("stone", true, false, 0);
    public static final Block WATER = new Block("water", false, true, 0);
    public static final Block TORCH = new Block("torch", false, false, 14);

    private Blocks() {
    }
}
