// Plain stand-in for FML's config tracker: loads, corrects, saves and unloads registered config files; written from the mod's calls.
package net.neoforged.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

public final class ConfigTracker {
    private static final List<ModConfig> CONFIGS = new ArrayList<>();

    private ConfigTracker() {
    }

    /**
     * Registers a config. A config with the same mod and file name replaces the earlier one (it is
     * unloaded first), so a fresh mod container, as each test or example start makes, starts over.
     */
    public static synchronized void register(ModConfig config) {
        for (ModConfig old : List.copyOf(CONFIGS)) {
            if (old.getModId().equals(config.getModId()) && old.getFileName().equals(config.getFileName())) {
                unload(old);
                CONFIGS.remove(old);
                ModConfigs.remove(old);
            }
        }
        // Unlike FML, registering a STARTUP config does not load it at once; loadConfigs must
        // still run.
        CONFIGS.add(config);
        ModConfigs.add(config);
    }

    /**
     * Loads every registered config of {@code type} from {@code configDir/<fileName>}: values that
     * are missing or invalid are corrected to their defaults and the file is saved (with every
     * comment) when it was missing or corrected; then the values go live.
     */
    public static synchronized void loadConfigs(ModConfig.Type type, Path configDir) {
        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (ModConfig config : CONFIGS) {
            if (config.getType() != type) {
                continue;
            }
            unload(config);
            Path file = configDir.resolve(config.getFileName());
            boolean missing = !Files.exists(file);
            CommentedFileConfig data = CommentedFileConfig.builder(file, TomlFormat.instance())
                    .sync()
                    .preserveInsertionOrder()
                    .build();
            data.load();
            if (config.getSpec().correct(data) > 0 || missing) {
                data.save();
            }
            config.setLoadedConfig(new Loaded(data));
            config.getSpec().afterReload();
        }
    }

    /** Closes the files of every loaded config of {@code type}; their values throw on get() again. */
    public static synchronized void unloadConfigs(ModConfig.Type type) {
        for (ModConfig config : CONFIGS) {
            if (config.getType() == type) {
                unload(config);
            }
        }
    }

    private static void unload(ModConfig config) {
        IConfigSpec.ILoadedConfig loaded = config.getLoadedConfig();
        if (loaded == null) {
            return;
        }
        if (loaded.config() instanceof CommentedFileConfig file) {
            file.close();
        }
        config.setLoadedConfig(null);
    }

    private record Loaded(CommentedConfig config) implements IConfigSpec.ILoadedConfig {
    }
}
