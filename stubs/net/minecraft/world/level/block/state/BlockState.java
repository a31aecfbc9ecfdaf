// Plain stand-in for Minecraft's BlockState: whether a cell is solid, holds water or gives light.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final String name;
    private final boolean solid;
    private final FluidState fluid;
    private final int lightEmission;

    public BlockState(String name, boolean solid, boolean water, int lightEmission) {
        this.name = name;
        this.solid = solid;
        this.fluid = water ? new FluidState(FluidTags.WATER) : FluidState.EMPTY;
        this.lightEmission = lightEmission;
    }

    public boolean isAir() {
        // Any state that is not solid, wet or lit counts as air here; Minecraft counts only air
        // blocks.
        return !solid && fluid.isEmpty() && lightEmission == 0;
    }

    public boolean blocksMotion() {
        return solid;
    }

    public boolean isFaceSturdy(LevelReader level, BlockPos pos, Direction face) {
        return solid;
    }

    public VoxelShape getCollisionShape(LevelReader level, BlockPos pos) {
        return solid ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    public FluidState getFluidState() {
        return fluid;
    }

    public int getLightEmission() {
        return lightEmission;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
