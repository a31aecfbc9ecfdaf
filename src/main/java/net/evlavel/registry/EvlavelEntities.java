/*
 * Declares the mod's entity-type register in the "evlavel" namespace and the pack wolf type, whose
 * builder runs only when the registry fires. The register(IEventBus) method hooks the register
 * onto the mod event bus, and PACK_WOLF.get() is usable only after that registration event has
 * completed.
 */
package net.evlavel.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.evlavel.entity.PackWolf;

/** Entity-type registrations. */
public final class EvlavelEntities {

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "evlavel");

    /**
     * The pack wolf: 0.6 x 0.85, eye height 0.68, with a single passenger attachment point.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PackWolf>> PACK_WOLF =
            ENTITY_TYPES.register(
                    "pack_wolf",
                    () -> EntityType.Builder.of(PackWolf::new, MobCategory.CREATURE)
                            .sized(0.6F, 0.85F)
                            .eyeHeight(0.68F)
                            .passengerAttachments(0.7F)
                            .clientTrackingRange(12)
                            .build("pack_wolf"));

    /**
     * Call once while the mod is being set up; without this the pack wolf type is never
     * registered.
     */
    public static void register(IEventBus eventBus) {
        ENTITY_TYPES.register(eventBus);
    }

    private EvlavelEntities() {}
}
