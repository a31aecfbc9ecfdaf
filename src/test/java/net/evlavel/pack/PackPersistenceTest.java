package net.evlavel.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.evlavel.entity.PackWolf;
import net.evlavel.example.ExampleServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 15: wolves keep their pack across a save at stop and a load at the next start, in one world folder. */
class PackPersistenceTest {
    @TempDir
    Path dir;

    @Test
    void summonedPackComesBackWithItsMembersStateSizeTargetAndDamage() throws Exception {
        // The full-moon buff is transient (not saved), so it is off here to compare health ratios.
        Path file = dir.resolve("world/serverconfig/evlavel-server.toml");
        Files.createDirectories(file.getParent());
        // Full moon off so no buff changes max health between the save and the load.
        Files.writeString(file, "[fullmoon]\nenabled = false\n");

        UUID packId;
        Map<UUID, Float> ratios = new HashMap<>();
        ExampleServer ex = ExampleServer.start(dir);
        try {
            // No target is given; the restored pack still targets Dev.
            ex.runCommand("/evlavel summon 5", line -> {});
            ex.tick();
            EvlaVel pack = PackManager.get(ex.server().overworld()).getPacks().get(0);
            packId = pack.getId();
            assertEquals(5, pack.getMembers().size());
            PackWolf hurt = pack.getMembers().get(0);
            // One wolf is hurt so its health ratio differs from the others.
            hurt.hurt(hurt.damageSources().generic(), 6.0F);
            for (PackWolf wolf : pack.getMembers()) {
                ratios.put(wolf.getUUID(), wolf.getHealth() / wolf.getMaxHealth());
            }
            ex.runCommand("/evlavel state withdraw", line -> {});
            // As on a real server, the tick that runs a console command finishes before a stop saves.
            ex.tick();
        } finally {
            ex.stop();
        }

        ex = ExampleServer.start(dir);
        try {
            PackManager manager = PackManager.get(ex.server().overworld());
            assertEquals(1, manager.getPackCount());
            EvlaVel pack = manager.getPack(packId);
            assertNotNull(pack, "pack " + packId + " not restored");
            // Same members, compared by UUID.
            assertEquals(ratios.keySet(), membersById(pack).keySet());
            // A saved WITHDRAW has no pack object to finish it, so it comes back as REGROUP.
            assertEquals(PackState.REGROUP, pack.getState());
            assertEquals(5, pack.getStartingSize());
            assertEquals(ExampleServer.DEV_UUID, pack.getTargetUuid());
            for (PackWolf wolf : pack.getMembers()) {
                assertSame(pack, wolf.getPack());
                // A small tolerance allows for float rounding in the ratio.
                assertEquals(ratios.get(wolf.getUUID()), wolf.getHealth() / wolf.getMaxHealth(), 1.0E-4,
                        "health ratio of " + wolf.getUUID());
            }
        } finally {
            ex.stop();
        }
    }

    private static Map<UUID, PackWolf> membersById(EvlaVel pack) {
        Map<UUID, PackWolf> byId = new HashMap<>();
        pack.getMembers().forEach(wolf -> byId.put(wolf.getUUID(), wolf));
        return byId;
    }
}
