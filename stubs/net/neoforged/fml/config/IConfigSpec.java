// Plain stand-in for FML's IConfigSpec: what the config tracker needs from a spec; written from the mod's calls.
package net.neoforged.fml.config;

import javax.annotation.Nullable;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec {
    /** Hands the spec its loaded config, or null when the config is unloaded. */
    void acceptConfig(@Nullable ILoadedConfig loaded);

    /** @return how many values were missing or invalid and replaced */
    int correct(CommentedConfig config);

    /** Drops values cached from the config, so they are read again. */
    void afterReload();

    /** A config's data once it has been loaded. */
    interface ILoadedConfig {
        CommentedConfig config();
    }
}
