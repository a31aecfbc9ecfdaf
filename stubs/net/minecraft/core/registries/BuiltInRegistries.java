// Plain stand-in for Minecraft's built-in registries: one registry per key, with the vanilla entries the stand-in world uses.
package net.minecraft.core.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.WolfVariant;
import net.minecraft.world.level.biome.Biome;

/**
 * Makes a registry for any key on first request, holding just a few vanilla entries, whereas
 * Minecraft keeps biomes and wolf variants in data-driven registries instead.
 */
public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> REGISTRIES = new ConcurrentHashMap<>();

    public static final Registry<EntityType<?>> ENTITY_TYPE = get(Registries.ENTITY_TYPE);

    static {
        ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace("player"), EntityType.PLAYER);
        ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace("villager"), EntityType.VILLAGER);
        ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace("iron_golem"), EntityType.IRON_GOLEM);
        get(Registries.BIOME).register(ResourceLocation.withDefaultNamespace("forest"), new Biome())
                .tag(TagKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("is_forest")));
        Registry<WolfVariant> variants = get(Registries.WOLF_VARIANT);
        variants.register(ResourceLocation.withDefaultNamespace("pale"), new WolfVariant());
        variants.register(ResourceLocation.withDefaultNamespace("ashen"), new WolfVariant());
    }

    private BuiltInRegistries() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Registry<T> get(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) REGISTRIES.computeIfAbsent(key, k -> new Registry<>(key));
    }
}
