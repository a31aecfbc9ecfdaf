// Plain stand-in for FML's ModConfig: one mod's config of one type, its file name and its loaded data; written from the mod's calls.
package net.neoforged.fml.config;

import java.util.Locale;

import javax.annotation.Nullable;

import net.neoforged.fml.ModContainer;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP
    }

    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    @Nullable
    private IConfigSpec.ILoadedConfig loadedConfig;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = container.getModId() + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    /** @return e.g. {@code evlavel-server.toml} */
    public String getFileName() {
        return fileName;
    }

    /** @return the loaded data, or null while the config is not loaded (a server config before a world runs) */
    @Nullable
    public IConfigSpec.ILoadedConfig getLoadedConfig() {
        return loadedConfig;
    }

    void setLoadedConfig(@Nullable IConfigSpec.ILoadedConfig loaded) {
        loadedConfig = loaded;
        spec.acceptConfig(loaded);
    }
}
