// Plain stand-in for FML's ModConfigs: the registered configs of each mod; written from the mod's calls.
package net.neoforged.fml.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ModConfigs {
    private static final Map<String, List<ModConfig>> BY_MOD = new LinkedHashMap<>();

    private ModConfigs() {
    }

    public static synchronized List<ModConfig> getModConfigs(String modId) {
        return List.copyOf(BY_MOD.getOrDefault(modId, List.of()));
    }

    static synchronized void add(ModConfig config) {
        BY_MOD.computeIfAbsent(config.getModId(), id -> new ArrayList<>()).add(config);
    }

    static synchronized void remove(ModConfig config) {
        List<ModConfig> configs = BY_MOD.get(config.getModId());
        if (configs != null) {
            configs.remove(config);
        }
    }
}
