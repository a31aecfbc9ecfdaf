// Plain stand-in for FML's ModContainer: a loaded mod's id and the configs it registers; written from the mod's calls.
package net.neoforged.fml;

import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public class ModContainer {
    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }

    /** Registers a config named {@code <modId>-<type>.toml}; it is loaded by {@link ConfigTracker#loadConfigs}. */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        ConfigTracker.register(new ModConfig(type, spec, this));
    }
}
