// Plain stand-in for Minecraft's RegistryAccess: looks registries up by key.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public final class RegistryAccess {
    public static final RegistryAccess BUILT_IN = new RegistryAccess();

    private RegistryAccess() {
    }

    public <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<T>> key) {
        // An unknown key gets a new empty registry here, where the real method throws.
        return BuiltInRegistries.get(key);
    }
}
