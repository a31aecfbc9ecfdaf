/*
 * Starts the example server in a temporary folder and checks that the mod's holders resolve to the
 * exact objects in the built-in registries, that a created pack wolf carries the registered
 * attributes and spawn rule, and that a summon leaves pack state behind which stop() then clears.
 * A second test wires the mod-bus listeners onto a fresh bus and captures standard error to find
 * the setup message.
 */
package net.evlavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import net.evlavel.entity.PackWolf;
import net.evlavel.event.ModBusEvents;
import net.evlavel.example.ExampleServer;
import net.evlavel.pack.PackManager;
import net.evlavel.registry.EvlavelEntities;
import net.evlavel.registry.EvlavelItems;
import net.evlavel.util.MoonState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the mod loads (registrations, attributes, spawn rule, setup line) and its static state resets on server stop. */
class ModLoadTest {
    /**
     * JUnit gives each test a new empty folder, so the world and its configs start fresh.
     */
    @TempDir
    Path dir;

    /**
     * Builds an id in the evlavel namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("evlavel", path);
    }

    @Test
    void modLoadsAndServerStopResetsItsState() throws Exception {
        ExampleServer ex = ExampleServer.start(dir);
        try {
            // assertSame checks that the registry holds the very object behind the holder, not
            // merely an equal one.
            assertSame(EvlavelEntities.PACK_WOLF.get(), BuiltInRegistries.get(Registries.ENTITY_TYPE).get(id("pack_wolf")));
            assertSame(EvlavelItems.PACK_WOLF_SPAWN_EGG.get(), BuiltInRegistries.get(Registries.ITEM).get(id("pack_wolf_spawn_egg")));
            // Each sound id is named in its own failure message.
            for (String sound : List.of("pack_howl_distant", "pack_howl_rally", "pack_bark", "pack_growl", "pack_snarl", "full_moon_howl")) {
                assertNotNull(BuiltInRegistries.get(Registries.SOUND_EVENT).get(id(sound)), sound);
            }

            ServerLevel level = ex.server().overworld();
            PackWolf wolf = EvlavelEntities.PACK_WOLF.get().create(level);
            assertEquals(16.0, wolf.getAttributeValue(Attributes.MAX_HEALTH));
            assertEquals(5.0, wolf.getAttributeValue(Attributes.ATTACK_DAMAGE));
            // Compared with a tolerance, as a non-integer double, unlike the whole-number
            // attributes.
            assertEquals(0.33, wolf.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
            assertEquals(48.0, wolf.getAttributeValue(Attributes.FOLLOW_RANGE));

            // The registered spawn rule wants a motion-blocking block underfoot.
            BlockPos overStone = new BlockPos(20, 64, 20);
            // The spot at y 70 is expected to have nothing solid beneath it, so the same rule must
            // refuse it.
            BlockPos overAir = new BlockPos(20, 70, 20);
            assertTrue(SpawnPlacements.checkSpawnRules(EvlavelEntities.PACK_WOLF.get(), level, MobSpawnType.NATURAL, overStone, level.getRandom()));
            assertFalse(SpawnPlacements.checkSpawnRules(EvlavelEntities.PACK_WOLF.get(), level, MobSpawnType.NATURAL, overAir, level.getRandom()));

            // The command's result is the number of wolves summoned.
            assertEquals(4, ex.runCommand("/evlavel summon 4", line -> { }));
            // Sets the override so that the check after stop() shows it was cleared rather than
            // never set.
            MoonState.setOverride(false);
            // Confirms there is pack state to reset before stopping.
            assertFalse(PackManager.all().isEmpty());
        } finally {
            // Stopped in finally, so a failed assertion still shuts the server down; the reset
            // checks follow outside the try.
            ex.stop();
        }
        assertTrue(PackManager.all().isEmpty(), "pack managers left after the server stopped");
        assertFalse(MoonState.isOverrideActive(), "moon override left after the server stopped");
    }

    @Test
    void commonSetupLogsTheLoadedLine() {
        // The example posts FMLCommonSetupEvent once per JVM, so the listener is re-posted here on a bus it is wired to.
        IEventBus bus = BusBuilder.builder().build();
        ModBusEvents.register(bus);
        // The slf4j simple logger writes to System.err, so the log line is caught by swapping the
        // stream, and the old stream is restored in finally.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            bus.post(new FMLCommonSetupEvent());
        } finally {
            System.setErr(err);
        }
        // The captured text doubles as the failure message.
        assertTrue(captured.toString(StandardCharsets.UTF_8).contains("Evlavel loaded."), captured.toString(StandardCharsets.UTF_8));
    }
}
