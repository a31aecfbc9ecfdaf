/*
 * Mod entry point, with two jobs. The constructor registers entities, items and sounds on the mod
 * event bus, then the server config spec and the bus event handlers, and adds renderer
 * registration on the physical client only. reloadServerConfig re-reads each loaded server config
 * of this mod from disk and corrects it against its spec. It then clears the biome and ward
 * caches, so later lookups see the new values.
 */
package net.evlavel;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import com.mojang.logging.LogUtils;

import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.evlavel.client.EvlavelClient;
import net.evlavel.config.EvlavelConfig;
import net.evlavel.event.ModBusEvents;
import net.evlavel.registry.EvlavelEntities;
import net.evlavel.registry.EvlavelItems;
import net.evlavel.registry.EvlavelSounds;
import net.evlavel.spawn.BiomeAffinity;
import net.evlavel.world.WardSense;

import org.slf4j.Logger;

@Mod(Evlavel.MOD_ID)
public class Evlavel {
    public static final String MOD_ID = "evlavel";
    public static final Logger LOGGER = LogUtils.getLogger();

    public Evlavel(IEventBus modBus, ModContainer container) {
        EvlavelEntities.register(modBus);
        EvlavelItems.register(modBus);
        EvlavelSounds.register(modBus);
        container.registerConfig(ModConfig.Type.SERVER, EvlavelConfig.SPEC);
        ModBusEvents.register(modBus);
        // Checks the physical side, so client-only classes such as the renderer are not loaded on
        // a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            EvlavelClient.register(modBus);
        }
    }

    /**
     * Re-reads the server config file(s) at runtime, re-applies the spec and clears cached
     * biome and ward data.
     */
    public static void reloadServerConfig(MinecraftServer server) {
        // Configs that are not SERVER type, or have no loaded data yet, are skipped rather than
        // treated as errors.
        for (ModConfig modConfig : ModConfigs.getModConfigs(MOD_ID)) {
            if (modConfig.getType() != ModConfig.Type.SERVER) {
                continue;
            }
            IConfigSpec.ILoadedConfig loaded = modConfig.getLoadedConfig();
            if (loaded == null) {
                continue;
            }
            CommentedConfig data = loaded.config();
            // Only file-backed data can be re-read from disk; other data is still corrected below.
            if (data instanceof FileConfig fileConfig) {
                fileConfig.load();
            }
            if (modConfig.getSpec() instanceof ModConfigSpec spec) {
                // correct replaces missing or invalid entries with spec defaults before
                // afterReload runs.
                spec.correct(data);
                spec.afterReload();
            }
            LOGGER.info("Reloaded {}", modConfig.getFileName());
        }
        // Runs once after the loop, even when no server config was found or loaded.
        BiomeAffinity.invalidate();
        WardSense.clearCache();
    }
}
