/*
 * Checks automatic pack spawning by running the example server tick by tick, with a config that
 * rolls a spawn on every 20-tick check and sets wolf movement speed to 0. set edits the loaded
 * file config mid-run, saves it and calls the mod's reload. tickTo reaches exact server tick
 * counts, so each check lands at a known moment. A veto registered once with PackSpawner refuses
 * every spot while vetoAll is set; AfterEach clears the flag and stops the server. The last test
 * calls rollPackSize directly to check the range and spread of sizes.
 */
package net.evlavel.spawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import net.evlavel.Evlavel;
import net.evlavel.entity.PackWolf;
import net.evlavel.example.ExampleServer;
import net.evlavel.pack.EvlaVel;
import net.evlavel.pack.PackManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.config.ModConfigs;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 12: packs spawn by themselves around players at night, through the example server's ticks. */
class PackSpawnerTest {
    /** The veto registry cannot be undone, so this one refuses every spot only while the flag is set. */
    private static volatile boolean vetoAll;

    static {
        // Registered once for the whole class in a static block; the field is volatile so the
        // test's writes are seen by whatever thread polls the veto.
        PackSpawner.addSpawnVeto((level, pos, target) -> vetoAll);
    }

    @TempDir
    Path dir;
    private ExampleServer ex;

    @AfterEach
    void stop() throws IOException {
        // Cleared before stopping, so a failed test cannot leave later tests vetoed; the
        // registration itself stays.
        vetoAll = false;
        if (ex != null) {
            ex.stop();
        }
    }

    /** Writes the config before start: every check rolls a spawn; wolves stand still so nothing dies. */
    private PackManager start(String spawningKeys) throws IOException {
        Path file = dir.resolve("world/serverconfig/evlavel-server.toml");
        Files.createDirectories(file.getParent());
        // The caller's keys are added inside the spawning section, so each string must end with a
        // newline for [stats] to start its own line.
        Files.writeString(file, "[spawning]\nspawnChance = 1.0\ncheckIntervalTicks = 20\n" + spawningKeys
                + "[stats]\nmovementSpeed = 0.0\n");
        ex = ExampleServer.start(dir);
        return PackManager.get(ex.server().overworld());
    }

    /** Changes one value in the config file and reloads it as /evlavel reload does. */
    private void set(String path, Object value) {
        // The loaded config is file-backed, so the cast holds; save writes the change before the
        // reload reads it.
        CommentedFileConfig data = (CommentedFileConfig) ModConfigs.getModConfigs("evlavel").get(0).getLoadedConfig().config();
        data.set(path, value);
        data.save();
        Evlavel.reloadServerConfig(ex.server());
    }

    private void tickTo(int serverTick) {
        // Runs until the server's tick count reaches the target; if it already has, no tick runs.
        while (ex.server().getTickCount() < serverTick) {
            ex.tick();
        }
    }

    private static double horizontal(Vec3 a, Vec3 b) {
        // Distance in x and z only, so differences in height do not count.
        return Math.hypot(a.x - b.x, a.z - b.z);
    }

    @Test
    void packSpawnsAroundPlayerAtNightThenCooldownHoldsBackTheNext() throws Exception {
        PackManager manager = start("perPlayerCooldownTicks = 200\n");
        // Checks run every 20 ticks, so by tick 19 none has happened.
        tickTo(19);
        assertEquals(0, manager.getPackCount(), "no check before the 20-tick interval");
        tickTo(20);
        assertEquals(1, manager.getPackCount());

        EvlaVel pack = manager.getPacks().get(0);
        Vec3 dev = ex.dev().position();
        assertEquals(ExampleServer.DEV_UUID, pack.getTargetUuid());
        // First night is a full moon: the 3..12 roll plus the bonus of 2.
        assertTrue(pack.getMembers().size() >= 5, "full-moon pack of " + pack.getMembers().size());
        assertEquals(pack.getMembers().size(), pack.getStartingSize());
        // Anchor on the 28..48 ring (block-centred), each wolf within the 6-block scatter of it.
        double ring = horizontal(pack.getAnchor(), dev);
        // The ring is 28 to 48 blocks; block-centring can shift the anchor by about 0.7
        // horizontally, so the bounds widen to 27.2 and 48.8.
        assertTrue(ring >= 27.2 && ring <= 48.8, "anchor " + ring + " blocks away");
        for (PackWolf wolf : pack.getMembers()) {
            assertTrue(Math.abs(wolf.getX() - pack.getAnchor().x) <= 6 && Math.abs(wolf.getZ() - pack.getAnchor().z) <= 6,
                    "wolf at " + wolf.position() + ", anchor " + pack.getAnchor());
            double d = horizontal(wolf.position(), dev);
            // Scatter of up to 6 in both x and z adds at most about 8.5 horizontally, so from the
            // widened ring a wolf is roughly 18.5 to 57.5 blocks away.
            assertTrue(d >= 18.5 && d <= 57.5, "wolf " + d + " blocks away");
            assertSame(ex.dev(), wolf.getTarget());
            assertSame(pack, wolf.getPack());
        }

        // Kill all: nothing is left to count against the caps, so only the cooldown holds back.
        ex.runCommand("/evlavel kill all", line -> {});
        // Kill all removes the packs within the command itself, before any tick.
        assertEquals(0, manager.getPackCount());
        tickTo(200);
        // The pack spawned at tick 20 with a 200-tick cooldown, so nothing may spawn before 220;
        // by 240 a check has passed.
        assertEquals(0, manager.getPackCount(), "a second pack inside the 200-tick cooldown");
        tickTo(240);
        assertEquals(1, manager.getPackCount(), "a pack once the cooldown ran out");
    }

