/*
 * Server-side game-bus listeners, found through the @EventBusSubscriber annotation for the
 * "evlavel" mod id. Each post-tick runs the spawner, then ticks the pack manager of every loaded
 * level. Wolves joining a server level with a saved pack id are put back into a pack. Unloading a
 * level drops its manager, and stopping the server resets the static state, so the next server
 * starts empty.
 */
package net.evlavel.event;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.evlavel.command.EvlavelCommand;
import net.evlavel.entity.PackWolf;
import net.evlavel.pack.PackManager;
import net.evlavel.spawn.BiomeAffinity;
import net.evlavel.spawn.PackSpawner;
import net.evlavel.util.MoonState;
import net.evlavel.world.WardSense;

/**
 * NeoForge game-bus listeners: pack AI ticks, spawn ticks, command registration,
 * entity attaching and level cleanup.
 */
@EventBusSubscriber(modid = "evlavel")
public final class GameBusEvents {

    private GameBusEvents() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        PackSpawner.onServerTick(event.getServer());
        // PackManager.get creates a manager on first use, so every loaded level gets one even with
        // no packs; its tick returns at once when empty.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            PackManager.get(level).tick(level);
        }
    }

    /**
     * Re-attaches wolves to their pack when they join a level.
     * Wolves persisted with a pack UUID register themselves with the right pack.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Join events also fire on the client, where no packs are tracked.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof PackWolf wolf)) {
            return;
        }
        UUID packId = wolf.getPackId();
        // A wolf that already has a pack is skipped so it is not added twice. Otherwise attach
        // rebuilds a missing pack from this wolf's saved state, anchored where it stands.
        if (packId != null && wolf.getPack() == null) {
            if (event.getLevel() instanceof ServerLevel serverLevel) {
                PackManager.get(serverLevel).attach(wolf, packId);
            }
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        EvlavelCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Only the manager for this dimension is removed. A later get starts an empty one,
            // which the join handler refills as wolves load again.
            PackManager.unload(level);
        }
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // The cache is cleared before the dump so the table is rebuilt against this server's
        // overworld.
        BiomeAffinity.invalidate();
        BiomeAffinity.dumpResolvedTable(event.getServer().overworld());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PackManager.clearAll();
        PackSpawner.reset();
        MoonState.clearOverride();
        WardSense.clearCache();
        BiomeAffinity.invalidate();
    }
}
