// Plain stand-in for Minecraft's Block: a kind of block with its default state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState;

    public Block(String name, boolean solid, boolean water, int lightEmission) {
        this.defaultState = new BlockState(name, solid, water, lightEmission);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }
}
