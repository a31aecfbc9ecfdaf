/*
 * Exercises EvlavelConfig.SPEC against a temporary config folder. Before each test the spec is
 * registered under a fresh mod container and loaded through ConfigTracker for the SERVER type.
 * After each test it is unloaded, so the next test starts with nothing loaded. The Rules group
 * loads defaults, then uses set to overwrite keys in the live config, correct them and fire the
 * reload hook before calling the spawn-window and pack-size helpers. The ConfigFile group checks
 * what the loader writes to evlavel-server.toml, both when no file exists and when the file holds
 * out-of-range or malformed values.
 */
package net.evlavel.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loads EvlavelConfig.SPEC from a config folder, as a server does at start, and checks its rules and file. */
class EvlavelConfigTest {
    /**
     * JUnit gives each test a new empty folder, so a config file written by one test is never seen
     * by another; load reads and writes its file here.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void register() {
        // Registration has to happen before load, because loadConfigs works on configs already
        // registered for the SERVER type; doing it per test pairs it with the unload below.
        new ModContainer("evlavel").registerConfig(ModConfig.Type.SERVER, EvlavelConfig.SPEC);
    }

    @AfterEach
    void unload() {
        // Unloading after every test returns the spec to its not-loaded state, which
        // missingFileIsWrittenWithEveryDefaultAndComment relies on when it expects get to throw
        // before load.
        ConfigTracker.unloadConfigs(ModConfig.Type.SERVER);
    }

    private void load() {
        // Reads evlavel-server.toml from the temp folder; the ConfigFile tests show that it
        // creates the file with defaults when absent and corrects invalid entries on disk.
        ConfigTracker.loadConfigs(ModConfig.Type.SERVER, dir);
    }

    /** Sets "section.key" values in the loaded config, then corrects and reloads it as the mod's reload does. */
    private static void set(Object... keysAndValues) {
        // Takes the first config registered for the mod; register adds only one, so index 0 is the
        // SPEC loaded in the temp folder.
        CommentedConfig data = ModConfigs.getModConfigs("evlavel").get(0).getLoadedConfig().config();
        // Arguments come as key, value pairs, so the index steps by two; an odd count would read
        // past the end and throw.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // Correcting first replaces any value outside its range with the default, as maxPackSize
        // 20 reverting to 12 shows below; afterReload then clears the spec's cached values so
        // later get calls see the new ones.
        EvlavelConfig.SPEC.correct(data);
        EvlavelConfig.SPEC.afterReload();
    }

    @Nested
    class Rules {
        @BeforeEach
        void loadDefaults() {
            load();
        }

        @Test
        void plainWindowIncludesStartAndExcludesEnd() {
            // Defaults: 11500 to 22300.
            assertFalse(EvlavelConfig.isInSpawnWindow(11499));
            assertTrue(EvlavelConfig.isInSpawnWindow(11500));
            assertTrue(EvlavelConfig.isInSpawnWindow(22299));
            assertFalse(EvlavelConfig.isInSpawnWindow(22300));
            // Past one day and negative times map into 0..23999.
            assertTrue(EvlavelConfig.isInSpawnWindow(37000));
            // -12000 plus 24000 is 12000, inside the window; -1000 maps to 23000, past the end of
            // 22300.
            assertTrue(EvlavelConfig.isInSpawnWindow(-12000));
            assertFalse(EvlavelConfig.isInSpawnWindow(-1000));
        }

        @Test
        void windowWrapsPastMidnight() {
            set("spawning.spawnWindowStartTick", 13000, "spawning.spawnWindowEndTick", 1000);
            // With the start after the end, the window wraps to cover 13000..23999 and 0..999, so
            // 500 is in and 1000 is out.
            assertTrue(EvlavelConfig.isInSpawnWindow(13000));
            assertTrue(EvlavelConfig.isInSpawnWindow(23000));
            assertTrue(EvlavelConfig.isInSpawnWindow(500));
            assertFalse(EvlavelConfig.isInSpawnWindow(1000));
            assertFalse(EvlavelConfig.isInSpawnWindow(5000));
            // -500 maps to 23500 and 24500 maps to 500, both in the wrapped part.
            assertTrue(EvlavelConfig.isInSpawnWindow(-500));
            assertTrue(EvlavelConfig.isInSpawnWindow(24500));
        }

        @Test
        void windowWithStartEqualToEndIsEmpty() {
            set("spawning.spawnWindowStartTick", 6000, "spawning.spawnWindowEndTick", 6000);
            // Equal bounds mean no time is in the window, not the whole day; the times checked
            // include the bound itself and its neighbours.
            for (long time : new long[] {0, 5999, 6000, 6001, 23999}) {
                assertFalse(EvlavelConfig.isInSpawnWindow(time), "time " + time);
            }
        }

