/*
 * Mod-bus setup for the pack wolf: its attributes, its spawn placement rule, its spawn egg in the
 * creative tab, and a load message. Nothing here is annotated, so these listeners exist only after
 * register is given the mod event bus, before these lifecycle events fire.
 */
package net.evlavel.event;

import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.evlavel.Evlavel;
import net.evlavel.entity.PackWolf;
import net.evlavel.registry.EvlavelEntities;
import net.evlavel.registry.EvlavelItems;

/**
 * Mod-bus lifecycle listeners: common setup, attribute registration, spawn
 * placements and creative tab population.
 */
public final class ModBusEvents {

    private ModBusEvents() {}

    /**
     * Each method reference is added as a listener for the event type in its parameter.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(ModBusEvents::onCommonSetup);
        modBus.addListener(ModBusEvents::onEntityAttributeCreation);
        modBus.addListener(ModBusEvents::onRegisterSpawnPlacements);
        modBus.addListener(ModBusEvents::onBuildCreativeTabs);
    }

    public static void onCommonSetup(FMLCommonSetupEvent event) {
        Evlavel.LOGGER.info("Evlavel loaded. Packs are spawned manually; see /evlavel for the debug tools.");
    }

    public static void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
        // The entity type needs an attribute set, or it cannot be created.
        event.put(EvlavelEntities.PACK_WOLF.get(), PackWolf.createAttributes().build());
    }

    public static void onRegisterSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        // REPLACE overrides any rule already set for this type. A wolf may spawn on top of the
        // no-leaves motion-blocking heightmap, and only if the block below it blocks motion.
        event.register(
                EvlavelEntities.PACK_WOLF.get(),
                SpawnPlacementTypes.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, level, spawnType, pos, random) -> level.getBlockState(pos.below()).blocksMotion(),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    public static void onBuildCreativeTabs(BuildCreativeModeTabContentsEvent event) {
        // This event fires once per tab, so the egg is added only to the spawn eggs tab.
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
            event.accept(EvlavelItems.PACK_WOLF_SPAWN_EGG.get());
        }
    }
}