    @Test
    void noPackByDayWithoutMobSpawningInZeroBiomeForCreativeOrWhenVetoed() throws Exception {
        PackManager manager = start("");
        ServerLevel level = ex.server().overworld();
        GameRules.BooleanValue mobSpawning = level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING);

        // Each refusal below spans two 20-tick checks before its condition is undone.
        level.setDayTime(1000);
        tickTo(40);
        assertEquals(0, manager.getPackCount(), "by day");
        level.setDayTime(13000);

        mobSpawning.set(false, ex.server());
        tickTo(80);
        assertEquals(0, manager.getPackCount(), "doMobSpawning false");
        mobSpawning.set(true, ex.server());

        ex.dev().setGameMode(GameType.CREATIVE);
        tickTo(120);
        assertEquals(0, manager.getPackCount(), "creative player");
        ex.dev().setGameMode(GameType.SURVIVAL);

        set("biomes.affinities", List.of("#minecraft:is_forest=0.0"));
        // With a forest affinity of 0.0 no pack spawns here; the next set restores it to 1.0.
        tickTo(160);
        assertEquals(0, manager.getPackCount(), "forest multiplier 0");
        set("biomes.affinities", List.of("#minecraft:is_forest=1.0"));

        // The veto now refuses every spot, so checks up to tick 200 spawn nothing.
        vetoAll = true;
        tickTo(200);
        assertEquals(0, manager.getPackCount(), "a veto refusing every spot");
        // Vetoes are polled only while claimed-chunk skipping is on.
        set("spawning.skipClaimedChunks", false);
        tickTo(220);
        // The reloaded value takes effect within one check.
        assertEquals(1, manager.getPackCount(), "the veto is ignored once skipClaimedChunks is false");
    }

    @Test
    void noPackForAPlayerInsideAVillage() throws Exception {
        PackManager manager = start("");
        // A village box from -16 to 16 in x and z and from y 60 to 80 surrounds the player, and
        // three checks pass without a spawn.
        ex.server().overworld().structureManager().addVillage(new AABB(-16, 60, -16, 16, 80, 16));
        tickTo(60);
        assertEquals(0, manager.getPackCount());
    }

    @Test
    void perPlayerAndPerDimensionCapsHold() throws Exception {
        PackManager manager = start("perPlayerCooldownTicks = 0\nmaxPacksPerPlayer = 2\nmaxPacksPerDimension = 4\n");
        tickTo(100);
        // With no cooldown every check could spawn, but the per-player cap stops at 2 packs.
        assertEquals(2, manager.getPackCount(), "maxPacksPerPlayer 2");
        assertEquals(2, manager.countPacksTargeting(ExampleServer.DEV_UUID));

        set("spawning.maxPacksPerPlayer", 5);
        set("spawning.maxPacksPerDimension", 3);
        tickTo(200);
        // Raising the player cap to 5 would allow more, but the dimension cap of 3 lets in only
        // one more pack.
        assertEquals(3, manager.getPackCount(), "maxPacksPerDimension 3");
    }

    @Test
    void rolledSizeStaysInRangeAndFullMoonBonusIsCapped() throws Exception {
        start("minPackSize = 3\nmaxPackSize = 8\n");
        // A fixed seed makes the 3000 rolls repeatable.
        RandomSource random = RandomSource.create(7);
        Set<Integer> plain = new TreeSet<>();
        Set<Integer> moon = new TreeSet<>();
        // Sized 13 so indexes reach 12, the default maximum; here rolls reach only 8.
        int[] counts = new int[13];
        for (int i = 0; i < 3000; i++) {
            int size = PackSpawner.rollPackSize(random, false);
            plain.add(size);
            counts[size]++;
            moon.add(PackSpawner.rollPackSize(random, true));
        }
        assertEquals(Set.of(3, 4, 5, 6, 7, 8), plain);
        // 3..8 plus 2, capped at 8.
        assertEquals(Set.of(5, 6, 7, 8), moon);
        // Size 4 comes up more than twice as often as size 8.
        assertTrue(counts[4] > 2 * counts[8], "small packs common, big ones rare: " + counts[4] + " vs " + counts[8]);

        // A minimum above the maximum collapses to the maximum instead of an empty range.
        set("spawning.minPackSize", 10);
        set("spawning.maxPackSize", 6);
        for (int i = 0; i < 50; i++) {
            // Plain and full-moon rolls alike give 6 when the minimum is above the maximum.
            assertEquals(6, PackSpawner.rollPackSize(random, i % 2 == 0));
        }
    }
}