        @Test
        void packSizeIsClampedAndCapped() {
            // The defaults are a minimum of 3 and a maximum of 12: -5 rises to 3, 7 stays, and 14
            // falls to 12.
            assertEquals(3, EvlavelConfig.clampPackSize(-5));
            assertEquals(7, EvlavelConfig.clampPackSize(7));
            assertEquals(12, EvlavelConfig.clampPackSize(14));
            // A max above the hard cap is out of range and falls back to its default, 12.
            set("spawning.maxPackSize", 20);
            assertEquals(12, EvlavelConfig.clampPackSize(30));
            // min above max: the lower bound drops to max.
            set("spawning.minPackSize", 10, "spawning.maxPackSize", 6);
            // With min 10 and max 6, both bounds become 6, so 1 rises to 6 and 8 falls to 6.
            assertEquals(6, EvlavelConfig.clampPackSize(1));
            assertEquals(6, EvlavelConfig.clampPackSize(8));
        }
    }

    @Nested
    class ConfigFile {
        private Path file() {
            // The loader names the file after the mod id and config type; the pack tests write the
            // same name under world/serverconfig.
            return dir.resolve("evlavel-server.toml");
        }

        @Test
        void missingFileIsWrittenWithEveryDefaultAndComment() throws Exception {
            // Before load the spec has no backing config, so reading any value throws
            // IllegalStateException.
            assertThrows(IllegalStateException.class, EvlavelConfig.CHECK_INTERVAL_TICKS::get);
            load();
            String text = Files.readString(file());
            for (String section : List.of("spawning", "stats", "fullmoon", "settlements", "biomes", "tactics",
                    "tracking", "misc")) {
                // Each section header must stand on its own line, so the check includes the
                // newline after the closing bracket.
                assertTrue(text.contains("[" + section + "]\n"), section);
            }
            assertTrue(text.startsWith("# How and how often hunting packs are spawned around players.\n[spawning]"));
            // The range line follows the setting's own comment, indented by a tab; the whole file
            // is passed as the failure message.
            assertTrue(text.contains("# How often (in ticks) each online player is rolled for a pack spawn.\n"
                    + "\t# Range: 20 ~ 24000\n"), text);
            assertTrue(text.contains("checkIntervalTicks = 200"));
            assertTrue(text.contains("\"#minecraft:is_forest=1.6\""));
            // Every setting is present and valid: correcting the written file changes nothing.
            CommentedConfig written = TomlFormat.instance().createParser().parse(text);
            // correct returns how many entries it had to change, so 0 means the written file needs
            // no correction.
            assertEquals(0, EvlavelConfig.SPEC.correct(written));
            assertEquals(200, EvlavelConfig.CHECK_INTERVAL_TICKS.get());
        }

        @Test
        void invalidValuesAreCorrectedOnLoad() throws Exception {
            // The file has checkIntervalTicks below its range of 20..24000, spawnChance written as
            // the integer 1, two affinity entries that fail validation, and no maxPackSize at all.
            Files.writeString(file(), """
                    [spawning]
                    checkIntervalTicks = 5
                    spawnChance = 1
                    [biomes]
                    affinities = ["minecraft:plains=-1", "#minecraft:is_forest=1.6", "Bad Id=2"]
                    """);
            load();
            // 5 is out of range, so the default of 200 replaces it.
            assertEquals(200, EvlavelConfig.CHECK_INTERVAL_TICKS.get());
            assertEquals(1.0, EvlavelConfig.SPAWN_CHANCE.get());
            // List entries are checked one by one: the valid forest entry stays, while the
            // negative and malformed ones are removed.
            assertEquals(List.of("#minecraft:is_forest=1.6"), EvlavelConfig.BIOME_AFFINITIES.get());
            // A key missing from the file is added with its default.
            assertEquals(12, EvlavelConfig.MAX_PACK_SIZE.get());
            String text = Files.readString(file());
            // The corrections are saved back to the file, not only held in memory.
            assertTrue(text.contains("checkIntervalTicks = 200"));
            assertFalse(text.contains("plains=-1"));
            assertTrue(text.contains("maxPackSize = 12"));
            // The AfterEach method is called directly here, to check that values become unreadable
            // again once the config is unloaded.
            unload();
            assertThrows(IllegalStateException.class, EvlavelConfig.CHECK_INTERVAL_TICKS::get);
        }
    }
}
