// Plain stand-in for Minecraft's WolfVariants: keys of the registered coats.
package net.minecraft.world.entity.animal;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class WolfVariants {
    public static final ResourceKey<WolfVariant> PALE = ResourceKey.create(Registries.WOLF_VARIANT, ResourceLocation.withDefaultNamespace("pale"));
    public static final ResourceKey<WolfVariant> ASHEN = ResourceKey.create(Registries.WOLF_VARIANT, ResourceLocation.withDefaultNamespace("ashen"));
    public static final ResourceKey<WolfVariant> DEFAULT = PALE;

    private WolfVariants() {
    }
}
