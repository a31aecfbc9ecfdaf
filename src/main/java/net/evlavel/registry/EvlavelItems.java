/*
 * Registers the pack wolf spawn egg in the "evlavel" namespace. The egg reaches its entity type
 * through PACK_WOLF::get, so the entity holder is resolved when the egg is used rather than when
 * the item is built.
 */
package net.evlavel.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Item registrations. */
public final class EvlavelItems {

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "evlavel");

    /**
     * The two colours are the egg's base and spot colours.
     */
    public static final DeferredHolder<Item, Item> PACK_WOLF_SPAWN_EGG =
            ITEMS.register(
                    "pack_wolf_spawn_egg",
                    () -> new DeferredSpawnEggItem(EvlavelEntities.PACK_WOLF::get, 0x2B2622, 0x8C1C13, new Item.Properties()));

    /**
     * Without this call the egg never enters the item registry.
     */
    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }

    private EvlavelItems() {}
}
