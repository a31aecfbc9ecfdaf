// Plain stand-in for Minecraft's FluidState: the fluid in a cell, or none.
package net.minecraft.world.level.material;

import javax.annotation.Nullable;

import net.minecraft.tags.TagKey;

public record FluidState(@Nullable TagKey<Fluid> tag) {
    public static final FluidState EMPTY = new FluidState(null);

    public boolean isEmpty() {
        return tag == null;
    }

    public boolean is(TagKey<Fluid> other) {
        return other.equals(tag);
    }
}
